package kd.ebg.egf.common.framework.lock;

/**
 * Stand-in for the gateway framework's front-end (bank login) access permit, handed out by
 * {@link FEPAccessUtil#access(String, String)}. {@link #release()} gives the permit back; a second
 * release does nothing.
 */
public class FEPAccess {

    private final String bankVersionID;
    private final String key;
    private final Runnable onRelease;
    private boolean released;

    FEPAccess(String bankVersionID, String key, Runnable onRelease) {
        this.bankVersionID = bankVersionID;
        this.key = key;
        this.onRelease = onRelease;
    }

    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        onRelease.run();
    }

    @Override
    public String toString() {
        return "FEPAccess{" + bankVersionID + ":" + key + (released ? ", released" : "") + "}";
    }
}
