/*
 * Base and helpers shared by the bank stand-ins (Bank0NNStandIn): localhost HTTP and TCP servers, request and
 * reply plumbing, the bank's data folder (banks/NNN), XML. Stands in for nothing by itself.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

/**
 * Base of the bank stand-ins: {@link #start} sets {@link #dataDir} and the bank's data folder {@link #dir}
 * (banks/NNN) and calls {@link #serve()}, which opens the servers with {@link #http} and {@link #tcp};
 * {@link #stop()} closes them. The data files are read on every request.
 */
public abstract class StandInSupport implements StandIn {

    static final Charset GBK = Charset.forName("GBK");
    static final DateTimeFormatter BASIC = DateTimeFormatter.BASIC_ISO_DATE;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");
    private static final Pattern CONTENT_CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    private final String bankNo;
    private final List<Runnable> stoppers = new CopyOnWriteArrayList<>();
    File dataDir;
    File dir;

    StandInSupport(String bankNo) {
        this.bankNo = bankNo;
    }

    @Override
    public void start(File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.dir = new File(dataDir, "banks" + File.separator + bankNo);
        serve();
    }

    /** Opens the stand-in's servers. */
    abstract void serve() throws Exception;

    public void stop() {
        for (Runnable stopper : stoppers) {
            stopper.run();
        }
        stoppers.clear();
    }

    /** An HTTP server on the loopback port, started, on daemon threads; the caller adds its contexts. */
    HttpServer http(int port) throws IOException {
        return http(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    HttpServer http(HttpServer server) {
        server.setExecutor(Executors.newCachedThreadPool(this::daemon));
        server.start();
        stoppers.add(() -> server.stop(0));
        return server;
    }

    /** A connection handler; the connection is closed after it. */
    interface SocketHandler {
        void serve(Socket socket) throws Exception;
    }

    /** Serves each connection on the loopback TCP port on its own daemon thread, read timeout 60 s. */
    void tcp(int port, SocketHandler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newCachedThreadPool(this::daemon);
        stoppers.add(() -> {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            pool.shutdownNow();
        });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> {
                        try (Socket s = socket) {
                            s.setSoTimeout(60000);
                            handler.serve(s);
                        } catch (Exception e) {
                            // the client gave up; nothing to answer
                        }
                    });
                } catch (Exception e) {
                    // socket closed: stop accepting
                }
            }
        });
    }

    private Thread daemon(Runnable r) {
        Thread t = new Thread(r, "bank" + bankNo);
        t.setDaemon(true);
        return t;
    }

    /** An error the stand-in answers with the bank's code and text. */
    static class BankError extends Exception {
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ data folder

    Properties properties() throws IOException {
        Properties props = new Properties();
        File file = new File(dir, "bank.properties");
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }
        return props;
    }

    /** Non-empty lines of a data file that are not comments ("#"), trimmed; none when it is missing. */
    List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        File file = new File(dir, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (!l.isEmpty() && !l.startsWith("#")) {
                    result.add(l);
                }
            }
        }
        return result;
    }

    /** The "|" separated lines with at least {@code fields} fields, each field trimmed. */
    List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : lines(name)) {
            String[] parts = line.split("\\|", -1);
            if (parts.length >= fields) {
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                result.add(parts);
            }
        }
        return result;
    }

    /** The lines as maps keyed by the column names (shorter lines skipped). */
    List<Map<String, String>> table(String name, String... columns) throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (String[] parts : rows(name, columns.length)) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], parts[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** The trimmed fields of the account's line in accounts.txt (account number first); null for an unknown one. */
    String[] accountLine(String accNo) throws IOException {
        for (String[] parts : rows("accounts.txt", 1)) {
            if (parts[0].equals(accNo)) {
                return parts;
            }
        }
        return null;
    }

    /** The account's currencies (comma separated second field); null for an unknown account. */
    List<String> currencies(String accNo) throws IOException {
        String[] account = accountLine(accNo);
        if (account == null) {
            return null;
        }
        return Arrays.asList(account.length > 1 ? account[1].split("\\s*,\\s*") : new String[0]);
    }

    /** A file of files/ in the bank's data folder. */
    File file(String name) {
        return new File(new File(dir, "files"), name);
    }

    /** A folder ("/" separated path) below a root of the data folder (sftp, proxy). */
    File folder(String root, String path) {
        return new File(new File(dataDir, root), path.trim().replace('/', File.separatorChar));
    }

    /** Copies the file as fileName into the folder below the root, making the folders. */
    void publish(File source, String root, String folder, String fileName) throws IOException {
        File target = folder(root, folder);
        Files.createDirectories(target.toPath());
        Files.copy(source.toPath(), new File(target, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static String base64(File file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    // ------------------------------------------------------------------ HTTP and sockets

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return readAll(in);
        }
    }

    /** Sends the reply (Content-Type left out when null). */
    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        return form(raw, StandardCharsets.UTF_8);
    }

    /** name=value pairs of a query string or form body, URL-decoded in the charset. */
    static Map<String, String> form(String raw, Charset charset) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, charset.name()), URLDecoder.decode(value, charset.name()));
        }
        return result;
    }

    /** The charset of a Content-Type header, {@code dflt} when it names none or an unknown one. */
    static Charset contentTypeCharset(String contentType, Charset dflt) {
        Matcher m = CONTENT_CHARSET.matcher(contentType == null ? "" : contentType);
        return m.find() ? charset(m.group(1), dflt) : dflt;
    }

    /** The encoding named in the XML declaration, {@code dflt} when there is none or it is unknown. */
    static String xmlEncoding(byte[] xml, String dflt) {
        String head = new String(xml, 0, Math.min(xml.length, 200), StandardCharsets.ISO_8859_1);
        Matcher m = XML_ENCODING.matcher(head.trim());
        return m.find() && charset(m.group(1), null) != null ? m.group(1) : dflt;
    }

    private static Charset charset(String name, Charset dflt) {
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            return dflt;
        }
    }

    /** 8-digit count of the bytes that follow, then the bytes: reads one such message. */
    static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[8];
        data.readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.ISO_8859_1).trim())];
        data.readFully(body);
        return body;
    }

    static void writeFrame(OutputStream out, byte[] data) throws IOException {
        out.write(String.format("%08d", data.length).getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    /** A request on a signing socket: HTTP (headers, Content-Length body) or a raw message (headers null). */
    static final class SocketRequest {
        final String headers;
        final byte[] body;

        SocketRequest(String headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
            return null;
        }
    }

    /** Reads an HTTP request, or a raw message up to {@code </msg>} or the end of the stream. */
    static SocketRequest readHttpOrMsg(InputStream in) throws IOException {
        Buffer buffer = new Buffer();
        int b;
        while (buffer.size() < 5 && (b = in.read()) != -1) {
            buffer.write(b);
        }
        String start = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        boolean http = start.startsWith("POST ") || start.startsWith("GET ") || start.startsWith("PUT ");
        String end = http ? "\r\n\r\n" : "</msg>";
        while (!buffer.endsWith(end) && (b = in.read()) != -1) {
            buffer.write(b);
        }
        if (!http) {
            return new SocketRequest(null, buffer.toByteArray());
        }
        SocketRequest headers = new SocketRequest(new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1), null);
        byte[] body = new byte[parseInt(headers.header("Content-Length"), 0)];
        int off = 0;
        for (int n; off < body.length && (n = in.read(body, off, body.length - off)) >= 0; ) {
            off += n;
        }
        return new SocketRequest(headers.headers, Arrays.copyOf(body, off));
    }

    private static final class Buffer extends ByteArrayOutputStream {
        boolean endsWith(String end) {
            for (int i = 1; i <= end.length(); i++) {
                if (count < i || buf[count - i] != (byte) end.charAt(end.length() - i)) {
                    return false;
                }
            }
            return true;
        }
    }

    static void writeHttp(OutputStream out, String status, String contentType, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static byte[] hmacSha256(String key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    // ------------------------------------------------------------------ XML and text

    /** Parses XML bytes (encoding from the declaration). */
    static Element parse(byte[] xml) throws Exception {
        return new SAXBuilder().build(new ByteArrayInputStream(xml)).getRootElement();
    }

    /** Parses XML text (trimmed, without a byte order mark). */
    static Element parse(String xml) throws Exception {
        String text = xml.trim();
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    /** Parses XML bytes, else a BankError of the code and message. */
    static Element parse(byte[] xml, String code, String message) throws BankError {
        try {
            return parse(xml);
        } catch (Exception e) {
            throw new BankError(code, message);
        }
    }

    static Element parse(String xml, String code, String message) throws BankError {
        try {
            return parse(xml);
        } catch (Exception e) {
            throw new BankError(code, message);
        }
    }

    /** The document compact, with an XML declaration naming the encoding. */
    static String toXml(Element root, String encoding) {
        return toXml(root, Format.getCompactFormat(), encoding);
    }

    /** The document compact without any line break. */
    static String oneLine(Element root, String encoding) {
        return toXml(root, Format.getCompactFormat().setLineSeparator(LineSeparator.NONE), encoding);
    }

    static String toXml(Element root, Format format, String encoding) {
        return new XMLOutputter(format.setEncoding(encoding)).outputString(new Document(root));
    }

    static Element text(String name, String value) {
        return new Element(name).setText(value == null ? "" : value);
    }

    /** Adds a text child per name, value pair. */
    static void add(Element parent, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            parent.addContent(text(namesAndValues[i], namesAndValues[i + 1]));
        }
    }

    /** The trimmed text of the child, "" when there is none. */
    static String childText(Element parent, String name) {
        return nullToEmpty(parent.getChildTextTrim(name));
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** The date in the format, else a BankError of the code with the message followed by the value. */
    static LocalDate date(String value, DateTimeFormatter format, String code, String message) throws BankError {
        try {
            return LocalDate.parse(nullToEmpty(value).trim(), format);
        } catch (Exception e) {
            throw new BankError(code, message + value);
        }
    }

    static boolean within(LocalDate day, LocalDate start, LocalDate end) {
        return !day.isBefore(start) && !day.isAfter(end);
    }
}
