/*
 * Holds a push message's recipient, device token and content fields as a chainable Lombok bean,
 * and can flatten its instance fields into a name-to-value map by reflection. The map uses the
 * Java field names as keys, not the upper-case string constants.
 */
package com.zaltelio.tms.batch.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates accessors, equals, hashCode and toString, and chain=true makes each setter
 * return this, so setters can be strung together in one expression.
 */
@Data
@Accessors(chain = true)
public class PushMqResend {

    private static final Logger log = LoggerFactory.getLogger(PushMqResend.class);

    /**
     * These upper-case keys differ from the keys toMap emits, e.g. APP_GRP_KEY versus appGrpKey.
     */
    public static final String SEND_LIST_ROW_ID = "ROW_ID";
    public static final String PUSH_ID = "PUSH_ID";
    public static final String APP_GRP_KEY = "APP_GRP_KEY";
    public static final String REQ_UID = "REQ_UID";
    public static final String CUST_ID = "CUST_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String PUSH_TOKEN = "PUSH_TOKEN";
    public static final String PUSH_TYPE = "PUSH_TYPE";
    public static final String RCV_NAME = "RCV_NAME";
    public static final String RCV_PHONE = "RCV_PHONE";

    public static final String NOTI_FLAG = "NOTI_FLAG";
    public static final String SEND_STATUS = "SEND_STATUS";
    public static final String ERROR_CODE = "ERROR_CODE";

    private String appGrpKey;
    private String reqUid;
    private String custId;
    /**
     * Unset primitives stay 0 and appear in toMap boxed as Long or Integer.
     */
    private long deviceId;
    private String pushToken;
    private String msgUid;
    private String pushTitle;
    private String pushMsg;
    private String msgType;
    private String popupContent;
    private String pushImg;
    private String pushKey;
    private String pushValue;
    private String serverId;
    private int pushTtl;

    // Maps every instance field name to its current value via reflection
    public Map<String, Object> toMap()  {
        Map<String, Object> map = new HashMap<String, Object>();
        // getClass() gives the runtime class, and getDeclaredFields lists only that class's own
        // fields, so a subclass instance would yield just the subclass fields.
        Field[] fields = this.getClass().getDeclaredFields();

        for(Field f : fields) {
            // Skipping static fields keeps the logger and key constants out of the map.
            if(!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                try {
                    map.put(f.getName(), f.get(this));
                }catch(IllegalArgumentException e) {
                    log.error("IllegalArgumentException", e);
                }catch(IllegalAccessException ei) {
                    log.error("IllegalAccessException", ei);
                }
            }
        }
        return map;
    }
}
