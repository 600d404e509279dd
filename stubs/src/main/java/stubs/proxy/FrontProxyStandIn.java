/*
 * Stand-in for the front-machine proxy program (the bank-side helper that lists and hands out receipt
 * files and relays receipt downloads). Serves the folder <data>/proxy/ over HTTP on 127.0.0.1:
 *  - 17001 (front_proxy_port): JSON commands {"type":"list"|"listByPath"|"download", ...} and the
 *    <simulator> XML file upload/download;
 *  - 17002 (receipt_proxy_file_port): the relayed receipt download (EBGReceiptRequest JSON, remoteURL).
 * Both ports take any URI path and tell the request kind from the body, so either may be configured.
 */
package stubs.proxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

public class FrontProxyStandIn implements StandIn {

    public static final int COMMAND_PORT = 17001;
    public static final int FILE_PORT = 17002;
    /** Code of every failed JSON answer; the project's code treats "001" as failure. */
    static final String FAIL = "001";
    static final String OK = "000";
    /** Text put into the answer to an unknown command type (the project's UN_KNOW_REQUEST_TYPE). */
    public static final String UNKNOWN_TYPE = "未知的请求类型";

    private Path root;

    @Override
    public void start(File dataDir) throws Exception {
        root = new File(dataDir, "proxy").getCanonicalFile().toPath();
        Files.createDirectories(root);
        for (int port : new int[] {COMMAND_PORT, FILE_PORT}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Charset charset = charsetOf(ex.getRequestHeaders().getFirst("Content-Type"), StandardCharsets.UTF_8);
            String text = new String(body, charset).trim();
            if (text.startsWith("<")) {
                simulator(ex, body, charset);
            } else if (text.startsWith("{")) {
                JSONObject request = JSON.parseObject(text);
                JSONObject answer;
                if (request.containsKey("type")) {
                    answer = command(request);
                } else if (request.containsKey("remoteURL") || request.containsKey("httpMethod")) {
                    answer = relay(request);
                } else {
                    answer = fail(UNKNOWN_TYPE + ": null");
                }
                reply(ex, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, "application/json;charset=UTF-8",
                        fail("empty or unreadable request").toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, "application/json;charset=UTF-8",
                    fail(String.valueOf(e.getMessage())).toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- JSON commands (list, listByPath, download)

    JSONObject command(JSONObject request) throws IOException {
        String type = request.getString("type");
        String path = request.getString("path");
        Path dir = resolve(path);
        if ("list".equals(type)) {
            // {"type":"list","path","name","fileType"} -> {"files":[names of the files in path]}
            List<String> files = new ArrayList<>();
            if (dir != null && Files.isDirectory(dir)) {
                for (File f : listSorted(dir)) {
                    if (f.isFile() && matches(f.getName(), request.getString("name"), request.getString("fileType"))) {
                        files.add(f.getName());
                    }
                }
            }
            JSONObject answer = dir != null && Files.isDirectory(dir) ? ok("success") : fail("path not found: " + path);
            answer.put("files", files);
            return answer;
        }
        if ("listByPath".equals(type)) {
            // {"type":"listByPath","path","fileType":"path"|"file"|suffix} -> {code, message, path, data:[entries]}
            if (dir == null || !Files.isDirectory(dir)) {
                return fail("路径不存在: " + path);
            }
            String fileType = request.getString("fileType");
            JSONArray data = new JSONArray();
            for (File f : listSorted(dir)) {
                boolean wanted;
                if ("path".equalsIgnoreCase(fileType)) {
                    wanted = f.isDirectory();
                } else if ("file".equalsIgnoreCase(fileType)) {
                    wanted = f.isFile();
                } else {
                    // no type: everything; a suffix: the folders and the files with that suffix
                    wanted = f.isDirectory() || matches(f.getName(), null, fileType);
                }
                if (wanted) {
                    JSONObject entry = new JSONObject(true);
                    entry.put("name", f.getName());
                    entry.put("path", join(path, f.getName()));
                    entry.put("type", f.isDirectory() ? "path" : "file");
                    entry.put("size", f.isDirectory() ? 0 : f.length());
                    entry.put("lastModified", f.lastModified());
                    data.add(entry);
                }
            }
            JSONObject answer = ok("success");
            answer.put("path", path);
            answer.put("data", data);
            return answer;
        }
        if ("download".equals(type)) {
            // {"type":"download","path","fileName"} -> {code, message, fileName, size, data: base64}
            String name = request.getString("fileName");
            Path file = dir == null || isEmpty(name) ? null : resolve(join(path, name));
            if (file == null || !Files.isRegularFile(file)) {
                return fail("文件不存在: " + join(path, name));
            }
            byte[] bytes = Files.readAllBytes(file);
            JSONObject answer = ok("success");
            answer.put("fileName", name);
            answer.put("size", bytes.length);
            answer.put("data", Base64.getEncoder().encodeToString(bytes));
            return answer;
        }
        return fail(UNKNOWN_TYPE + ": " + type);
    }

    private static boolean matches(String fileName, String name, String fileType) {
        // a name is a part of the file name
        if (!isEmpty(name) && !fileName.contains(name)) {
            return false;
        }
        if (!isEmpty(fileType)) {
            String suffix = fileType.startsWith(".") ? fileType : "." + fileType;
            return fileName.toLowerCase().endsWith(suffix.toLowerCase());
        }
        return true;
    }

    // ---------------------------------------------------------------- relayed receipt download (EBGReceiptRequest)

    /**
     * Fetches remoteURL with the given method, headers and body, as the proxy on the bank side would, and
     * returns the bytes it got as {code, message, fileName, data: base64}.
     */
    JSONObject relay(JSONObject request) throws IOException {
        String remoteURL = request.getString("remoteURL");
        if (isEmpty(remoteURL)) {
            return fail("remoteURL is empty");
        }
        String encode = isEmpty(request.getString("remoteEncode")) ? "UTF-8" : request.getString("remoteEncode");
        String data = request.getString("data");
        byte[] out = isEmpty(data) ? new byte[0] : data.getBytes(encode);
        String proxyType = request.getString("proxyType");
        byte[] got;
        if ("tcp".equalsIgnoreCase(proxyType)) {
            URI uri = URI.create(remoteURL.contains("://") ? remoteURL : "tcp://" + remoteURL);
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                socket.setSoTimeout(60000);
                socket.getOutputStream().write(out);
                socket.shutdownOutput();
                got = readAll(socket.getInputStream());
            }
        } else {
            HttpURLConnection conn = (HttpURLConnection) new URL(remoteURL).openConnection();
            if (conn instanceof HttpsURLConnection) {
                // the servers relayed to are local stand-ins with self-made certificates
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustAll());
                ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            String method = isEmpty(request.getString("httpMethod")) ? (out.length > 0 ? "POST" : "GET")
                    : request.getString("httpMethod").toUpperCase();
            conn.setRequestMethod(method);
            String headers = request.getString("httpHeaders");
            if (!isEmpty(headers)) {
                for (Map.Entry<String, Object> h : JSON.parseObject(headers).entrySet()) {
                    conn.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                }
            }
            if (out.length > 0 && !"GET".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                InputStream err = conn.getErrorStream();
                return fail("remote answered HTTP " + status + ": "
                        + (err == null ? "" : new String(readAll(err), encode)));
            }
            got = readAll(conn.getInputStream());
        }
        if (got.length == 0) {
            return fail("remote answered nothing: " + remoteURL);
        }
        JSONObject answer = ok("success");
        answer.put("fileName", request.getString("fileName"));
        answer.put("data", Base64.getEncoder().encodeToString(got));
        return answer;
    }

    private static SSLSocketFactory trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- <simulator> XML upload / download

    private static final Pattern XML_ENCODING = Pattern.compile("encoding=[\"']([A-Za-z0-9_\\-]+)[\"']");

    private void simulator(HttpExchange ex, byte[] body, Charset fallback) throws IOException {
        String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
        Matcher m = XML_ENCODING.matcher(head);
        Charset charset = m.find() ? Charset.forName(m.group(1)) : fallback;
        Element rsp = new Element("simulator");
        Element rspHead = new Element("head");
        Element rspPara = new Element("rspPara");
        rsp.addContent(rspHead).addContent(new Element("body").addContent(rspPara));
        String code;
        String msg;
        String rspcode = "BIZ_SUCCESS";
        String rspMsg = "";
        String bizType = "";
        String sequence = "";
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setExpandEntities(false);
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = builder.build(new ByteArrayInputStream(body)).getRootElement();
            Element reqHead = root.getChild("head");
            Element reqPara = root.getChild("body") == null ? null : root.getChild("body").getChild("reqPara");
            if (!"simulator".equals(root.getName()) || reqHead == null || reqPara == null) {
                throw new IllegalArgumentException("expected <simulator><head/><body><reqPara/></body></simulator>");
            }
            bizType = reqHead.getChildTextTrim("bizType");
            sequence = reqHead.getChildTextTrim("sequence");
            String fileName = reqPara.getChildTextTrim("fileName");
            if (isEmpty(fileName)) {
                fileName = reqPara.getChildTextTrim("file");
            }
            Path file = isEmpty(fileName) ? null : resolve(fileName);
            rspPara.addContent(new Element("fileName").setText(fileName));
            if (file == null) {
                code = "FAIL";
                msg = "fileName is empty or outside the proxy folder";
            } else if (reqPara.getChild("fileContent") != null) {
                // upload: fileContent is Base64 of the file; text that is not Base64 is stored as it is
                String content = reqPara.getChildText("fileContent");
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(content.trim());
                } catch (IllegalArgumentException notBase64) {
                    bytes = content.getBytes(charset);
                }
                Files.createDirectories(file.getParent());
                Files.write(file, bytes);
                code = "BIZ_SUCCESS";
                msg = "uploaded " + bytes.length + " bytes";
            } else if (Files.isRegularFile(file)) {
                byte[] bytes = Files.readAllBytes(file);
                rspPara.addContent(new Element("fileContent").setText(Base64.getEncoder().encodeToString(bytes)));
                code = "BIZ_SUCCESS";
                msg = "success";
            } else {
                code = "FAIL";
                msg = "文件不存在: " + fileName;
            }
        } catch (Exception e) {
            rspcode = "BIZ_ERROR";
            rspMsg = String.valueOf(e.getMessage());
            code = "FAIL";
            msg = rspMsg;
        }
        rspHead.addContent(new Element("reqDate").setText(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
        rspHead.addContent(new Element("reqTime").setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss"))));
        rspHead.addContent(new Element("bizType").setText(bizType));
        rspHead.addContent(new Element("sequence").setText(sequence));
        rspHead.addContent(new Element("rspcode").setText(rspcode));
        rspHead.addContent(new Element("rspMsg").setText(rspMsg));
        rspPara.addContent(0, new Element("status").addContent(new Element("code").setText(code))
                .addContent(new Element("msg").setText(msg)));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XMLOutputter(Format.getRawFormat().setEncoding(charset.name())).output(new Document(rsp), xml);
        reply(ex, "text/xml;charset=" + charset.name(), xml.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    /** Maps a path of the proxy machine ("/a/b", "D:\\a\\b", "a/b") into the proxy folder; null if it leaves it. */
    Path resolve(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        if (p.matches("^[A-Za-z]:.*")) {
            p = p.substring(2);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path resolved = root.resolve(p).normalize();
        return resolved.startsWith(root) ? resolved : null;
    }

    private static String join(String path, String name) {
        if (isEmpty(path)) {
            return name;
        }
        return path.endsWith("/") || path.endsWith("\\") ? path + name : path + "/" + name;
    }

    private static List<File> listSorted(Path dir) {
        File[] files = dir.toFile().listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            Collections.addAll(list, files);
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private static JSONObject ok(String message) {
        JSONObject o = new JSONObject(true);
        o.put("code", OK);
        o.put("message", message);
        return o;
    }

    private static JSONObject fail(String message) {
        JSONObject o = new JSONObject(true);
        o.put("code", FAIL);
        o.put("message", message);
        return o;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Charset charsetOf(String contentType, Charset fallback) {
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=\"?([A-Za-z0-9_\\-]+)").matcher(contentType);
            if (m.find() && Charset.isSupported(m.group(1))) {
                return Charset.forName(m.group(1));
            }
        }
        return fallback;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
