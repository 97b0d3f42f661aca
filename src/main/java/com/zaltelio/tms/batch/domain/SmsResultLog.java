/*
 * Adds the SMS transaction fields to BaseResult; the setters return this, so calls can be chained.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * SMS Result Log
 */
@Data
@Accessors(chain = true)
public class SmsResultLog extends BaseResult {

    private String orgTranId;
    private String result;
    private String toPhone;
}
