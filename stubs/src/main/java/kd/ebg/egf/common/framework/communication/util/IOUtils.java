package kd.ebg.egf.common.framework.communication.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.IParameter;

/**
 * Stand-in for the gateway framework's stream helpers of the communication layer. Text is encoded
 * and decoded in the charset of the current request: the context's charset, else the bank login's
 * "charset" parameter, else UTF-8.
 */
public final class IOUtils {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private IOUtils() {
    }

    /** Charset of the current request (see the class comment). */
    public static String getCharsetName() {
        EBContext context = EBContext.getContext();
        String name = null;
        if (context != null) {
            name = context.getCharsetName();
            if (isBlank(name)) {
                IParameter parameter = context.getParameter();
                if (parameter != null) {
                    name = parameter.getBankParameter("charset");
                }
            }
        }
        if (isBlank(name)) {
            return DEFAULT_CHARSET;
        }
        name = name.trim();
        try {
            return Charset.isSupported(name) ? name : DEFAULT_CHARSET;
        } catch (IllegalArgumentException e) {
            return DEFAULT_CHARSET;
        }
    }

    /** Reads the stream to its end and decodes it in the request charset. */
    public static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), getCharsetName());
    }

    /** Writes the whole text in the given charset (the request charset when empty) and flushes. */
    public static void sendFully(OutputStream out, String data, String charsetName) throws IOException {
        String name = isBlank(charsetName) ? getCharsetName() : charsetName.trim();
        out.write(data.getBytes(name));
        out.flush();
    }

    public static void closeInputStreamQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // closing is best effort
            }
        }
    }

    public static void closeOutputStreamQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // closing is best effort
            }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
