/*
 * Targeting settings of a message, one per selectTargetInfo row; the nested file, DB and condition
 * objects belong to the matching target types.
 */
package com.zaltelio.tms.common.model.target;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 메시지의 타겟팅 정보 (selectTargetInfo 한 행).
 */
@Data
@Accessors(chain = true)
public class TargetInfo {

    private String targetType;
    private String postId;
    private String useLogin;
    private String mktYn;
    private String encryptYn;
    /**
     * siteId, targetCnt, appGrpId and audienceSeq are primitive ints, so they read 0 when unset,
     * not null.
     */
    private int siteId;
    private int targetCnt;
    private int appGrpId;
    private String whereInfo;
    private String nextTarget;
    private String abTestFileYn;
    private String addSiteUserYn;
    private String firstChannelType;
    private String seqNo;
    private String deduplicationYn;

    // FILE
    private TargetFileInfo targetFileInfo;
    private String idTargetYn;

    // DB, REL
    private TargetDbInfo targetDbInfo;
    private String targetQuery;

    // COND (and AMC push)
    private TargetCondInfo targetCondInfo;
    private String usePlatform;
    private String useCondition;

    // AMC
    private int audienceSeq;
}
