/*
 * Condition targeting input: Android and iOS app ids, app group, and session start and end dates
 * as strings.
 */
package com.zaltelio.tms.common.model.target;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 조건(앱 사용) 타겟팅 정보.
 */
@Data
@Accessors(chain = true)
public class TargetCondInfo {

    private int androidAppId;
    private int iOsAppId;
    private int appGrpId;
    private String sessionStartDate;
    private String sessionEndDate;
}
