package stubs;

import java.io.File;

/**
 * Stand-in for an outside server (a bank's front-end, a signing service, the front-machine proxy,
 * the SFTP server, the platform's attachment API). Each one is listed in
 * META-INF/services/stubs.StandIn and started on localhost by {@link Servers}.
 */
public interface StandIn {

    /** Starts the server in the background; {@code dataDir} is the laid-out data folder. */
    void start(File dataDir) throws Exception;
}
