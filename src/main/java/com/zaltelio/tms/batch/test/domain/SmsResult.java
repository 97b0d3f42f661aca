/*
 * Test SMS agent result bean. Lombok @Data generates accessors, and chain accessors make each
 * setter return this. Property names keep the fields' underscores, so a named parameter is spelled
 * the same way, e.g. :phone_number.
 */
package com.zaltelio.tms.batch.test.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 테스트용 SMS agent 결과. 필드 이름이 SMS agent 테이블의 컬럼 이름이자 named parameter 이다.
 */
@Data
@Accessors(chain = true)
public class SmsResult {

    public String id;
    public String status;
    public String priority;
    public String reserved_date;
    public String msg_type;
    public String phone_number;
    public String callback_number;
    public String subject;
    public String message;
    public String request_uid;
    public String request_date;
    public String response_date;
    public String response_code;
    public String report_type;
    public String report_date;
    public String report_code;
    public String arrival_date;
    public String etc1;
    public String etc2;
    public String etc3;
    public String etc4;
    public String etc5;
    public String etc6;

    public String yyyymm;
}
