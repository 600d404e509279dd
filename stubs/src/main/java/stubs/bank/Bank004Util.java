/*
 * Helpers shared by the stand-ins of bank modules 004_dc (Bank004StandIn) and 018_dc (Bank018StandIn):
 * data-folder reading, XML, URL and HTTP plumbing. Stands in for nothing by itself.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Small helpers of the 004/018 bank stand-ins.
 */
final class Bank004Util {

    private Bank004Util() {
    }

    /** An error the stand-in answers with the bank's code and text. */
    static class BankError extends Exception {
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** HTTP server on the loopback address with a daemon thread pool. */
    static HttpServer httpServer(int port, String threadName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Parses XML text (no DTDs, no external entities). */
    static Element parse(String xml) throws Exception {
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String text = xml.trim();
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return builder.build(new StringReader(text)).getRootElement();
    }

    /** The document on one line with an XML declaration naming the encoding. */
    static String toXml(Element root, String encoding) {
        Format format = Format.getCompactFormat();
        format.setEncoding(encoding);
        return new XMLOutputter(format).outputString(new Document(root));
    }

    static Element text(String name, String value) {
        return new Element(name).setText(value == null ? "" : value);
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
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

    /** Non-empty lines of a data file that are not comments ("#"), trimmed; none when it is missing. */
    static List<String> lines(File dir, String name) throws IOException {
        List<String> result = new ArrayList<>();
        File file = new File(dir, name);
        if (!file.isFile()) {
            return result;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                result.add(l);
            }
        }
        return result;
    }

    /** Lines of a "|" separated data file as maps keyed by the given column names (short lines skipped). */
    static List<Map<String, String>> table(File dir, String name, String[] columns) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines(dir, name)) {
            String[] parts = line.split("\\|", -1);
            if (parts.length < columns.length) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], parts[i].trim());
            }
            rows.add(row);
        }
        return rows;
    }

    static Properties properties(File dir, String name) throws IOException {
        Properties props = new Properties();
        File file = new File(dir, name);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return props;
    }

    static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(nullToEmpty(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
