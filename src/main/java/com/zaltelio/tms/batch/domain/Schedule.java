/*
 * Base schedule value object holding the send type, site, app group, message, post and channel
 * fields that the schedule subclasses share. Lombok supplies chained setters, getters, equals,
 * hashCode and toString.
 */
package com.zaltelio.tms.batch.domain;

import com.zaltelio.tms.constrants.ChannelType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class Schedule {

    // 공통적으로 사용되어지는 필드들
    public static final String SEND_TYPE = "SEND_TYPE";
    public static final String POST_ID = "POST_ID";
    public static final String MSG_ID = "MSG_ID";
    public static final String CHN_TYPE = "CHN_TYPE";
    public static final String APP_GRP_ID = "APP_GRP_ID";
    public static final String SITE_ID = "SITE_ID";
    private String sendType;
    /**
     * Unlike the private fields, siteId and appGrpId are protected, so subclasses can read them
     * directly.
     */
    protected int siteId;
    protected int appGrpId;
    private String msgId;
    private String postId;
    private ChannelType channelType;
}
