package com.zaltelio.tms.batch.service;

/**
 * MDP Message Driven POJO
 * - Message를 처리할 클래스는 MDP Listener를 상속
 *
 * @param <T>
 */

public interface MqMDP<T> {
    /**
     * Called once for each message that arrives; the parameter is final, so it cannot be
     * reassigned.
     */
    void handleMessage(final T message);
}
