package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.App;

/**
 * Looks up app and app group details. Lookups that return Integer can yield null, unlike the
 * primitive int forms.
 */
public interface PushInfoService<T extends App, C> {

    /**
     * @param appGrpKey
     * @return
     */
    App getAppInfo(String appGrpKey);

    /**
     * @param appGrpKey appGrpKey
     * @return app_grp_id
     */
    Integer getAppGrpIdByAppGrpKey(String appGrpKey);

    /**
     * @param appKey appKey
     * @return app_grp_id
     */
    Integer getAppGrpIdByAppKey(String appKey);

    /**
     * @param appGrpId
     * @return
     */
    String selectAndroidAppKeyByAppGrpId(int appGrpId);

    /**
     * Get App Info for S-Worker
     * @param appKey
     * @return
     */
    App getAppInfoByAppKey(String appKey);
}
