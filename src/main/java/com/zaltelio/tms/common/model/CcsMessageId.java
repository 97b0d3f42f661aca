package com.zaltelio.tms.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * GCM CCS downstream 메시지의 message_id. ack/nack/receipt 로 돌아온 id 에서 푸시 큐 행을 다시 찾는다.
 * 형식: pushId&&deviceId&&reqUid&&custId&&appGrpId&&chunkId (앞 네 부분은 PushResult 가 읽는 형식과 같다).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class CcsMessageId {

    public static final String DELIM = "&&";

    private String pushId;
    private String deviceId;
    private String reqUid;
    private String custId;
    private int appGrpId;
    private String chunkId;

    public String toMessageId() {
        // A null reqUid, custId or chunkId becomes "" and parses back as "", not null. A null
        // pushId or deviceId becomes "null". A part containing "&&" adds extra parts, so parse
        // rejects the id.
        return pushId + DELIM + deviceId + DELIM + nvl(reqUid) + DELIM + nvl(custId) + DELIM + appGrpId + DELIM + nvl(chunkId);
    }

    /**
     * Parses a message id made by toMessageId; throws IllegalArgumentException on any other form.
     */
    public static CcsMessageId parse(String messageId) {
        // Limit -1 keeps trailing empty parts. "p&&d&&&&&&3&&" gives [p, d, "", "", 3, ""];
        // without the limit it would give five parts and be rejected.
        String[] ids = messageId == null ? new String[0] : messageId.split(DELIM, -1);
        if (ids.length != 6) {
            throw new IllegalArgumentException("invalid ccs message id : " + messageId);
        }
        try {
            // The fifth part must parse as an int.
            return new CcsMessageId(ids[0], ids[1], ids[2], ids[3], Integer.parseInt(ids[4]), ids[5]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid ccs message id : " + messageId, e);
        }
    }

    private static String nvl(String str) {
        return str == null ? "" : str;
    }
}
