package com.zaltelio.tms.constrants;

/**
 * 대량(캠페인) 발송 구분. job 파라미터 send.type 과 비교한다 (PushSendWriter 의 "MASS" 와 같은 값).
 */
public enum CommonType {
    /**
     * Renaming this code breaks the match with send.type and PushSendWriter's "MASS".
     */
    MASS("MASS");

    private String code;

    CommonType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
