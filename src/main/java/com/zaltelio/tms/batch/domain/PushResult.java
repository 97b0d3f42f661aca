/*
 * Builds one push delivery result from a raw message id, an error code, the OS and a row id. The
 * constructor parses the id into push, device, request and customer parts, sets a random chunk,
 * and maps the error code to a send status. getErrorCode normalizes success codes. toMap then
 * exposes every instance field by reflection.
 */
package com.zaltelio.tms.batch.domain;

import com.zaltelio.tms.constrants.StatusType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 푸시발송 CCS결과를 취합하는 Domain
 */
@Accessors(chain = true)
@Data
public class PushResult {

    private static final Logger log = LoggerFactory.getLogger(PushResult.class);
    public static final int MAX_CHUNK_SIZE = 10;

    /**
     * Per-instance generator used only to pick chunkId; since it is an instance field, toMap also
     * puts it in the map.
     */
    private Random rnd = new Random();

    private int appGrpId;
    private String rowId;
    private Long pushId;
    private int deviceId;
    private String reqUid;
    private String custId = "";
    private String errorCode;

    private String changedToken;
    private String appOs;
    private String sendStatus;
    private String resultData;
    private String resDate;
    private String rtnType = "S";

    private String chunkId;
    // 실제 발송이 이루어진 시간(ccs to apns, fcm)
    private String sendTime;
    // ccs에서 값을 받은 시간(apns, fcm to ccs)
    private String recvTime;

    /**
     * Set to true when the first id segment does not parse as a long, which leaves pushId null.
     */
    private boolean isMqSending = false;
    private String serverId;
    private String resendType;
    private String resendContent;
    private String resendToNumber;
    private String resendFromNumber;
    private String resendSubject;
    private String resendSenderKey;
    private String resendTemplateCode;
    private String mktUseYn;
    private int siteId;

    public PushResult(int appGrpId, String errorCode, String id, String appOs, String rowId) {
        this.appGrpId = appGrpId;
        this.errorCode = errorCode;

        // In the "&&" form, parts 1 and 2 must exist and part 1 must be an int, or parsing throws.
        // In part 3 only the text before a colon is kept as custId.
        if (id.indexOf("&&") >= 0) {
            String ids[] = id.split("&&");
            try {
                this.pushId = Long.parseLong(ids[0]);
            } catch (Exception e) {
                this.isMqSending = true;
                // Takes the text after the first colon of the whole id, not just of the first
                // segment.
                this.serverId = id.split(":")[1];
            }
            this.deviceId = Integer.parseInt(ids[1]);
            this.reqUid = ids[2];
            if (ids.length > 3) {
                if (ids[3].split(":").length > 1) {
                    this.custId = ids[3].split(":")[0];
                } else {
                    this.custId = ids[3];
                }
            }
        } else if (id.indexOf("AA") >= 0 && id.indexOf("_") >= 0) {
            String ids[] = id.split("_");
            try {
                this.pushId = Long.parseLong(ids[0]);
            } catch (Exception e) {
                this.isMqSending = true;
            }
            this.deviceId = Integer.parseInt(ids[1]);
            this.reqUid = ids[2] + "_" + ids[3] + "_" + ids[4];
            if (ids.length > 5) {
                this.custId = ids[5];
            }
        } else {
            if (id.indexOf("_") >= 0) {
                String ids[] = id.split("_");
                try {
                    this.pushId = Long.parseLong(ids[0]);
                } catch (Exception e) {
                    this.isMqSending = true;
                }
                this.deviceId = Integer.parseInt(ids[1]);
                // "7_3_r_c" gives reqUid "r" and custId "c". "7_3_a_b_c_d" gives reqUid "ab" and
                // custId "cd", with parts joined without a separator. An id with no underscore
                // leaves pushId, reqUid and deviceId unset.
                if (ids.length <= 4) {
                    this.reqUid = ids[2];
                    if (ids.length > 3) {
                        this.custId = ids[3];
                    }
                } else {
                    this.reqUid = ids[2] + ids[3];
                    if (ids.length > 5) {
                        this.custId = ids[4] + ids[5];
                    }
                }
            }
        }
        // nextInt(10)+1 gives 1 to 10, formatted as "01" to "10".
        this.chunkId = String.format("%02d", rnd.nextInt(MAX_CHUNK_SIZE) + 1);
        this.appOs = appOs;
        // "0000" and "1000" both mean complete, and any unlisted code means error.
        if ("3000".equals(errorCode)) {
            this.sendStatus = StatusType.SENDING.getCode();
        } else if ("3001".equals(errorCode)) {
            this.sendStatus = StatusType.MQ_SENDING.getCode();
        } else if ("3002".equals(errorCode)) {
            this.sendStatus = StatusType.CCS_SENDING.getCode();
        } else if ("0000".equals(errorCode) || "1000".equals(errorCode)) {
            this.sendStatus = StatusType.COMPLETE.getCode();
        } else {
            this.sendStatus = StatusType.ERROR.getCode();
        }

        // A null or empty rowId leaves the field null.
        if (rowId != null && !"".equals(rowId)) {
            this.rowId = rowId;
        }
    }

    /**
     * Rewrites a stored "0000" to "1000". toMap reads the field directly, so its map shows "0000"
     * unless this getter ran first.
     */
    public String getErrorCode() {
        if ("0000".equals(this.errorCode) || "1000".equals(this.errorCode)) {
            this.errorCode = "1000";
        }
        return this.errorCode;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        // Covers only fields declared on the runtime class itself, not those inherited from a
        // superclass.
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                try {
                    map.put(field.getName(), field.get(this));
                } catch (IllegalArgumentException e) {
                    log.error("IllegalArgumentException", e);
                } catch (IllegalAccessException e) {
                    log.error("IllegalAccessException", e);
                }
            }
        }

        return map;
    }

}
