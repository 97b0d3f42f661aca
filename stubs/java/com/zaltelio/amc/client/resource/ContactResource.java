package com.zaltelio.amc.client.resource;

import com.zaltelio.amc.client.AmcIterator;
import com.zaltelio.amc.client.model.AudienceScrollResponse;
import com.zaltelio.amc.client.model.request.ContactRequest;
import com.zaltelio.amc.client.model.response.Contact;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for the AMC client's contact resource (see com.zaltelio.amc.client.AmcClient). An
 * audience is the file {@code audiences/<audienceSeq>.txt} under the {@code file:} base URI, one
 * customer id a line. Errors are the server's: 400 for a malformed request, 404 for an unknown
 * audience, 503 when the base URI is not a local source.
 */
public class ContactResource {

    private final String baseUri;

    public ContactResource(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * The audience's size and its first page; a failed request fails the future.
     */
    public Future<AudienceScrollResponse> get(ContactRequest request) {
        CompletableFuture<AudienceScrollResponse> future = new CompletableFuture<AudienceScrollResponse>();
        try {
            List<Contact> contacts = readAudience(request);
            future.complete(new AudienceScrollResponse(contacts.size(),
                    contacts.subList(0, Math.min(request.getSize(), contacts.size()))));
        } catch (AmcException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Scrolls the audience: each get() returns the next page of the request's size, an empty page
     * at the end or after an error.
     */
    public AmcIterator<AudienceScrollResponse> getIterator(final ContactRequest request) {
        final String[] error = new String[2];
        final List<Contact> contacts = new ArrayList<Contact>();
        final int[] position = {-1};
        return new AmcIterator<AudienceScrollResponse>(() -> {
            if (position[0] < 0) {
                try {
                    contacts.addAll(readAudience(request));
                } catch (AmcException e) {
                    error[0] = e.code;
                    error[1] = e.getMessage();
                }
                position[0] = 0;
            }
            int from = position[0];
            int to = Math.min(from + Math.max(request.getSize(), 0), contacts.size());
            position[0] = to;
            return new AudienceScrollResponse(contacts.size(), new ArrayList<Contact>(contacts.subList(from, to)));
        }, () -> error[0], () -> error[1]);
    }

    private List<Contact> readAudience(ContactRequest request) throws AmcException {
        if (baseUri == null || !baseUri.startsWith("file:")) {
            throw new AmcException("503", "AMC server unreachable: " + baseUri);
        }
        if (request.getSize() <= 0 || request.getAudienceSeq() == null || !request.getAudienceSeq().matches("\\d+")) {
            throw new AmcException("400", "invalid request [audienceSeq:" + request.getAudienceSeq() + ", size:" + request.getSize() + "]");
        }
        Path file = Paths.get(URI.create(baseUri)).resolve("audiences").resolve(request.getAudienceSeq() + ".txt");
        if (!Files.isRegularFile(file)) {
            throw new AmcException("404", "audience not found: " + request.getAudienceSeq());
        }
        List<Contact> contacts = new ArrayList<Contact>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    contacts.add(new Contact(line.trim()));
                }
            }
        } catch (IOException e) {
            throw new AmcException("500", "audience read error: " + e.getMessage());
        }
        return contacts;
    }

    /**
     * An error answer of the AMC server.
     */
    public static class AmcException extends Exception {

        private final String code;

        AmcException(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
