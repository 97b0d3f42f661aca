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
	 * @param direct
	 *            : whether direct send flag
	 * @param createPush
	 *            : whether automatically create push queue table true : create
	 *            new push queue table name, false : not create
	 * @return
	 */
	public C request(T source, boolean direct, boolean createPush) throws Exception;

	/**
	 * @param status
	 *            : error status value
	 * @param resend
	 *            : whether resend is true or false
	 * @param createPush
	 *            : whether automatically create push queue table true : create
	 *            new push queue table name, false : not create
	 * @return
	 */
	public C request(T source, boolean status, boolean resend, boolean createPush);

	/**
	 * @param connectionSource
	 * @param pushSource
	 *            : PushMessage
	 * @param isAutomatic
	 * @return
	 */
	public C request(T connectionSource, PushMessage pushSource, boolean isAutomatic);

	/**
	 * @param pushSource
	 *            : PushMessage
	 * @param connectionSource
	 * @param isAutomatic
	 *            : whether automatically increase id true : automatically id
	 *            increase, false : reuse old number
	 * @param status
	 * @return
	 */
	public C request(T connectionSource, PushMessage pushSource, boolean isAutomatic, boolean status)
			throws Exception;

	/**
	 * @param pushSource
	 *            : PushMessage
	 * @param connectionSource
	 * @param isAutomatic
	 *            : whether automatically increase id true : automatically id
	 *            increase, false : reuse old number
	 * @param resend
	 *            : whether resend is true or false
	 * @param createPush
	 *            : whether automatically create push queue table true : create
	 *            new push queue table name, false : not create
	 * @return
	 */
	public C request(T connectionSource, PushMessage pushSource, boolean isAutomatic, boolean resend,
			boolean createPush);

}
