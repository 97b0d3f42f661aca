package com.zaltelio.tms.batch.service;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * PostId Devide Feature
 */
public interface PostIdDevideService {

    /**
     * @param msgId
     * @return
     */
    List<Properties> getAbTestPostIds(String msgId, String postId);

    /**
     * AB_TEST, AB_STEP, AB_ORDER, VIEW_FLAG
     *
     * @param msgId
     * @return
     */
    Map<String, Object> getAbTestInfo(String msgId);
}
