package com.zaltelio.tms.batch.item.database;

import com.zaltelio.amc.client.AmcClient;
import com.zaltelio.amc.client.AmcIterator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;

/**
 * <pre>
 *  AMC API 를 page 단위로 조회하는 reader 의 기본 동작
 *  처음 read 에서 initRequestData 를 한 번 호출하고, 읽은 page 를 다 쓰면 apiRead 로 다음 page 를 가져온다.
 *  빈 page 가 오면 끝 (null).
 * </pre>
 * @param <Q> request
 * @param <T> item
 * @param <R> page response
 */
public abstract class AmcAbstractIterateItemReader<Q, T, R> implements ItemReader<T> {
    private static final Logger log = LoggerFactory.getLogger(AmcAbstractIterateItemReader.class);

    protected Q request;
    protected AmcIterator<R> response;
    protected List<T> results;
    protected AmcClient client;

    /** page 당 건수 */
    protected int getItemSize = 1000;
    /**
     * 20000 ms is 20 seconds. It is left for subclasses to apply.
     */
    protected int requestTimeoutMillisecond = 20000;

    private String amcBaseUrl;
    private int index = 0;
    private boolean initialized = false;

    protected abstract void initRequestData();

    protected abstract void apiRead();

    @Override
    public synchronized T read() throws Exception {
        if (!initialized) {
            // The client is built only when none was set beforehand.
            if (client == null) {
                client = new AmcClient.Builder().setBaseUri(amcBaseUrl).build();
            }
            // initRequestData runs once, before the first apiRead.
            initRequestData();
            initialized = true;
        }
        // apiRead must leave results non-null, or isEmpty throws.
        if (results == null || index >= results.size()) {
            apiRead();
            index = 0;
            // An empty page ends the read. A later call fetches again, because index 0 is still at
            // least size 0.
            if (results.isEmpty()) {
                log.info("amc read end");
                return null;
            }
        }
        return results.get(index++);
    }

    public void setAmcBaseUrl(String amcBaseUrl) {
        this.amcBaseUrl = amcBaseUrl;
    }

    public void setGetItemSize(int getItemSize) {
        this.getItemSize = getItemSize;
    }

    public void setRequestTimeoutMillisecond(int requestTimeoutMillisecond) {
        this.requestTimeoutMillisecond = requestTimeoutMillisecond;
    }
}
