package com.zaltelio.tms.constrants;

/**
 * 발송 상태 (push queue 의 SEND_STATUS, optmz schedule 의 JOB_STATUS).
 * 두 자리 코드. 코드에서 상수로 쓰지 않는 값: 발송 대기 "10", 재발송 대기 "35" (PushResultServiceImpl 의 literal).
 */
public enum StatusType {
    /**
     * The tests read 30, 31 (MGS hand-off) and 32 back from SEND_STATUS.
     */
    SENDING("30"), MQ_SENDING("31"), CCS_SENDING("32"), COMPLETE("40"), ERROR("90");

    private String code;

    StatusType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
