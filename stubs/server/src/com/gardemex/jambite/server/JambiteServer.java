// Stand-in for the app's REST server (which cannot be had): a small HTTP server on this machine that keeps
// its state in memory, starting from the data files of a folder, and answers the JambwebApi endpoints.
package com.gardemex.jambite.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class JambiteServer {
    /** Port of assets/application.properties and R.string.base_url. */
    public static final int PORT = 18080;
    /** System property that points a run at another data folder. */
    public static final String DATA_PROPERTY = "jambite.server.data";

    /** One request as the handlers see it. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> pathParams = new HashMap<>();
        /** Every value of each query or form parameter, in order (a Retrofit list repeats its name). */
        public final Map<String, List<String>> allParams = new HashMap<>();
        public ServerStore.Account user;
        public byte[] body;

        public String param(String name) {
            String v = pathParams.get(name);
            return v != null ? v : params.get(name);
        }

        public long longParam(String name) {
            return Long.parseLong(param(name));
        }

        public List<String> lists(String name) {
            return allParams.getOrDefault(name, new ArrayList<>());
        }
    }

    /** A handler answers with an object that is sent as JSON, or throws Failure. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** An HTTP error with the JSON body the app reads as MessageRS. */
    public static class Failure extends Exception {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Entry {
        final String method;
        final String[] segments;
        final boolean open;
        final Route route;
        /** A form or query field the request must carry for this entry to take it (null: any request). */
        String field;

        Entry(String method, String pattern, boolean open, Route route) {
            this.method = method;
            this.segments = pattern.split("/");
            this.open = open;
            this.route = route;
        }
    }

    public final ServerStore store;
    private final Gson gson = new Gson();
    private final List<Entry> routes = new ArrayList<>();
    private HttpServer http;

    public JambiteServer(File dataDir) throws IOException {
        store = new ServerStore(dataDir);
        Endpoints.register(this);
    }

    /** The data folder a run brings through -Djambite.server.data, else stubs/server/data. */
    public static File defaultDataDir() {
        return new File(System.getProperty(DATA_PROPERTY, "stubs/server/data"));
    }

    /** A route that needs HTTP Basic phone:password. */
    public void on(String method, String pattern, Route route) {
        routes.add(new Entry(method, pattern, false, route));
    }

    /** A route that the app calls without an Authorization header. */
    public void open(String method, String pattern, Route route) {
        routes.add(new Entry(method, pattern, true, route));
    }

    /**
     * A route for the requests to a path that carry the field (for a path the app posts in several forms, each
     * served by its own area); it is tried before the routes without a field.
     */
    public void onWith(String field, String method, String pattern, Route route) {
        Entry entry = new Entry(method, pattern, false, route);
        entry.field = field;
        routes.add(0, entry);
    }

    public JambiteServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = dispatch(ex);
        } catch (Failure f) {
            status = f.status;
            reply = ServerStore.message(false, f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = ServerStore.message(false, String.valueOf(e));
        }
        byte[] out;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        call.path = ex.getRequestURI().getPath();
        parse(ex.getRequestURI().getRawQuery(), call.params, call.allParams);
        call.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(call.body, StandardCharsets.UTF_8), call.params, call.allParams);
        }
        String[] segments = call.path.split("/");
        for (Entry entry : routes) {
            if (!entry.method.equals(call.method) || !matches(entry.segments, segments, call.pathParams)
                    || entry.field != null && call.param(entry.field) == null) {
                continue;
            }
            if (!entry.open) {
                call.user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            }
            synchronized (store) {
                return entry.route.handle(call);
            }
        }
        System.err.println("server replacement: no endpoint for " + call.method + " " + call.path);
        throw new Failure(404, "No such endpoint: " + call.method + " " + call.path);
    }

    private ServerStore.Account authenticate(String header) throws Failure {
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                ServerStore.Account account = store.login(pair.substring(0, colon), pair.substring(colon + 1));
                if (account != null) {
                    return account;
                }
            }
        }
        throw new Failure(401, "Please log in again");
    }

    private static boolean matches(String[] pattern, String[] segments, Map<String, String> pathParams) {
        if (pattern.length != segments.length) {
            return false;
        }
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) {
                found.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
            } else if (!pattern[i].equals(segments[i])) {
                return false;
            }
        }
        pathParams.putAll(found);
        return true;
    }

    private static void parse(String raw, Map<String, String> into, Map<String, List<String>> all) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            all.computeIfAbsent(key, k -> new ArrayList<>()).add(into.get(key));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server on its own: java ... com.gardemex.jambite.server.JambiteServer */
    public static void main(String[] args) throws IOException {
        new JambiteServer(defaultDataDir()).start(PORT);
        System.out.println("Jambite server replacement on http://127.0.0.1:" + PORT + "/");
    }
}
