package com.zaltelio.tms.batch.step.filter;

/**
 * Reader에서 읽은 데이터에 대해, Validation Check한다.
 */
public interface Validator<T> {

    /**
     * Checks one item read by the reader; the filtered flag is passed in by the caller.
     */
    boolean checkValidation(T t, boolean filtered);
}
