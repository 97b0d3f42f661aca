package com.zaltelio.amc.client.model;

import com.zaltelio.amc.client.model.response.Contact;

import java.util.List;

/**
 * Stand-in for the AMC client's audience scroll page (see com.zaltelio.amc.client.AmcClient): the
 * audience's size and the contacts of one page.
 */
public class AudienceScrollResponse {

    private final int totalCount;
    private final List<Contact> contacts;

    public AudienceScrollResponse(int totalCount, List<Contact> contacts) {
        this.totalCount = totalCount;
        this.contacts = contacts;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
