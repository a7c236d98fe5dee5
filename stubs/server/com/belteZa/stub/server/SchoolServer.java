package com.belteZa.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Stand-in for the school server (the real one also commands the watches, so it is not rebuilt here).
 * One in-memory {@link Store} seeded from stubs/server/seed.json, served on 127.0.0.1: port 80 (http), 443 (https,
 * the keystore that the build makes with keytool, found through javax.net.ssl.trustStore) and 12346 (https, the
 * password-reset XML service). The hosts file stubs/server/hosts maps every host name the app uses to this machine.
 * Requests are routed by path and by the service name in "s"; replies are {"result":{"errorcode":0}} plus the fields
 * the app reads, or a non-zero errorcode with errormsg. Started once per JVM by {@link #ensureStarted()}.
 */
public final class SchoolServer {
    /** A request: its path, its form or multipart fields, and its uploaded files. */
    public static final class Req {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        Req(String path) { this.path = path; }
        public String get(String name) {
            String v = params.get(name);
            if (v == null) throw new ServiceError(2003, "缺少参数：" + name);
            return v;
        }
        public String opt(String name, String def) { return params.getOrDefault(name, def); }
    }

    /** A refused request: the reply carries this code and message. */
    public static final class ServiceError extends RuntimeException {
        final int code;
        public ServiceError(int code, String msg) { super(msg); this.code = code; }
    }

    /** One service ("s" value) of one path. */
    public interface Service { Object call(Req r) throws Exception; }

    private static SchoolServer instance;
    private final Store store;
    private final Map<String, Service> parent = new HashMap<>();
    private final Map<String, Service> teacher = new HashMap<>();

    private SchoolServer(Store store) {
        this.store = store;
        ParentServices.register(store, parent);
        TeacherServices.register(store, teacher);
        HomeServices.register(store, parent);
        MessageServices.register(store, parent, teacher);
        AdminMessageServices.register(store, teacher);
        PositionServices.register(store, parent);
        WatchServices.register(store, parent);
        ManageServices.register(store, teacher);
    }

    /** Starts the stand-in once per JVM; later calls return the running one. */
    public static synchronized SchoolServer ensureStarted() {
        if (instance == null) {
            try {
                SchoolServer s = new SchoolServer(Store.load());
                s.listen();
                instance = s;
            } catch (Exception e) {
                throw new IllegalStateException("school server stand-in did not start", e);
            }
        }
        return instance;
    }

    /** The server's state, for tests that check what a job left on the server. */
    public Store store() { return store; }

    private void listen() throws Exception {
        // The address that the hosts file names (another loopback address lets two test runs share a machine).
        String bind = System.getProperty("school.bind", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsConfigurator tls = new HttpsConfigurator(sslContext());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, 443), 50);
        https.setHttpsConfigurator(tls);
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpsServer reset = HttpsServer.create(new InetSocketAddress(bind, 12346), 50);
        reset.setHttpsConfigurator(tls);
        reset.createContext("/", this::handle);
        reset.setExecutor(Executors.newCachedThreadPool());
        reset.start();
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/tls/server.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int status = 200;
        try {
            Req r = parse(ex);
            Object reply;
            synchronized (store) {
                reply = route(r);
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = r.path.endsWith(".jsp") ? "text/html;charset=UTF-8" : "application/octet-stream";
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = "text/xml;charset=UTF-8";
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ServiceError e) {
            out = error(e.code, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (NotFound e) {
            status = 404;
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Thrown for a path or service the stand-in does not serve: the reply is 404. */
    static final class NotFound extends RuntimeException { NotFound(String m) { super(m); } }

    private Object route(Req r) throws Exception {
        Map<String, Service> services;
        if (r.path.startsWith("/app/parent/parent.app")) {
            services = parent;
        } else if (r.path.startsWith("/app/teacher/teacher.app")) {
            services = teacher;
        } else {
            Service page = parent.get(r.path);
            if (page == null) throw new NotFound("no page " + r.path);
            return page.call(r);
        }
        String s = r.params.get("s");
        Service service = s == null ? null : services.get(s);
        if (service == null) throw new ServiceError(100012, "非法访问");
        Object reply = service.call(r);
        if (reply instanceof JSONObject && !((JSONObject) reply).has("result")) {
            ((JSONObject) reply).put("result", new JSONObject().put("errorcode", 0));
        }
        return reply;
    }

    static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("result", new JSONObject().put("errorcode", code).put("errormsg", msg));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, r.params);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.files.put(name.group(1), bytes);
                r.fileNames.put(name.group(1), file.group(1));
            } else {
                r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
