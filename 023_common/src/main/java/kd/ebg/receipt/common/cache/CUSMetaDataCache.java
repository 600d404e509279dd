/*
 * Builds two lookup maps, keyed by bank version ID. One holds instances of every class the
 * reflection utility finds implementing the SDK receipt metadata interface, the other holds
 * instances of the bank business interface. getCUSMetaDataSet fills both maps once, lazily, under
 * a class-level lock with a double-checked volatile flag. The two lookup methods only read the
 * maps and never trigger loading, so they return null until getCUSMetaDataSet has run once. A
 * class that cannot be instantiated is logged and skipped, not rethrown.
 */
package kd.ebg.receipt.common.cache;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.common.utils.ReflectUtil;
import kd.sdk.ebg.cus.api.ISDKBankBusiness;
import kd.sdk.ebg.cus.api.ISDKBankReceiptMetaData;

public class CUSMetaDataCache {
    private static Map<String, ISDKBankReceiptMetaData> bankMetaDataMap = Maps.newHashMapWithExpectedSize(1);
    private static Map<String, ISDKBankBusiness> bankBusinessMap = Maps.newHashMapWithExpectedSize(1);
    /**
     * Volatile, and written only after both maps are filled, so a thread that reads true also sees
     * the filled maps.
     */
    private static volatile boolean init = false;
    private static CUSMetaDataCache instance = new CUSMetaDataCache();

    public static CUSMetaDataCache getInstance() {
        return instance;
    }

    private void initBankMetaData() {

        Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(ISDKBankReceiptMetaData.class);
        if (clzImplSet != null) {
            // If two classes report the same bank version ID, the later put overwrites the
            // earlier, and which one is later depends on the Set's iteration order.
            for (Class c : clzImplSet) {
                try {
                    ISDKBankReceiptMetaData bankMetaData = (ISDKBankReceiptMetaData) c.newInstance();
                    bankMetaDataMap.put(bankMetaData.getBankVersionID(), bankMetaData);
                } catch (Throwable t) {
                    EBGLogger logger = EBGLogger.getInstance().getLogger(CUSMetaDataCache.class);
                    String msg = ResManager.loadKDString("定制化开发银行插件描述信息加载异常。","CUSMetaDataCache_1","ebg-receipt-common");
                    logger.monitorError(msg, t);
                }
            }
        }
    }

    private void initBankBusiness() {
        Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(ISDKBankBusiness.class);
        if (clzImplSet != null) {
            for (Class c : clzImplSet) {
                try {
                    ISDKBankBusiness bankBusiness = (ISDKBankBusiness) c.newInstance();
                    bankBusinessMap.put(bankBusiness.getBankVersionID(), bankBusiness);
                } catch (Throwable t) {
                    EBGLogger logger = EBGLogger.getInstance().getLogger(CUSMetaDataCache.class);
                    String msg = ResManager.loadKDString("定制化开发银行业务配置项加载异常。","CUSMetaDataCache_2","ebg-receipt-common");
                    logger.monitorError(msg, t);
                }
            }
        }
    }

    public Map<String, ISDKBankReceiptMetaData> getCUSMetaDataSet() {
        if (!init) {
            synchronized (CUSMetaDataCache.class) {
                if (!init) {
                    initBankMetaData();
                    // Both maps load under the same lock and one flag, so calling
                    // getCUSMetaDataSet also readies the map behind getCUSBankBusiness.
                    initBankBusiness();
                    init = true;
                }
            }
        }
        return bankMetaDataMap;
    }

    public ISDKBankReceiptMetaData getCUSMetaDataImpl(String bankVersion) {

        // Returns null both for an unknown version and when loading has not yet happened.
        if (bankMetaDataMap.containsKey(bankVersion)) {
            return bankMetaDataMap.get(bankVersion);
        }
        return null;
    }

    /**
     * 获取定制化银行业务实现
     */
    public ISDKBankBusiness getCUSBankBusiness(String bankVersion) {

        if (bankBusinessMap.containsKey(bankVersion)) {
            return bankBusinessMap.get(bankVersion);
        }
        return null;

    }


}
