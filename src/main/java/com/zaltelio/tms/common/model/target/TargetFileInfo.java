package com.zaltelio.tms.common.model.target;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 파일 타겟팅 정보.
 */
@Data
@Accessors(chain = true)
public class TargetFileInfo {

    private String fileName;
    private String fileDelim;
    /**
     * The column index is kept as a string; callers parse it.
     */
    private String fileIdx;
    /** "Y": 첫 줄이 header */
    private String targetFileHeadFlag;
    private String fileCharSet;
}
