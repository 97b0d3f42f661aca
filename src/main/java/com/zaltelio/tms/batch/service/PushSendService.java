package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;

/**
 * @param <C>
 * @param <T>
 * 
 */
public interface PushSendService<T, C> {

	/**
	 * 
	 * @param app
	 */
	void init(App app);

	/**
	 * 
	 */
	void close();

	/**
	 * 
	 */
	void reconnectApns();

	/**
	 * @param isGcmReSend
	 *            : whether pushes the private server did not take are sent over GCM
	 * @param unActivePublish
	 *            : the private server request's unActivePublish flag
	 * @return
	 */
	public C request(T source, boolean isGcmReSend, boolean unActivePublish) throws Exception;

	/**
	 * @param isGcmReSend
	 *            : whether pushes the private server did not take are sent over GCM
	 * @param unActivePublish
	 *            : the private server request's unActivePublish flag
	 * @param useWakeupGcm
	 *            : whether a wakeup GCM goes to the devices the private server did not take
	 * @return
	 */
	public C request(T source, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm);

	/**
	 * @param source
	 * @param pushMessage
	 *            : PushMessage
	 * @param isGcmReSend
	 * @return
	 */
	public C request(T source, PushMessage pushMessage, boolean isGcmReSend);

	/**
	 * @param pushMessage
	 *            : PushMessage
	 * @param source
	 * @param isGcmReSend
	 *            : whether pushes the private server did not take are sent over GCM
	 * @param unActivePublish
	 * @return
	 */
	public C request(T source, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish)
			throws Exception;

	/**
	 * @param pushMessage
	 *            : PushMessage
	 * @param source
	 * @param isGcmReSend
	 *            : whether pushes the private server did not take are sent over GCM
	 * @param unActivePublish
	 *            : the private server request's unActivePublish flag
	 * @param useWakeupGcm
	 *            : whether a wakeup GCM goes to the devices the private server did not take
	 * @return
	 */
	public C request(T source, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish,
			boolean useWakeupGcm);

}
