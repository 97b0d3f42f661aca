/*
 * Mutable Lombok bean, with chained setters, for one app group's push settings: APNs certificate
 * and password, GCM key, sound, auto-block hours, a private flag, a denied app version and a
 * project number. Two concurrent maps hold the OS code per app id and the app key per OS code. The
 * string constants include the OS codes U, A and I.
 */
package com.zaltelio.tms.batch.domain;

import com.zaltelio.tms.mq.model.MgsPush;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class App {

    public final static String APP_ID= "APP_ID";
    public final static String APP_GRP_ID = "APP_GRP_ID";
    public final static String OS = "OS";
    public final static String PUSH_CERT = "PUSH_CERT";
    public final static String PUSH_PWD = "ENC_2_PA";
    public final static String PUSH_SOUND = "PUSH_SOUND";
    public final static String GCM_API_KEY1 = "GCM_API_KEY1";
    public final static String GCM_API_KEY2 = "GCM_API_KEY2";
    public final static String GCM_API_KEY3 = "GCM_API_KEY3";
    public final static String APP_KEY = "APP_KEY";
    public final static String APP_GRP_KEY = "APP_GRP_KEY";
    public final static String AUTO_BLOCK_START_HOUR = "AUTO_BLOCK_START";
    public final static String AUTO_BLOCK_END_HOUR = "AUTO_BLOCK_END";
    public final static String PRIVATE_FLAG = "PRV_FLAG";
    public final static String DENY_APP_VER = "DENY_APP_VER";
    public final static String GCM_PROJECT_NUM = "GCM_PROJECT_NUM";

    public final static String UNKNOWN = "U";
    public final static String ANDROID = "A";
    public final static String IOS = "I";

    /**
     * ConcurrentHashMap rejects null keys and values, so putOs and putAppKey throw
     * NullPointerException on null input, and so do the lookups given a null key.
     */
    private Map<Integer, String> appOsMap = new ConcurrentHashMap<Integer, String>();
    private Map<String, String> appKeyMap = new ConcurrentHashMap<String, String>();

    private int appGrpId;
    private long appId;
    /**
     * Default fields: badge count 0, private flag "N", denied version the empty string.
     */
    private int iOsBadgeCount = 0;
    private String apnsPushCert;
    private String apnsPushPwd;
    private String gcmApiKey;
    private String pushSound;
    private int autoBlockStartHour;
    private int autoBlockEndHour;
    private String privateFlag = "N";
    private String denyAppVersion = "";
    private long gcmProjectNum;
    private String appGrpKey;
    private MgsPush.PushChnType reqPushChnType;

    /**
     * The int id is autoboxed; a second put for the same id replaces the earlier OS code.
     */
    public void putOs(int appId, String appOs) {
        this.appOsMap.put(appId, appOs);
    }

    /**
     * Returns null when no OS was stored for the id.
     */
    public String getOs(int appId) {
        return this.appOsMap.get(appId);
    }

    /**
     * One key per OS code; a later put for the same code overwrites.
     */
    public void putAppKey(String appOs, String appKey) {
        this.appKeyMap.put(appOs, appKey);
    }

    public String getAppKey(String appOs) {
        return this.appKeyMap.get(appOs);
    }
}
