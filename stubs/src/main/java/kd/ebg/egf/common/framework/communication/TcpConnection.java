package kd.ebg.egf.common.framework.communication;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the gateway framework's TCP connection, over a plain {@link Socket} (or a TLS
 * socket for the "SSL" protocol). Closing the request stream only half-closes the socket, so the
 * far side sees the end of the request and the answer can still be read; closing the answer
 * stream closes the socket.
 */
public class TcpConnection extends AbstractConnection {

    private final boolean tls;
    private Socket socket;

    public TcpConnection(String ip, int port, int timeout) {
        this(ip, port, timeout, false);
    }

    TcpConnection(String ip, int port, int timeout, boolean tls) {
        super(ip, port, timeout);
        this.tls = tls;
    }

    @Override
    public String getUrl() {
        return (tls ? "ssl" : "tcp") + "://" + ip + ":" + port;
    }

    @Override
    public void openConnection() throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(ip, port), timeoutMillis);
        plain.setSoTimeout(timeoutMillis);
        if (tls) {
            SSLSocket secure = (SSLSocket) trustingSocketFactory().createSocket(plain, ip, port, true);
            secure.startHandshake();
            socket = secure;
        } else {
            socket = plain;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        checkOpen();
        final Socket s = socket;
        return new FilterOutputStream(s.getOutputStream()) {
            private boolean closed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                if (!closed && !s.isClosed()) {
                    out.flush();
                }
            }

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                if (!s.isClosed()) {
                    out.flush();
                }
                closed = true;
                // TLS sockets cannot half-close; the flushed request is complete anyway.
                if (!tls && !s.isClosed() && !s.isOutputShutdown()) {
                    s.shutdownOutput();
                }
            }
        };
    }

    @Override
    public InputStream getInputStream() throws IOException {
        checkOpen();
        final Socket s = socket;
        return new FilterInputStream(s.getInputStream()) {
            @Override
            public void close() throws IOException {
                s.close();
            }
        };
    }

    private void checkOpen() throws IOException {
        if (socket == null) {
            throw new IOException("connection to " + getUrl() + " is not open");
        }
    }
}
