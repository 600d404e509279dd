package kd.ebg.egf.common.framework.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the gateway framework's secured proxy connection, used when the request context
 * names a proxy type: the request goes to the same address as the direct connection it replaces,
 * but over TLS (HTTPS for the HTTP protocols, a TLS socket for TCP). The connection registers
 * itself in the request context when opened, so the receiving code can read the answer through
 * {@link #getResponse(InputStream)}.
 */
public class SSLConnection implements IConnection {

    private final IConnection direct;
    private final String protocol;
    private final String ip;
    private final int port;
    private final int timeout;
    private final Map<String, String> protocolKey;
    private final Map<String, String> httpHeaders;
    private final String charset;
    private final EBContext context;
    private IConnection secured;

    public SSLConnection(IConnection connection, String protocol, String ip, int port, int timeout,
                         Map<String, String> protocolKey, Map<String, String> httpHeaders, String charset,
                         EBContext context) {
        this.direct = connection;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.protocolKey = protocolKey == null ? new LinkedHashMap<String, String>() : protocolKey;
        this.httpHeaders = httpHeaders;
        this.charset = charset;
        this.context = context;
    }

    @Override
    public void openConnection() throws IOException {
        if ("TCP".equalsIgnoreCase(protocol) || "SSL".equalsIgnoreCase(protocol)) {
            secured = new TcpConnection(ip, port, timeout, true);
        } else {
            secured = new HttpsConnection(ip, port, protocolKey.get("uri"), httpHeaders, timeout);
        }
        secured.openConnection();
        if (context != null) {
            context.setConnection(this);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        checkOpen();
        return secured.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        checkOpen();
        return secured.getInputStream();
    }

    @Override
    public String getUrl() {
        return secured != null ? secured.getUrl() : "secured " + direct.getUrl();
    }

    /** Reads the whole answer from {@code inputStream} as text in this connection's charset. */
    public String getResponse(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        String name = charset == null || charset.isEmpty() || !Charset.isSupported(charset) ? "UTF-8" : charset;
        return new String(out.toByteArray(), name);
    }

    private void checkOpen() throws IOException {
        if (secured == null) {
            throw new IOException("connection to " + direct.getUrl() + " is not open");
        }
    }
}
