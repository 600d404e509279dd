package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the gateway framework's connection to a bank front-end, a signing service or the
 * front-machine proxy. Usage: {@link #openConnection()}, write the request to
 * {@link #getOutputStream()}, then read the answer from {@link #getInputStream()}.
 */
public interface IConnection {

    /** Connects to the far side. */
    void openConnection() throws IOException;

    /** Stream the request is written to. */
    OutputStream getOutputStream() throws IOException;

    /** Stream of the answer; the request written so far is sent first where the protocol needs it. */
    InputStream getInputStream() throws IOException;

    /** Address of the far side, for logs (for example {@code http://127.0.0.1:18040/CM/APIReqServlet}). */
    String getUrl();
}
