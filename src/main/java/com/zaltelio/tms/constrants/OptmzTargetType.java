package com.zaltelio.tms.constrants;

/**
 * 최적 채널 재발송 대상 구분 (optmz schedule 의 TARGET_TYPE, job 파라미터 optmz.target.type).
 */
public enum OptmzTargetType {
    /**
     * The two-letter codes NO and NC are the negations of O and C.
     */
    SUCCESS("S"), FAIL("F"), OPEN("O"), NOT_OPEN("NO"), CLICK("C"), NOT_CLICK("NC");

    private String code;

    OptmzTargetType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
