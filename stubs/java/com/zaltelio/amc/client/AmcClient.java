package com.zaltelio.amc.client;

import com.zaltelio.amc.client.resource.ContactResource;

/**
 * Stand-in for the AMC audience server's Java client (the maker's AMC REST client library, which
 * cannot be had here). Only the members the batch calls: the builder and the {@code contact}
 * resource. The base URI names a local source instead of the AMC REST server: a {@code file:}
 * directory holding one file per audience ({@code audiences/<audienceSeq>.txt}, one customer id a
 * line). Any other scheme is answered as an unreachable server, without a network call.
 */
public class AmcClient {

    public final ContactResource contact;

    private AmcClient(String baseUri) {
        this.contact = new ContactResource(baseUri);
    }

    public static class Builder {

        private String baseUri;

        public Builder setBaseUri(String baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        public AmcClient build() {
            return new AmcClient(baseUri);
        }
    }
}
