/*
 * Holds one SW_SMS row whose push send result needs updating, with ids, counters and send details.
 * Lombok adds getters and setters that return this, alongside the public fields.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Push 발송결과 업데이트가 필요한 SW_SMS Table 정보에 대한 VO 객체입니다.
 */
@Data
@Accessors(chain = true)
@ToString
public class PushSwSmsUpdateModel {

    /**
     * Snake_case names give Lombok accessors such as getMin_id and setPushed_cnt.
     */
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
    public long sum_fail_cnt;
    public long sum_pushed_cnt;
    public String workday;
    public String seqno;
    public int member_id_seq;
    public String row_id;
    public String deliver_time;
}
