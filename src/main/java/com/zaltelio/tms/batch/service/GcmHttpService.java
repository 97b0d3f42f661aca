/*
 * Declares a GCM sender generic over a result type T and a target type C. It takes an App and a
 * server id, builds a Message per target, sends one, several or a multicast, and maps each Result
 * back to its target.
 */
package com.zaltelio.tms.batch.service;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.zaltelio.tms.batch.domain.App;

import java.util.Collection;
import java.util.List;

public interface GcmHttpService<T,C> {

    void init(App app);

    void setServerId(String serverId);

    T sendGcmMessage(C target, String gcmApiKey);

    List<T> sendGcmOne2OneList(Collection<C> targets, String gcmApiKey);

    List<T> sendGcmMulticastMessage(C[] targets, Message msg, String gcmApiKey);

    T getGcmResult(Result result, C target);


    Message makeGcmMessage(C target);


}
