package kd.ebg.egf.common.framework.communication;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.ebg.egf.common.framework.communication.util.IOUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's logging wrapper around a connection: logs the address, the
 * request text (in the context charset, shortened) when it is complete, and the size and duration
 * of the answer. The answer text itself is logged by the bank framework's receive step.
 */
public class LoggerConnection implements IConnection {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConnection.class);
    private static final int MAX_LOGGED_CHARS = 4000;

    private final IConnection connection;
    private ByteArrayOutputStream request;
    private boolean requestLogged;
    private long openedAt;

    public LoggerConnection(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public void openConnection() throws IOException {
        openedAt = System.currentTimeMillis();
        logger.info("connecting to {}", connection.getUrl());
        try {
            connection.openConnection();
        } catch (IOException e) {
            logger.error("connection to {} failed: {}", connection.getUrl(), e.getMessage());
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        request = new ByteArrayOutputStream();
        requestLogged = false;
        return new FilterOutputStream(connection.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                request.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                request.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                logRequest();
                super.close();
            }
        };
    }

    @Override
    public InputStream getInputStream() throws IOException {
        logRequest();
        final long[] count = new long[1];
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            logger.error("no answer from {}: {}", connection.getUrl(), e.getMessage());
            throw e;
        }
        return new FilterInputStream(in) {
            private boolean logged;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    count[0]++;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    count[0] += n;
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                if (!logged) {
                    logged = true;
                    logger.info("received {} bytes from {} in {} ms", count[0], connection.getUrl(),
                            System.currentTimeMillis() - openedAt);
                }
                super.close();
            }
        };
    }

    @Override
    public String getUrl() {
        return connection.getUrl();
    }

    private void logRequest() {
        if (requestLogged || request == null) {
            return;
        }
        requestLogged = true;
        String text;
        try {
            text = request.toString(IOUtils.getCharsetName());
        } catch (UnsupportedEncodingException e) {
            text = request.toString();
        }
        if (text.length() > MAX_LOGGED_CHARS) {
            text = text.substring(0, MAX_LOGGED_CHARS) + "...(" + request.size() + " bytes)";
        }
        logger.info("request to {}:\n{}", connection.getUrl(), text);
    }
}
