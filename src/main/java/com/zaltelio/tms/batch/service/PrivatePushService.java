package com.zaltelio.tms.batch.service;

/**
 * Private Push 공통 구현 
 */
public interface PrivatePushService<T,C> {

    /**
     * A regular expression that matches a single comma, for use with String.split on
     * comma-separated values.
     */
    static final String DELIM = "[,]";
    /**
     *
     */
    void init();

    /**
     *
     */
    void connect();

    /**
     *
     */
    void disconnect();


    /**
     * @param message
     * @return
     */
    T request(C message);
    
    /**
     * @return
     */
    boolean useRainboots();
    
    /**
     * @param isRun
     */
    void setRunning(boolean isRun);
    
    /**
     * @return
     */
    boolean isRunning();
    
    /**
     * @return
     */
    boolean isActive();
}
