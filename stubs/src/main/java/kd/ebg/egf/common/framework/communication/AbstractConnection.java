package kd.ebg.egf.common.framework.communication;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Part of the stand-in for the gateway framework's connections: what the java.net based
 * connections share (address, timeout, TLS set-up).
 */
abstract class AbstractConnection implements IConnection {

    /** Default timeout in minutes, as the bank login's "timeout" setting defaults to 3. */
    static final int DEFAULT_TIMEOUT_MINUTES = 3;

    protected final String ip;
    protected final int port;
    /** Connect and read timeout in milliseconds. */
    protected final int timeoutMillis;

    AbstractConnection(String ip, int port, int timeout) {
        this.ip = ip;
        this.port = port;
        this.timeoutMillis = toMillis(timeout);
    }

    /**
     * The bank login's "timeout" setting is in minutes (for example 3), while the running
     * parameter "timeout" that callers set for quick probes is in milliseconds (for example 5000):
     * values below 1000 are taken as minutes, others as milliseconds. 0 or less means the default.
     */
    static int toMillis(int timeout) {
        if (timeout <= 0) {
            return DEFAULT_TIMEOUT_MINUTES * 60 * 1000;
        }
        if (timeout < 1000) {
            return timeout * 60 * 1000;
        }
        return timeout;
    }

    /**
     * TLS socket factory that accepts the far side's certificate without checking it: every address
     * of the stand-in set-up is a localhost server with a self-made certificate.
     */
    static SSLSocketFactory trustingSocketFactory() {
        try {
            TrustManager[] trustAll = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("TLS is not available: " + e.getMessage(), e);
        }
    }
}
