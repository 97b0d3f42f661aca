package com.zaltelio.tms.batch.domain;

import lombok.Data;

/**
 * 삭제 대상 앱 디바이스 (TMS_APP_DELETE_DEVICE_LIST 한 행).
 */
@Data
public class AppDeviceDeleteInfo {

    private long deviceId;
    /**
     * Kept as read, as a String, with no date parsing.
     */
    private String regDate;
}
