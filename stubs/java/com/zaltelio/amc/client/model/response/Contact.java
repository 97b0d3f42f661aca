package com.zaltelio.amc.client.model.response;

/**
 * Stand-in for the AMC client's contact (see com.zaltelio.amc.client.AmcClient): one audience
 * member, known to the batch by the customer id.
 */
public class Contact {

    private final String custId;

    public Contact(String custId) {
        this.custId = custId;
    }

    public String getCustId() {
        return custId;
    }
}
