package com.zaltelio.tms.constrants;

/**
 * 타겟팅 상태 (targeting schedule 의 상태 컬럼). 코드에서 상수로 쓰지 않는 값: 대기 "WA".
 */
public enum TargetStatus {
    /**
     * Cancellation has its own completion code, CC, distinct from CO.
     */
    RUNNING("RU"), ERROR("ER"), CANCEL_COMPLETE("CC"), COMPLETE("CO");

    private String code;

    TargetStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
