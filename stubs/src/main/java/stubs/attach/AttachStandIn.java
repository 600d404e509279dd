/*
 * Stand-in for the hosting platform's open attachment API as the receipt and reconciliation upload tasks call
 * it over HTTP (isUseOpenApi not "true"): app token, access token, multipart attachment upload. HTTP on
 * 127.0.0.1:17080 (system property ebg.attachPort moves it, e.g. to leave 17080 down), any URI path (the configured paths only have to lead here); the kind of request is told
 * from its body:
 *  - JSON {appId, appSecuret, accountId}     -> {"status":true,"data":{"app_token":..}}   (apps in <data>/attach/apps.properties)
 *  - JSON {user, apptoken, accountId}         -> {"status":true,"data":{"access_token":..}}
 *  - multipart POST ?access_token&appId&fId, parts "file" and "url" -> {"status":"success","url":"<fId>/<url>"},
 *    the file stored as <data>/attach/<fId>/<url>
 */
package stubs.attach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StandIn;

public class AttachStandIn implements StandIn {

    public static final int PORT = 17080;
    private static final long TOKEN_MILLIS = 2 * 60 * 60 * 1000L;

    private final int port;
    private HttpServer server;
    private Path root;
    /** issued tokens: token -> {appId, accountId, user, expires} */
    private final Map<String, Map<String, Object>> appTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<>();

    /** On the port from system property ebg.attachPort, default {@link #PORT}. */
    public AttachStandIn() {
        this(Integer.getInteger("ebg.attachPort", PORT));
    }

    /** On the given port; 0 takes a free one ({@link #getPort()} after start). */
    public AttachStandIn(int port) {
        this.port = port;
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public void start(File dataDir) throws Exception {
        root = new File(dataDir, "attach").getCanonicalFile().toPath();
        Files.createDirectories(root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject answer;
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                answer = upload(query(ex.getRequestURI().getRawQuery()), contentType, body);
            } else {
                JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                if (request != null && request.containsKey("apptoken")) {
                    answer = accessToken(request);
                } else if (request != null && (request.containsKey("appId") || request.containsKey("appSecuret"))) {
                    answer = appToken(request);
                } else {
                    answer = tokenFail("unknown request");
                }
            }
            reply(ex, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 500, "application/json;charset=UTF-8",
                    tokenFail(String.valueOf(e.getMessage())).toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject appToken(JSONObject request) throws IOException {
        String appId = request.getString("appId");
        Properties apps = new Properties();
        try (InputStream in = new FileInputStream(root.resolve("apps.properties").toFile())) {
            apps.load(in);
        }
        String secret = appId == null ? null : apps.getProperty(appId);
        if (secret == null || !secret.equals(request.getString("appSecuret"))) {
            return tokenFail("appId or appSecuret is wrong: " + appId);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("appId", appId);
        info.put("accountId", request.getString("accountId"));
        info.put("expires", System.currentTimeMillis() + TOKEN_MILLIS);
        String token = UUID.randomUUID().toString().replace("-", "");
        appTokens.put(token, info);
        return tokenOk("app_token", token);
    }

    private JSONObject accessToken(JSONObject request) {
        Map<String, Object> app = valid(appTokens, request.getString("apptoken"));
        if (app == null) {
            return tokenFail("apptoken is unknown or expired");
        }
        String user = request.getString("user");
        if (user == null || user.trim().isEmpty()) {
            return tokenFail("user is empty");
        }
        Object account = app.get("accountId");
        if (account != null && !account.equals(request.getString("accountId"))) {
            return tokenFail("accountId " + request.getString("accountId") + " does not match the app token's " + account);
        }
        Map<String, Object> info = new HashMap<>(app);
        info.put("user", user);
        info.put("expires", System.currentTimeMillis() + TOKEN_MILLIS);
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, info);
        return tokenOk("access_token", token);
    }

    private JSONObject upload(Map<String, String> query, String contentType, byte[] body) throws IOException {
        Map<String, Object> access = valid(accessTokens, query.get("access_token"));
        if (access == null) {
            return uploadFail("access_token is unknown or expired");
        }
        if (!access.get("appId").equals(query.get("appId"))) {
            return uploadFail("appId " + query.get("appId") + " does not match the access token");
        }
        String fId = query.get("fId");
        if (fId == null || fId.isEmpty()) {
            return uploadFail("fId is empty");
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            return uploadFail("no multipart boundary");
        }
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        parseMultipart(body, m.group(1), parts, fileNames);
        byte[] file = parts.get("file");
        if (file == null) {
            return uploadFail("part \"file\" is missing");
        }
        String url = parts.containsKey("url") ? new String(parts.get("url"), StandardCharsets.UTF_8).trim() : "";
        if (url.isEmpty()) {
            url = fileNames.get("file");
        }
        String relative = fId + "/" + url.replace('\\', '/').replaceAll("^/+", "");
        Path target = root.resolve(relative).normalize();
        if (!target.startsWith(root.resolve(fId))) {
            return uploadFail("url leaves the attachment folder: " + url);
        }
        Files.createDirectories(target.getParent());
        Files.write(target, file);
        JSONObject answer = new JSONObject(true);
        answer.put("status", "success");
        answer.put("url", relative);
        answer.put("size", file.length);
        return answer;
    }

    /** Splits a multipart/form-data body into its parts by name (file names kept apart). */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headers = indexOf(body, headerEnd, start);
            if (next < 0 || headers < 0 || headers > next) {
                break;
            }
            String head = new String(body, start, headers - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                byte[] content = new byte[Math.max(0, next - 2 - (headers + 4))];
                System.arraycopy(body, headers + 4, content, 0, content.length);
                parts.put(name.group(1), content);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Object> valid(Map<String, Map<String, Object>> tokens, String token) {
        Map<String, Object> info = token == null ? null : tokens.get(token);
        if (info == null || (Long) info.get("expires") < System.currentTimeMillis()) {
            return null;
        }
        return info;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JSONObject tokenOk(String key, String token) {
        JSONObject data = new JSONObject(true);
        data.put(key, token);
        data.put("expire_time", System.currentTimeMillis() + TOKEN_MILLIS);
        JSONObject answer = new JSONObject(true);
        answer.put("status", true);
        answer.put("errorCode", "0");
        answer.put("message", "");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject tokenFail(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", false);
        answer.put("errorCode", "401");
        answer.put("message", message);
        answer.put("data", null);
        return answer;
    }

    private static JSONObject uploadFail(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "failed");
        answer.put("message", message);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
