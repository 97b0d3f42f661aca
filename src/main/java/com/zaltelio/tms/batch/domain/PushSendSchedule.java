/*
 * Schedule subtype that adds post, message and app-group key ids. Lombok setters return this for
 * chaining, and equals/hashCode ignore Schedule's fields.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper=false)
@Accessors(chain = true)
public class PushSendSchedule extends Schedule {
    public static final String POST_ID = "POST_ID";
    public static final String MSG_ID = "MSG_ID";
    public static final String APP_GRP_KEY = "APP_GRP_KEY";

    private String postId;
    private String appGrpKey;
    private String msgId;
}
