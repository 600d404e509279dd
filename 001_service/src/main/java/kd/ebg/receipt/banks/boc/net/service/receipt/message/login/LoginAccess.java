package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import kd.bos.dlock.DLock;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * One held login access of a customer and bank login (see {@link LoginAccessManager#searchLock()}).
 */
public class LoginAccess {

    private final String tokenKey;
    private final DLock lock;

    LoginAccess(String tokenKey, DLock lock) {
        this.tokenKey = tokenKey;
        this.lock = lock;
    }

    /**
     * The token cached under the login's key when another thread logged in while this one waited,
     * otherwise a new one from the BOC-NET login (b2e0001). The caller caches it.
     */
    public String getToken() {
        String token = CosmicCache.get(tokenKey);
        if (EBGStringUtils.isNotEmpty(token)) {
            return token;
        }
        return new BocNetLoginImpl().login();
    }

    /**
     * Hands the access back: the login lock is released for the next thread.
     */
    public void unavailableRelease() {
        lock.unlock();
    }
}
