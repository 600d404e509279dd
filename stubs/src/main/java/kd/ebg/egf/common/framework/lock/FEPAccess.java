package kd.ebg.egf.common.framework.lock;

/**
 * Stand-in for the gateway framework's front-end (bank login) access permit, handed out by
 * {@link FEPAccessUtil#access(String, String)}. {@link #release()} gives the permit back; a second
 * release does nothing.
 */
public class FEPAccess {

    private final Runnable onRelease;
    private boolean released;

    FEPAccess(Runnable onRelease) {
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
}
