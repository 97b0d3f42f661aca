/*
 * External DB connection settings; dbPassword is excluded from the Lombok toString, so logging the
 * object leaves it out.
 */
package com.zaltelio.tms.common.model.target;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 외부 DB 타겟팅 접속 정보.
 */
@Data
@Accessors(chain = true)
public class TargetDbInfo {

    private String dbType;
    private String dbDriver;
    private String dbUrl;
    private String dbUser;
    @ToString.Exclude
    private String dbPassword;
}
