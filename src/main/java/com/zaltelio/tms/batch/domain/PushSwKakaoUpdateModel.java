/*
 * Mutable carrier for a Kakao update: an id with min and max ids, post, member and row ids, send
 * type, error code, fail and pushed counts with their sums, time strings and resend details.
 * Fields are public, and Lombok adds chained setters, getters and equals/hashCode.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PushSwKakaoUpdateModel {
    public long id;
    public long min_id;
    public long max_id;
    public String post_id;
    public String list_table;
    public String member_id;
    public String send_type;
    public String error_code;
    public long fail_cnt;
    public long pushed_cnt;
    public String row_id;
    public long member_id_seq;
    public String workday;
    public String seqno;
    public String deliver_time;
    public String send_time;
    public long sum_fail_cnt;
    public long sum_pushed_cnt;
    public String resendToNumber;
    public String resendFromNumber;
    public String resendContent;
    public String resendSubject;
    public String switchType;
    public String reqUid;
    public String skbAgentId;
}
