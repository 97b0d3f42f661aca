/*
 * Records one send result with chained setters. Lombok's default equals/hashCode here compares
 * only orgTranId, result and toPhone, not the BaseResult fields.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 *  Kakao Result Log
 *
 */
@Data
@Accessors(chain = true)
public class KakaoResultLog extends BaseResult {

    public static final String ORG_TRAN_ID = "ORG_TRAN_ID";
    public static final String RESULT = "RESULT";
    public static final String TO_PHONE = "TO_PHONE";

    private String orgTranId;
    private String result;
    private String toPhone;
}
