package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.ApnsFeedback;

import java.util.List;

/**
 * Records device tokens as inactive or removed. Each single-item method has a list form that runs
 * as one batch and returns one count per item.
 */
public interface AppUserRemover {
    /**
     * Register Tokens Inactivated
     * @param list
     */
    public int[] updateIosUnActiveToken(List<ApnsFeedback> list);

    /**
     * Single-row form of the list method above; returns the row count of one update.
     */
    public int updateIosUnActiveToken(ApnsFeedback apnsFeedback);


    /**
     * Register Android Token Inactivated
     * @param deviceId
     */
    public int updateAndroidNotRegisterToken(Integer deviceId);

    /**
     * Register Android Token Inactivated
     * @param list
     */
    public int[] updateAndroidNotRegisterToken(List<Integer> list);

    /**
     * insert APP_REMOVE_DEVICE_LIST
     * @param deviceId
     * @return
     */
    public int insertAppRemoveDeviceList(Integer deviceId);


    /**
     * insert APP_REMOVE_DEVICE_LIST
     * @param list
     */
    public int[] insertAppRemoveDeviceList(List<Integer> list);
}
