package com.zaltelio.tms.batch.service;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * PostId Devide Feature
 */
public interface PostIdDevideService {

    /**
     * @param scenId
     * @return
     */
    List<Properties> getAbTestPostIds(String scenId, String pushType);

    /**
     * AB_TEST, AB_STEP, AB_ORDER, VIEW_FLAG
     *
     * @param scenId
     * @return
     */
    Map<String, Object> getAbTestInfo(String scenId);
}
