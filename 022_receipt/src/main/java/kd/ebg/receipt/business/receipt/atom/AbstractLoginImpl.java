/*
 * Gets a bank session token for the current customer and bank login and caches it in CosmicCache
 * under a key built from the context, so callers reuse one login. doBiz returns the cached value
 * when there is one. Otherwise it takes a distributed lock named by the same key: the lock holder
 * calls login, while the other callers poll the cache. login runs the subclass hooks in order:
 * pack builds the request, the connection sends it, and parse turns the response into the token
 * string. clearToken and refreshToke let callers drop or replace the cached token, which expires
 * after getTimeout() seconds.
 */
package kd.ebg.receipt.business.receipt.atom;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractLoginImpl extends AbstractBankXmlImpl {
    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractLoginImpl.class);

    public abstract String pack();

    public abstract String parse(String rspStr);

    public abstract String getConnectionURI();

    public abstract int getTimeout();


    @SdkDeprecated
    public String doBiz() {
        String key = getTokenKey();

        String cache_token = CosmicCache.get(key);
        // The cache is skipped when the token is empty and also whenever the context is flagged as
        // a unit test, so tests always take the lock path.
        if (StringUtils.isEmpty(cache_token) || EBContext.getContext() != null && EBContext.getContext().isUnitTest()) {
            DLock lock = DLock.create(key, ResManager.loadKDString("前置机（签到）分布式锁", "AbstractLoginImpl_0", "ebg-receipt-business", new Object[0]));
            try {
                // tryLock returns at once, and false means the lock on this key is held elsewhere.
                // This caller then waits for a token to appear in the cache instead of logging in
                // itself.
                boolean bIsLocked = lock.tryLock();
                if (!bIsLocked) {
                    // Waits up to three minutes (180000 ms), or one 700 ms step under unit tests,
                    // checking the cache every 700 ms.
                    long time = 3 * 60 * 1000;
                    if (EBContext.getContext() != null && EBContext.getContext().isUnitTest()) {
                        time = 700;
                    }
                    // Example: with time=700 the cache is checked at 700 and again at 0, with a
                    // sleep after each miss. After the second miss time becomes -700 and the check
                    // below throws. A hit breaks out with time still >= 0.
                    for (; time >= 0; time -= 700) {
                        cache_token = CosmicCache.get(key);
                        if (cache_token != null) {
                            break;
                        }
                        Thread.sleep(700);
                    }
                    if (time < 0) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取银行token为空，请重新发起请求。", "AbstractLoginImpl_1", "ebg-receipt-business", new Object[0]));
                    }
                } else {
                    // Reads the cache again after taking the lock, because a token may have been
                    // stored between the first read and tryLock. A real login happens only when
                    // the token is still missing.
                    cache_token = CosmicCache.get(key);
                    if (cache_token == null) {
                        cache_token = login();
                        // putIfAbsent keeps any value stored in the meantime. The entry expires
                        // after getTimeout() seconds, which limits how long a token is reused.
                        CosmicCache.putIfAbsentWithExpire(key, cache_token, getTimeout(), TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep or a login exception, is logged and
                // rethrown as a service exception with the original as its cause.
                logger.error(String.format("获取银行token出现异常，%s", e.getMessage()));
                throw EBExceiptionUtil.serviceException(e.getMessage(), e);
            } finally {
                // Releases the lock on every exit path, so a failed login does not leave the key
                // locked.
                lock.unlock();
            }
        }
        return cache_token;
    }

    private String getTokenKey() {
        String customID = EBContext.getContext().getCustomID();
        String bankLoginID = EBContext.getContext().getBankLoginID();
        // The key has the form eb_<customID>_<bankLoginID>_token, so each customer and bank login
        // pair has its own cached token and its own lock. EBContext must be set, because
        // getContext() is used without a null check.
        String key = "eb_" + customID + "_" + bankLoginID + "_token";
        return key;
    }

    /**
     * 各家银行登陆重取Token逻辑，注：登陆失败要直接抛出异常，如果return一个token json串而不是抛异常，是错误逻辑。
     *
     * @return token json串
     */
    public String login() {
        try {
            // A process flag is set before each phase (pack, connection, connected, parse), so the
            // context records how far the login got when an exception is stored.
            EBContext.getContext().setProcessFlag(LOGIN_PROCESS_PACK);
            String rqstStr = pack();
            EBContext.getContext().setProcessFlag(LOGIN_PROCESS_CONNECTION);
            ConnectionFactory factory = getConnectionFactory();

            IConnection conn = getConnection(factory);
            logger.info("银行执行登录[url:" + conn.getUrl() + "], 请求报文：\n" + rqstStr);
            openConnection(conn);
            EBContext.getContext().setProcessFlag(LOGIN_PROCESS_CONNECTED);
            // The request is written before the response is read, and try-with-resources closes
            // both streams.
            try (OutputStream outputStream = conn.getOutputStream()) {
                send(outputStream, rqstStr);
                try (InputStream inputStream = conn.getInputStream()) {
                    String rspStr = recv(inputStream);
                    EBContext.getContext().setProcessFlag(LOGIN_PROCESS_PARSE);
                    return parse(rspStr);
                }
            }

        } catch (Exception e) {
            // The exception is stored on the context and rethrown, in line with the rule above
            // that a failed login throws.
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        String uri = getConnectionURI();
        // A non-empty URI from the subclass replaces the factory's default, and configFactory is
        // then applied to the factory.
        if (StringUtils.isNotEmpty(uri)) {
            factory.setUri(uri);
        }
        configFactory(factory);
        return factory;
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory){
        return factory.createExchangeConnection();
    }

    public void clearToken(){
        CosmicCache.delete(getTokenKey());
    }

    public void refreshToke(String cache_token){
        // Deletes the entry first because putIfAbsentWithExpire would not overwrite an existing
        // one. The new value gets a fresh expiry of getTimeout() seconds.
        clearToken();
        String key=getTokenKey();
        CosmicCache.putIfAbsentWithExpire(key, cache_token, getTimeout(), TimeUnit.SECONDS);
    }
}
