/*
 * Send-channel kinds, each carrying a string code equal to its constant name, with a reverse
 * lookup by code.
 */
package com.zaltelio.tms.batch.domain;

public enum ChannelSendType {
    AUTO("AUTO"), CAMP("CAMP"), UNKNOWN("UNKNOWN");

    private String code;

    ChannelSendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the constants in order; matching is case-sensitive, so "auto" or null finds nothing
     * and throws IllegalArgumentException.
     */
    public static ChannelSendType valueOfCode(String code) throws IllegalArgumentException {
        for (ChannelSendType eCode : ChannelSendType.values()) {
            if (eCode.getCode().equals(code)) {
                return eCode;
            }
        }
        throw new IllegalArgumentException("No enum constant " + code);
    }


}
