package kd.ebg.egf.common.framework.communication;

import java.util.Map;

/**
 * Stand-in for the gateway framework's HTTPS connection: {@link HttpConnection} over TLS with the
 * POST method. The far side's certificate is not checked (every far side of the stand-in set-up is
 * a localhost server with a self-made certificate).
 */
public class HttpsConnection extends HttpConnection {

    public HttpsConnection(String ip, int port, String uri, Map<String, String> httpHeaders, int timeout) {
        super(ip, port, uri, httpHeaders, timeout, "POST");
    }

    @Override
    protected String scheme() {
        return "https";
    }
}
