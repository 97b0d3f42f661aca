package com.zaltelio.tms.stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for GCM CCS, the XMPP connection server: a TLS XMPP stream with SASL PLAIN login (the user
 * is "senderId@gcm.googleapis.com", the password the API key, which must be known to StandInRegistry)
 * and resource binding. Each downstream message (JSON in &lt;gcm xmlns="google:mobile:data"&gt;) gets an
 * ack, or a nack: INVALID_JSON for a body that is not a JSON object or has non-string data values,
 * BAD_REGISTRATION for a malformed token, DEVICE_UNREGISTERED for one not registered under the key.
 * An acked message that asks for a delivery receipt gets one after its ack.
 */
public class CcsStandIn {

    private static final String GCM_NS = "google:mobile:data";

    /** what was delivered: the token, then the data. */
    public final List<Map<String, Object>> delivered = new CopyOnWriteArrayList<>();

    private final StandInRegistry registry;
    private final ServerSocket server;

    public CcsStandIn(int port, StandInRegistry registry, String keyStore, String password) throws Exception {
        this.registry = registry;
        this.server = TlsServers.listen(port, keyStore, password, this::serve);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            XmlIn in = new XmlIn(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String sender = null;
            String apiKey = null;
            for (Element el = in.next(); el != null; el = in.next()) {
                if (el.name.equals("stream:stream")) {
                    write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                            + " id='" + Long.toHexString(System.nanoTime()) + "' from='gcm.googleapis.com' version='1.0'><stream:features>"
                            + (sender == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
                } else if (el.name.equals("auth")) {
                    String[] plain = new String(Base64.getDecoder().decode(el.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
                    // Only the API key is checked against the registry. The sender id in the user
                    // name is taken as given and never matched to the key, unlike CCS, which
                    // authenticates the sender id together with the key.
                    if ("PLAIN".equals(el.attrs.get("mechanism")) && plain.length == 3 && registry.hasCredential(plain[2])) {
                        sender = plain[1].split("@")[0];
                        apiKey = plain[2];
                        System.out.println("CCS stand-in: sender " + sender + " logged in");
                        write(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    } else {
                        write(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
                        return;
                    }
                } else if (el.name.equals("iq")) {
                    Element bind = el.child("bind");
                    Element resource = bind == null ? null : bind.child("resource");
                    write(out, "<iq type='result' id='" + escape(el.attrs.get("id")) + "'>" + (bind == null ? ""
                            : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + sender + "@gcm.googleapis.com/"
                                    + (resource == null ? "ccs" : escape(resource.text.toString())) + "</jid></bind>") + "</iq>");
                } else if (el.name.equals("message") && apiKey != null && el.child("gcm") != null) {
                    // Each message is answered as soon as it is read. This stub sets no limit on
                    // unacknowledged messages and never sends the CONNECTION_DRAINING control
                    // message, both of which CCS uses to manage its connections.
                    downstream(out, apiKey, el.child("gcm").text.toString());
                }
            }
            write(out, "</stream:stream>");
        } catch (IOException e) {
            // connection closed by the client
        }
    }

    private void downstream(Writer out, String apiKey, String body) throws IOException {
        Object parsed = JSONValue.parse(body);
        if (!(parsed instanceof JSONObject) || ((JSONObject) parsed).get("message_type") != null) {
            return; // the client's acks of receipts, or nothing to answer to
        }
        JSONObject message = (JSONObject) parsed;
        String id = (String) message.get("message_id");
        String to = (String) message.get("to");
        Object data = message.get("data");
        String error = null;
        if (data != null && !(data instanceof JSONObject && ((JSONObject) data).values().stream().allMatch(v -> v instanceof String))) {
            error = "INVALID_JSON";
        } else if (to == null || !to.matches("[A-Za-z0-9_:\\-]{20,}")) {
            error = "BAD_REGISTRATION";
        } else if (!registry.devices(apiKey).containsKey(to)) {
            error = "DEVICE_UNREGISTERED";
        }
        JSONObject answer = new JSONObject();
        answer.put("message_type", error == null ? "ack" : "nack");
        answer.put("message_id", id);
        answer.put("from", to);
        if (error != null) {
            answer.put("error", error);
            sendGcm(out, answer);
            return;
        }
        Map<String, Object> delivery = new HashMap<>();
        delivery.put("token", to);
        delivery.put("data", data);
        delivered.add(delivery);
        System.out.println("CCS stand-in delivered " + delivery);
        sendGcm(out, answer);
        // The receipt goes out right after the ack with MESSAGE_SENT_TO_DEVICE, whereas CCS sends
        // it only once the device has actually received the message.
        if (Boolean.TRUE.equals(message.get("delivery_receipt_requested"))) {
            JSONObject receiptData = new JSONObject();
            receiptData.put("message_status", "MESSAGE_SENT_TO_DEVICE");
            receiptData.put("original_message_id", id);
            receiptData.put("device_registration_id", to);
            receiptData.put("message_sent_timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject receipt = new JSONObject();
            receipt.put("message_type", "receipt");
            receipt.put("message_id", "dr2:" + id);
            receipt.put("from", "gcm.googleapis.com");
            receipt.put("data", receiptData);
            sendGcm(out, receipt);
        }
    }

    private static void sendGcm(Writer out, JSONObject json) throws IOException {
        write(out, "<message id='" + Long.toHexString(System.nanoTime()) + "'><gcm xmlns='" + GCM_NS + "'>"
                + escape(json.toJSONString()) + "</gcm></message>");
    }

    private static void write(Writer out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static class Element {
        String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Element> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Element child(String childName) {
            return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
        }
    }

    /** Reads the client's stream: the stream header, then one whole top-level element at a time. */
    static class XmlIn {
        private static final Pattern NAME = Pattern.compile("^\\s*([^\\s/]+)");
        private static final Pattern ATTR = Pattern.compile("([^\\s=]+)\\s*=\\s*(['\"])(.*?)\\2");
        private static final Pattern ENTITY = Pattern.compile("&(#x?)?([A-Za-z0-9]+);");
        private final Reader reader;

        XmlIn(Reader reader) {
            this.reader = reader;
        }

        /** The next top-level element; null at the end of the stream. */
        Element next() throws IOException {
            while (true) {
                String tag = readTag(new StringBuilder());
                if (tag == null || tag.startsWith("/")) {
                    return null;
                }
                if (tag.startsWith("?") || tag.startsWith("!")) {
                    continue;
                }
                Element el = parse(tag);
                if (!el.name.equals("stream:stream") && !tag.endsWith("/")) {
                    fill(el);
                }
                return el;
            }
        }

        private void fill(Element el) throws IOException {
            while (true) {
                StringBuilder text = new StringBuilder();
                String tag = readTag(text);
                el.text.append(unescape(text.toString()));
                if (tag == null) {
                    throw new EOFException();
                } else if (tag.startsWith("/")) {
                    return;
                }
                Element child = parse(tag);
                if (!tag.endsWith("/")) {
                    fill(child);
                }
                el.children.add(child);
            }
        }

        private static Element parse(String tag) {
            Element el = new Element();
            Matcher name = NAME.matcher(tag);
            el.name = name.find() ? name.group(1) : "";
            Matcher attr = ATTR.matcher(tag);
            while (attr.find()) {
                el.attrs.put(attr.group(1), unescape(attr.group(3)));
            }
            return el;
        }

        private String readTag(StringBuilder text) throws IOException {
            int c;
            while ((c = reader.read()) != -1 && c != '<') {
                text.append((char) c);
            }
            StringBuilder tag = new StringBuilder();
            char quote = 0;
            while (c != -1 && (c = reader.read()) != -1) {
                if (quote == 0 && c == '>') {
                    return tag.toString();
                } else if (quote == 0 && (c == '\'' || c == '"')) {
                    quote = (char) c;
                } else if (c == quote) {
                    quote = 0;
                }
                tag.append((char) c);
            }
            return null;
        }

        private static String unescape(String s) {
            Matcher m = ENTITY.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String e = m.group(2);
                String r = m.group(1) != null ? String.valueOf((char) Integer.parseInt(e, m.group(1).equals("#x") ? 16 : 10))
                        : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : "&";
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }
}
