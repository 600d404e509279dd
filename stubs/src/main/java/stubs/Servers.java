package stubs;

import java.io.File;
import java.util.ServiceLoader;

/**
 * Starts every outside-server stand-in ({@link StandIn}) on localhost and keeps running.
 * Usage: {@code Servers [dataDir]} (default {@code run/data}).
 */
public class Servers {

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "run/data");
        for (StandIn standIn : ServiceLoader.load(StandIn.class)) {
            standIn.start(dataDir);
            System.out.println("started " + standIn.getClass().getSimpleName());
        }
        Thread.currentThread().join();
    }
}
