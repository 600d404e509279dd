/*
 * Hands out named fixed-size thread pools and caches them in a static ConcurrentHashMap, one pool
 * per key. Each key joins a fixed prefix, the call type, the bank login id, the custom id and the
 * current request's account id. The first request for a key reads receipt.coreThread from
 * configuration to size its pool, and later requests reuse the cached pool.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class EBThreadPools {
    private static final String EB = "eb";
    private static final Map<String, ThreadPool> bankThreadPools = new ConcurrentHashMap<>(50);
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(EBThreadPools.class);
    //默认为1
    private static int coreThread = 1;

    //type是方法，customId是功能点
    public static ThreadPool getThreadPool(String type, String bankLoginId, String customId) {
        final String telnetId = RequestContext.get().getAccountId();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(EB).append("_").append(type).append("_").append(bankLoginId).append("_").append(customId).append("_").append(telnetId);
        String key = stringBuilder.toString();
        // For example, type download, login L1, custom C1 and account A1 give
        // eb_download_L1_C1_A1, while type create gives eb_create_C1_A1, so one create pool serves
        // all logins.
        if (Objects.equals(type, "create")) {//create 类型的线程池键中不含bankLoginId
            key = EB + "_" + type + "_" + customId + "_" + telnetId;
        }
        if (!bankThreadPools.containsKey(key)) {
            // The check is repeated under the map's lock so that concurrent first callers create
            // only one pool per key.
            synchronized (bankThreadPools) {
                if (!bankThreadPools.containsKey(key)) {
                    try {
                        String coreThreadStr = ConfigurationUtil.getString("receipt.coreThread");
                        if (!EBGStringUtils.isEmpty(coreThreadStr)) {
                            coreThread = Integer.parseInt(coreThreadStr);
                            if (coreThread < 1) coreThread = 1;
                        }
                    } catch (Exception ex) {
                        coreThread = 1;
                    }
                    try {
                        ThreadPool executor = ThreadPools.newFixedThreadPool(key, coreThread);
                        bankThreadPools.put(key, executor);
                    } catch (RuntimeException e) {
                        logger.error("回单调度创建线程池异常：{}", e.getMessage());
                    }
                }
            }
        }
        // Returns null when pool creation threw, since nothing was put under the key, and the next
        // call tries creation again.
        return bankThreadPools.get(key);
    }
}
