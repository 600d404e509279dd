package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * Hands out the login access of the current customer and bank login: only one thread at a time
 * logs in to the BOC-NET front end for a login, the others wait for it and then find its token in
 * the cache.
 */
public class LoginAccessManager {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAccessManager.class);

    /**
     * Longest wait for another thread's login, in minutes.
     */
    private static final long WAIT_MINUTES = 3;

    /**
     * Takes the login lock of the context's customer and bank login (waiting up to three minutes)
     * and returns the access holding it; the caller must hand it back with
     * {@link LoginAccess#unavailableRelease()}.
     */
    public static LoginAccess searchLock() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        String tokenKey = "eb_" + customID + "_" + bankLoginID + "_token";
        DLock lock = DLock.create(tokenKey + "_login", ResManager.loadKDString("中行B2E签到锁", "LoginAccessManager_0", "ebg-receipt-banks-boc-net"));
        if (!lock.tryLock(WAIT_MINUTES, TimeUnit.MINUTES)) {
            throw new ReceiptException(ResManager.loadKDString("等待中行B2E签到超时，请稍后重试。", "LoginAccessManager_1", "ebg-receipt-banks-boc-net"));
        }
        logger.info("获取中行B2E签到锁：{}", bankLoginID);
        return new LoginAccess(tokenKey, lock);
    }
}
