package kd.ebg.egf.common.framework.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kd.ebg.egf.common.framework.communication.util.IOUtils;

/**
 * Stand-in for the gateway framework's HTTP connection, over {@link HttpURLConnection}. The
 * request body written to {@link #getOutputStream()} is collected and sent, with its exact
 * length, when the answer is asked for. A reply status of 400 or more is an error.
 */
public class HttpConnection extends AbstractConnection {

    /** Pseudo header some callers use to choose the HTTP method; it is never sent. */
    static final String REQUEST_METHOD = "Request Method";

    protected final String uri;
    protected final Map<String, String> httpHeaders;
    protected final String method;

    private HttpURLConnection connection;
    private ByteArrayOutputStream body;
    private boolean sent;

    public HttpConnection(String ip, int port, String uri, Map<String, String> httpHeaders, int timeout, String method) {
        super(ip, port, timeout);
        this.uri = uri;
        this.httpHeaders = httpHeaders == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(httpHeaders);
        this.method = method == null || method.trim().isEmpty() ? "POST" : method.trim().toUpperCase(Locale.ROOT);
    }

    protected String scheme() {
        return "http";
    }

    /**
     * TLS set-up when the address is an https URL (an https uri, or {@link HttpsConnection}): the
     * far side's certificate is not checked, every far side of the stand-in set-up being a localhost
     * server with a self-made certificate.
     */
    protected void prepare(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(trustingSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
    }

    @Override
    public String getUrl() {
        if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
            return uri;
        }
        String path = uri == null || uri.isEmpty() ? "/" : (uri.startsWith("/") ? uri : "/" + uri);
        return scheme() + "://" + ip + ":" + port + path;
    }

    @Override
    public void openConnection() throws IOException {
        connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        prepare(connection);
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
            String key = header.getKey();
            // Content-Length is computed from the body; the method pseudo header is not an HTTP header.
            if (key == null || REQUEST_METHOD.equalsIgnoreCase(key) || "Content-Length".equalsIgnoreCase(key)) {
                continue;
            }
            connection.setRequestProperty(key, header.getValue());
        }
        body = new ByteArrayOutputStream();
        sent = false;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        checkOpen();
        return body;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        checkOpen();
        if (!sent) {
            sendBody();
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            String detail = "";
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream in = error) {
                    detail = new String(readAll(in), charset());
                }
            }
            throw new IOException("HTTP " + status + " from " + getUrl() + (detail.isEmpty() ? "" : ": " + detail));
        }
        return connection.getInputStream();
    }

    private void sendBody() throws IOException {
        sent = true;
        byte[] data = body.toByteArray();
        boolean hasBody = !"GET".equals(method) && !"HEAD".equals(method) && !"DELETE".equals(method)
                && !"OPTIONS".equals(method) && !"TRACE".equals(method);
        if (!hasBody) {
            connection.connect();
            return;
        }
        if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", "text/plain;charset=" + charset().name());
        }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
            out.flush();
        }
    }

    private Charset charset() {
        return Charset.forName(IOUtils.getCharsetName());
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("connection to " + getUrl() + " is not open");
        }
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
}
