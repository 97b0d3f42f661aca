package com.zaltelio.amc.client;

import java.util.function.Supplier;

/**
 * Stand-in for the AMC client's scroll iterator (see {@link AmcClient}): each {@link #get()} asks
 * for the next page; the success flag, error code and message describe the last call.
 */
public class AmcIterator<R> {

    private final Supplier<R> nextPage;
    private final Supplier<String> errorCode;
    private final Supplier<String> msg;

    public AmcIterator(Supplier<R> nextPage, Supplier<String> errorCode, Supplier<String> msg) {
        this.nextPage = nextPage;
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public R get() {
        return nextPage.get();
    }

    public boolean isSucccess() {
        return errorCode.get() == null;
    }

    public String getErrorCode() {
        return errorCode.get();
    }

    public String getMsg() {
        return msg.get();
    }
}
