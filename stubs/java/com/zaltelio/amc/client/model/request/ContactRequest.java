package com.zaltelio.amc.client.model.request;

/**
 * Stand-in for the AMC client's contact request (see com.zaltelio.amc.client.AmcClient): which
 * audience, how many contacts a page, the request timeout.
 */
public class ContactRequest {

    private int size;
    private String audienceSeq;
    private int timeout;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getAudienceSeq() {
        return audienceSeq;
    }

    public void setAudienceSeq(String audienceSeq) {
        this.audienceSeq = audienceSeq;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
