// Stand-in for the Compass server (hub, accounts, event directory, event center, versions hosts): a small HTTPS
// server on 127.0.0.1 that answers the endpoints the app calls from its data folder (stubs/compass-data:
// events/<oid>/{event,theme,content}.json, users.json, versions.json) and from what is posted to it (kept in memory).
// Start: CompassStubServer.main([port [dataDir]]) or start(port)/stop(); TLS trust: see trustServerCertificate().
package com.pelnenix.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CompassStubServer {
    /** The port the app's host settings (strings_hosts.xml, settings.json) name. */
    public static final int DEFAULT_PORT = 47443;

    private final StubData data;
    private final DirectoryRoutes directory;
    private final OAuthRoutes oauth;
    private HttpsServer server;
    private String baseUrl;

    public CompassStubServer(File dataDir) {
        this.data = new StubData(dataDir);
        this.directory = new DirectoryRoutes(data);
        this.oauth = new OAuthRoutes(data);
    }

    /** Starts the server on the port: java com.pelnenix.stub.server.CompassStubServer [port [dataDir]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = args.length > 1 ? new File(args[1]) : StubData.defaultDataDir();
        CompassStubServer server = new CompassStubServer(dataDir);
        server.start(port);
        System.out.println("Compass stand-in at " + server.getBaseUrl() + " (data " + dataDir.getAbsolutePath()
                + "); clients trust it with -Djavax.net.ssl.trustStore=" + StubTls.trustStoreFile().getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + StubTls.PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /**
     * Starts a server on the port (with the default data folder) unless this JVM already runs one there, e.g. from
     * another test class (whose classes Robolectric may have loaded apart).
     */
    public static synchronized void startShared(int port) throws IOException {
        String running = "compass.stub.running." + port;
        if (System.getProperty(running) == null) {
            new CompassStubServer(StubData.defaultDataDir()).start(port);
            System.setProperty(running, "true");
        }
    }

    /**
     * Makes this JVM trust the stand-in's certificate (and only it): sets javax.net.ssl.trustStore to its trust
     * store. Call before the first HTTPS connection; the app's OkHttpStack inits TLS with the default trust managers.
     */
    public static void trustServerCertificate() throws IOException {
        File trustStore = StubTls.trustStoreFile();
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", StubTls.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public synchronized void start(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "compass-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "https://localhost:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public StubData getData() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, baseUrl);
            Response response = directory.route(request);
            if (response == null) {
                response = oauth.route(request);
            }
            response = response != null ? response : new EventDatabaseRoutes(data).route(request);
            response = response != null ? response : GameRoutes.of(data).route(request);
            response = response != null ? response : AccountRoutes.of(data).route(request);
            response = response != null ? response : SyncRoutes.of(data).route(request);
            response = response != null ? response : ScheduleRoutes.of(data).route(request);
            response = response != null ? response : PeopleRoutes.of(data).route(request);
            response = response != null ? response : DetailRoutes.of(data).route(request);
            response = response != null ? response : SocialRoutes.of(data).route(request);
            response = response != null ? response : MeRoutes.of(data).route(request);
            response = response != null ? response : PollingRoutes.of(data).route(request);
            if (response == null) {
                response = Response.json(404, error("not_found", request.path));
            }
            response.send(exchange);
        } catch (RuntimeException e) {
            Response.json(500, error("server_error", String.valueOf(e))).send(exchange);
        } finally {
            exchange.close();
        }
    }

    static JsonObject error(String code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("message", message);
        return json;
    }

    /** A request as the routes see it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String body;
        /** the body as sent (uploads) */
        final byte[] bytes;
        final HttpExchange exchange;
        final String baseUrl;

        Request(HttpExchange exchange, String baseUrl) throws IOException {
            this.exchange = exchange;
            this.baseUrl = baseUrl;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.bytes = readBody(exchange.getRequestBody());
            this.body = new String(bytes, StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseQuery(body) : new LinkedHashMap<String, String>();
        }

        /** The path's groups if it matches the pattern (and the method is the given one), else null. */
        Matcher match(String method, String pattern) {
            if (!this.method.equalsIgnoreCase(method)) {
                return null;
            }
            Matcher matcher = Pattern.compile(pattern).matcher(path);
            return matcher.matches() ? matcher : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The url of this request with the query parameter set to the value. */
        String urlWith(String name, String value) {
            Map<String, String> params = new LinkedHashMap<>(query);
            params.put(name, value);
            StringBuilder url = new StringBuilder(baseUrl).append(path);
            String separator = "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = "&";
            }
            return url.toString();
        }

        private static byte[] readBody(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private static Map<String, String> parseQuery(String query) {
            Map<String, String> params = new LinkedHashMap<>();
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(decode(name), decode(value));
                }
            }
            return params;
        }

        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A response: status, content type, body, extra headers. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response html(int status, String html) {
            return new Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Response redirect(String location) {
            Response response = new Response(302, "text/plain", new byte[0]);
            response.headers.put("Location", location);
            return response;
        }

        void send(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
