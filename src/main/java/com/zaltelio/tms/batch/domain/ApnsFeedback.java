/*
 * Holds one expired iOS token and its app group id; toMap turns it into a parameter map.
 */
package com.zaltelio.tms.batch.domain;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * APNs feedback 으로 받은 만료된 iOS 토큰.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApnsFeedback {

    private int appGrpId;
    private String token;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The keys equal the field names, and appGrpId is boxed as an Integer.
        map.put("appGrpId", appGrpId);
        map.put("token", token);
        return map;
    }
}
