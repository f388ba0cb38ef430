/*
 * Stand-in for the game's servers (api.app.example, content.app.example, front.app.example),
 * which are not rebuilt here. It listens with HTTPS on 127.0.0.1:443; the JVM reaches it through
 * the hosts file and trust store beside this file (surefire's argLine). It answers the app's own
 * calls from their requests: users it created, the story resources it builds from stories/ (one
 * zip of Base64 sound files per story version), and receipts it has seen. A test may switch it to
 * maintenance or force update, make one API path fail, slow or compressed, or damage, withhold
 * or cut short one zip.
 */
package com.zalrinia.meikoidate.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    /** One downloadable story version: its zip, name and MD5. */
    public static class Resource {
        public final int storyId;
        public final int version;
        public final String fileName;
        public final byte[] zip;
        public final String md5;

        Resource(int storyId, int version, byte[] zip) throws Exception {
            this.storyId = storyId;
            this.version = version;
            this.fileName = "story_" + storyId + "_" + version + ".zip";
            this.zip = zip;
            this.md5 = hex(MessageDigest.getInstance("MD5").digest(zip));
        }
    }

    private static GameServer running;

    private final Map<Integer, Map<Integer, Resource>> stories = new TreeMap<>();
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Set<String> receipts = new HashSet<>();
    private final Set<String> damaged = new HashSet<>();
    private final Set<String> withheld = new HashSet<>();
    private final Set<String> cut = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private final Map<String, String> outages = new ConcurrentHashMap<>();
    private volatile String[] maintenance;
    private volatile boolean forceUpdate;

    /** Starts the stand-in once per JVM and returns it; later calls give the running one. */
    public static synchronized GameServer start() throws Exception {
        if (running == null) {
            running = new GameServer(new File(System.getProperty("standin.dir", "stubs/server")));
        }
        running.reset();
        return running;
    }

    private GameServer(File dir) throws Exception {
        File[] storyDirs = new File(dir, "stories").listFiles();
        for (File storyDir : storyDirs) {
            int storyId = Integer.parseInt(storyDir.getName());
            Map<Integer, Resource> versions = new TreeMap<>();
            for (File versionDir : storyDir.listFiles()) {
                int version = Integer.parseInt(versionDir.getName());
                versions.put(version, new Resource(storyId, version, zip(versionDir)));
            }
            stories.put(storyId, versions);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        // Robolectric puts Conscrypt first, after which the JDK's own TLS can't start in this JVM
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Back to a plain running server: no maintenance, no update, no users, receipts or faults. */
    public synchronized void reset() {
        maintenance = null;
        forceUpdate = false;
        outages.clear();
        calls.clear();
        users.clear();
        receipts.clear();
        damaged.clear();
        withheld.clear();
        cut.clear();
    }

    /** Maintenance from started to ended (yyyy-MM-dd'T'HH:mm:ss); null ends it. */
    public void setMaintenance(String started, String ended) {
        maintenance = started == null ? null : new String[]{started, ended};
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * While set, calls to this API path fail: "drop" closes the connection unanswered, "html"
     * answers a 502 page that is not JSON, "cut" drops the connection halfway through the answer.
     * "slow" answers after 3 s, and "gzip" compresses the answer when the request accepts gzip.
     * null ends it.
     */
    public void setOutage(String path, String outage) {
        if (outage == null) {
            outages.remove(path);
        } else {
            outages.put(path, outage);
        }
    }

    /** How many times the app has called this API path. */
    public int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    /** Makes a user as POST /user/create does: its auth key and transfer password. */
    public String[] createUser(String terminalId) {
        String password = String.format("%08d", random.nextInt(100000000));
        String authKey = newKey();
        users.put(authKey, new String[]{password, terminalId});
        return new String[]{authKey, password};
    }

    /** Serves this zip with one byte changed, so its MD5 no longer matches. */
    public synchronized void damage(String fileName) {
        damaged.add(fileName);
    }

    /** Answers 404 for this zip. */
    public synchronized void withhold(String fileName) {
        withheld.add(fileName);
    }

    /** Drops the connection halfway through this zip. */
    public synchronized void cut(String fileName) {
        cut.add(fileName);
    }

    public Map<Integer, Resource> story(int storyId) {
        return stories.get(storyId);
    }

    /** Whether this auth key belongs to a user. */
    public boolean knows(String authKey) {
        return users.containsKey(authKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/zip/")) {
                serveZip(exchange, path.substring("/zip/".length()));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>"
                        + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                calls.merge(path, 1, Integer::sum);
                String outage = outages.get(path);
                if ("drop".equals(outage)) {
                    exchange.close();
                } else if ("html".equals(outage)) {
                    send(exchange, 502, "text/html", "<html><body>Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject answer = new JSONObject();
                    int status = api(path, request, answer);
                    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                    if ("slow".equals(outage)) {
                        Thread.sleep(3000);
                    } else if ("cut".equals(outage)) {
                        cutShort(exchange, "application/json", body);
                    } else if ("gzip".equals(outage) && accepted != null && accepted.contains("gzip")) {
                        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                            gzip.write(body);
                        }
                        body = zipped.toByteArray();
                        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    }
                    send(exchange, status, "application/json", body);
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"error_no\":400}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized int api(String path, JSONObject request, JSONObject answer) throws JSONException {
        switch (path) {
            case "/apple/version":
                String[] period = maintenance;
                if (period != null) {
                    answer.put("maintenance", new JSONObject().put("title", "メンテナンス").put("descript", "メンテナンス中です。")
                            .put("started", period[0]).put("ended", period[1]));
                    return 503;
                }
                answer.put("force_application_update", forceUpdate);
                return 200;
            case "/user/create":
                String[] created = createUser(request.optString("terminal_id"));
                answer.put("auth_key", created[0]).put("password", created[1]);
                return 200;
            case "/user/change-terminal":
                String[] user = users.get(request.optString("auth_key"));
                if (user == null) {
                    answer.put("message", "ユーザーが見つかりません。");
                } else if (!user[0].equals(request.optString("password"))) {
                    answer.put("errors", new JSONObject().put("password", new JSONObject().put("message", "パスワードが違います。")));
                } else {
                    users.remove(request.optString("auth_key"));
                    String newKey = newKey();
                    users.put(newKey, new String[]{user[0], request.optString("terminal_id")});
                    answer.put("auth_key", newKey);
                }
                return 200;
            case "/resource/":
                JSONArray missing = new JSONArray();
                Map<Integer, Resource> versions = stories.get(Integer.parseInt(request.getString("story_id")));
                int have = Integer.parseInt(request.optString("version", "0"));
                if (versions != null) {
                    for (Resource resource : versions.values()) {
                        if (resource.version > have) {
                            missing.put(new JSONObject().put("story_id", resource.storyId).put("version", String.valueOf(resource.version))
                                    .put("file_name", resource.fileName).put("size", resource.zip.length / (1024.0 * 1024.0)));
                        }
                    }
                }
                answer.put("resources", missing);
                return 200;
            case "/resource/check":
                Map<Integer, Resource> story = stories.get(Integer.parseInt(request.getString("story_id")));
                Resource resource = story == null ? null : story.get(Integer.parseInt(request.getString("version")));
                answer.put("check", resource != null && resource.md5.equals(request.optString("md5")));
                return 200;
            case "/shop/receipt-check":
                String order;
                try {
                    order = new JSONObject(new String(Base64.getDecoder().decode(request.getString("receipt")), StandardCharsets.UTF_8))
                            .getString("orderId");
                } catch (IllegalArgumentException | JSONException e) {
                    answer.put("success", false).put("reason_type", 301);
                    return 200;
                }
                if (!receipts.add(order)) {
                    answer.put("success", false).put("reason_type", 302);
                    return 200;
                }
                answer.put("success", true);
                return 200;
            default:
                answer.put("error_no", 404);
                return 404;
        }
    }

    private synchronized void serveZip(HttpExchange exchange, String fileName) throws IOException {
        for (Map<Integer, Resource> versions : stories.values()) {
            for (Resource resource : versions.values()) {
                if (resource.fileName.equals(fileName) && !withheld.contains(fileName)) {
                    byte[] body = resource.zip;
                    if (damaged.contains(fileName)) {
                        body = Arrays.copyOf(body, body.length);
                        body[body.length / 2] ^= 1;
                    }
                    if (cut.contains(fileName)) {
                        cutShort(exchange, "application/zip", body);
                    }
                    send(exchange, 200, "application/zip", body);
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the first half of the body, then drops the connection before the rest. */
    private static void cutShort(HttpExchange exchange, String type, byte[] body) throws IOException {
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> cut");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, body.length / 2);
        out.flush();
        throw new IOException("cut short");
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    /** The version folder's sound files, each stored as Base64 text under its own .ogg name. */
    private static byte[] zip(File versionDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = versionDir.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Base64.getMimeEncoder().encode(Files.readAllBytes(file.toPath())));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
