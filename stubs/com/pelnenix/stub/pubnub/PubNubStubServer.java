// Stand-in for PubNub's network (the pubnub-gson 4.21 client's REST calls): a small HTTP server on 127.0.0.1 that
// keeps the messages published to it, per subscribe key and channel, with PubNub time tokens (100 ns units), and
// serves them: publish (GET publish/<pub>/<sub>/0/<channel>/0/<message>, or POST with the message as body),
// subscribe (GET v2/subscribe/<sub>/<channels>/0?tt=: at once with the current time token when tt is 0, else held
// until a message newer than tt arrives on one of the channels, or 20 s pass), history
// (GET v2/history/sub-key/<sub>/channel/<channel>?count&reverse&start&end&include_token), presence leave and
// heartbeat, and time. The app points its PubNub origin at it (R.string.cc_pubnub_origin, secure off); the Compass
// stand-in starts it (startShared) and publishes the messaging server's targeted messages to it.
package com.pelnenix.stub.pubnub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class PubNubStubServer {
    /** The port R.string.cc_pubnub_origin names. */
    public static final int DEFAULT_PORT = 47480;
    /** How long a subscribe waits for a message before it answers with none. */
    private static final long SUBSCRIBE_WAIT_MS = 20000;

    private static PubNubStubServer shared;

    /** A published message. */
    private static final class Entry {
        final String subscribeKey;
        final String channel;
        final JsonElement message;
        final String publisher;
        final long timetoken;

        Entry(String subscribeKey, String channel, JsonElement message, String publisher, long timetoken) {
            this.subscribeKey = subscribeKey;
            this.channel = channel;
            this.message = message;
            this.publisher = publisher;
            this.timetoken = timetoken;
        }
    }

    /** The messages in the order they were published (so by time token); guards itself, waited on by subscribes. */
    private final List<Entry> entries = new ArrayList<>();
    private long lastTimetoken;
    private HttpServer server;

    /** The server of this JVM (class loader) on the port, started on first use. */
    public static synchronized PubNubStubServer startShared(int port) throws IOException {
        if (shared == null) {
            PubNubStubServer server = new PubNubStubServer();
            server.start(port);
            shared = server;
        }
        return shared;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "pubnub-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Keeps the message on the channel, tells the waiting subscribes; returns its time token. */
    public long publish(String subscribeKey, String channel, JsonElement message, String publisher) {
        synchronized (entries) {
            long timetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
            lastTimetoken = timetoken;
            entries.add(new Entry(subscribeKey, channel, message, publisher, timetoken));
            entries.notifyAll();
            return timetoken;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            List<String> path = new ArrayList<>();
            for (String segment : rawPath.substring(1).split("/", -1)) {
                path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonElement response;
            if (path.size() >= 6 && path.get(0).equals("publish")) {
                String message = path.size() >= 7 ? path.get(6) : read(exchange.getRequestBody());
                long timetoken = publish(path.get(2), path.get(4), JsonParser.parseString(message), query.get("uuid"));
                response = JsonParser.parseString("[1,\"Sent\",\"" + timetoken + "\"]");
            } else if (path.size() >= 4 && path.get(0).equals("v2") && path.get(1).equals("subscribe")) {
                response = subscribe(path.get(2), path.get(3), query);
            } else if (path.size() >= 6 && path.get(0).equals("v2") && path.get(1).equals("history")) {
                response = history(path.get(3), path.get(5), query);
            } else if (path.size() >= 7 && path.get(0).equals("v2") && path.get(1).equals("presence")) {
                JsonObject json = new JsonObject();
                json.addProperty("status", 200);
                json.addProperty("message", "OK");
                json.addProperty("action", path.get(6));
                json.addProperty("service", "Presence");
                response = json;
            } else if (path.get(0).equals("time")) {
                response = JsonParser.parseString("[" + Math.max(System.currentTimeMillis() * 10000, lastTimetoken) + "]");
            } else {
                send(exchange, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}");
                return;
            }
            send(exchange, 200, response.toString());
        } catch (RuntimeException | InterruptedException e) {
            send(exchange, 500, "{\"status\":500,\"error\":true,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** {"t":{"t":time token,"r":1},"m":[messages newer than tt on the channels]}. */
    private JsonElement subscribe(String subscribeKey, String channelList, Map<String, String> query) throws InterruptedException {
        Set<String> channels = new HashSet<>(Arrays.asList(channelList.split(",")));
        long since = query.containsKey("tt") ? Long.parseLong(query.get("tt")) : 0;
        JsonArray messages = new JsonArray();
        long timetoken = since;
        synchronized (entries) {
            if (since == 0) {
                timetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken);
            } else {
                long end = System.currentTimeMillis() + SUBSCRIBE_WAIT_MS;
                while (true) {
                    for (Entry entry : entries) {
                        if (entry.timetoken > since && entry.subscribeKey.equals(subscribeKey) && channels.contains(entry.channel)) {
                            messages.add(envelope(entry));
                            timetoken = Math.max(timetoken, entry.timetoken);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (messages.size() > 0 || left <= 0) {
                        break;
                    }
                    entries.wait(left);
                }
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("t", String.valueOf(timetoken));
        metadata.addProperty("r", 1);
        JsonObject json = new JsonObject();
        json.add("t", metadata);
        json.add("m", messages);
        return json;
    }

    private static JsonObject envelope(Entry entry) {
        JsonObject published = new JsonObject();
        published.addProperty("t", String.valueOf(entry.timetoken));
        published.addProperty("r", 1);
        JsonObject message = new JsonObject();
        message.addProperty("a", "1");
        message.addProperty("f", 0);
        message.addProperty("i", entry.publisher);
        message.add("p", published);
        message.addProperty("k", entry.subscribeKey);
        message.addProperty("c", entry.channel);
        message.add("d", entry.message);
        message.addProperty("b", entry.channel);
        return message;
    }

    /**
     * [[messages], first time token, last time token]: the channel's messages with end <= time token < start, the
     * last `count` of them (the first with reverse=true), oldest first; each {message, timetoken} with include_token.
     */
    private JsonElement history(String subscribeKey, String channel, Map<String, String> query) {
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 100;
        long start = query.containsKey("start") ? Long.parseLong(query.get("start")) : Long.MAX_VALUE;
        long end = query.containsKey("end") ? Long.parseLong(query.get("end")) : 0;
        List<Entry> found = new ArrayList<>();
        synchronized (entries) {
            for (Entry entry : entries) {
                if (entry.subscribeKey.equals(subscribeKey) && entry.channel.equals(channel)
                        && entry.timetoken >= end && entry.timetoken < start) {
                    found.add(entry);
                }
            }
        }
        if (found.size() > count) {
            found = "true".equals(query.get("reverse")) ? found.subList(0, count) : found.subList(found.size() - count, found.size());
        }
        JsonArray messages = new JsonArray();
        for (Entry entry : found) {
            if ("true".equals(query.get("include_token"))) {
                JsonObject item = new JsonObject();
                item.add("message", entry.message);
                item.addProperty("timetoken", entry.timetoken);
                messages.add(item);
            } else {
                messages.add(entry.message);
            }
        }
        JsonArray json = new JsonArray();
        json.add(messages);
        json.add(found.isEmpty() ? 0 : found.get(0).timetoken);
        json.add(found.isEmpty() ? 0 : found.get(found.size() - 1).timetoken);
        return json;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
