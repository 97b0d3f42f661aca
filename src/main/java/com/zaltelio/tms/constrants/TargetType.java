package com.zaltelio.tms.constrants;

/**
 * 타겟팅 유형. 코드는 TARGET_TYPE 컬럼 값 (대문자; TargetingScheduler 는 toUpperCase 로 job 이름을 찾는다).
 */
public enum TargetType {
    /**
     * Each code equals its constant name, so name() and getCode() give the same string.
     */
    FILE("FILE"), DB("DB"), COND("COND"), REL("REL"), AMC("AMC");

    private String code;

    TargetType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
