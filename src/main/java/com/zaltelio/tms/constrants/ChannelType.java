package com.zaltelio.tms.constrants;

/**
 * 발송 채널. EM, SM, KA 는 코드 안의 문자열 비교(TargetProcessor, JdbcTargetRawDataWriter)와 같아야 한다.
 */
public enum ChannelType {
    EMAIL("EM"), SMS("SM"), LMS("LM"), KAKAO("KA"), PUSH("PU"), TOTAL("TO");

    private String code;

    ChannelType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code exactly; an unknown or null code throws, like ChannelSendType.valueOfCode.
     */
    public static ChannelType valueOfCode(String code) throws IllegalArgumentException {
        // The match is case-sensitive. A null code never equals a constant's code, so it reaches
        // the throw.
        for (ChannelType eCode : ChannelType.values()) {
            if (eCode.getCode().equals(code)) {
                return eCode;
            }
        }
        throw new IllegalArgumentException("No enum constant " + code);
    }
}
