/*
 * Builds, once at startup, an in-memory registry of bank plug-ins and hands out their service
 * implementations by bank version ID. init first reads per-bank concurrency counts from a JSON
 * property. It then collects the business and system interface descriptions from every
 * AtomicBizMetaCollector, and only after that validates and registers each BankMetaDataCollector,
 * so each plug-in's implementation classes can be matched against the full interface list.
 * Registration fills maps keyed by bankVersionID, a map of banks keyed by short name, and a shared
 * cache holding one instance per implementation class. When an interface has several
 * implementations, lookups pick one through a configured route or through each instance's
 * match(request), using the customer and bank version IDs from the current EBContext.
 */
package kd.ebg.receipt.common.framework.frame;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUpdateObserver;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.annotation.Value;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.egf.common.model.bank.BankConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.utils.CheckUtil;
import kd.ebg.egf.common.utils.JsonUtil;
import kd.ebg.egf.common.utils.file.FieldUtils;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.GlobalPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfig;
import kd.ebg.receipt.common.framework.route.RouteMatchType;
import kd.ebg.receipt.common.framework.route.RouteMeta;
import kd.ebg.receipt.common.framework.services.BankInterfaceRouteService;
import kd.ebg.receipt.common.model.BankInterfaceRoute;
import kd.ebg.receipt.common.utils.SpringContextUtil;

@Component
public class BankBundleManager {

    /**
     * Shared by all instances; every step of init and every failed instantiation is reported
     * through it.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBundleManager.class);

    //银行前置机并发锁数量,银行配置
    @Value("${ebservice.bank.concurrentCount}")
    private String conCountJson;

    /**
     * Injected through the constructor and may be null. init then registers no bank versions, and
     * getBankMetaDataCollectorImpl iterates this same list at lookup time, so it must stay in step
     * with what init saw.
     */
    private List<BankMetaDataCollector> bankMetaDataCollectorList;

    /**
     * Must be non-null when init runs: init checks it with Preconditions and throws before any
     * bank is loaded if it is missing.
     */
    private List<AtomicBizMetaCollector> atomicBizMetaCollectorList;

    /**
     * init resets this to an empty list and nothing in this class adds to it afterwards.
     */
    private List<BankVersionMetaInfo> bankVersionMetaInfos;

    // bankVersionID => List<BankLoginConfig> : 银行账号登录配置
    private Map<String, List<BankLoginConfig>> bankVersionMapConfig;

    // bankVersionID => List<BankConfig> :银行密码、证书信息
    private Map<String, List<BankConfig>> bankPwdCertMapConfig;

    // bankVersionID => PropertyConfig : 动态属性配置
    private Map<String, PropertyConfig> bankVersionMapPropertyConfig;

    //业务接口
    private List<AtomicBizMeta> bizMetas;

    //系统接口
    private List<AtomicBizMeta> sysMetas;

    // 所有业务接口的接口类对象,包含 业务接口 和 系统接口
    private List<Class<? extends IBankServiceDesc>> bizInterfaceList;

    // 所有银行版本信息
    private Map<String, BankVersion> bankVersionMap;

    // 所有银行信息
    private Map<String, Bank> bankMap;

    // 所有银行实现类信息
    private Map<Class<? extends IBankService>, IBankService> bizImplClass2Impl;

    //注册动态属性
    private final GlobalPropertyConfig globalPropertyConfig;

    //路由服务
    private final BankInterfaceRouteService routeService;

    // bankVersionID => 类别 => 回单流水号规则
    private Map<String, Map<String, Map<String, String>>> receiptMatchRuleMap;

    //获取银行版本信息
    public BankVersion getBankVersionInfo(String bankVersionID) {
        return bankVersionMap.get(bankVersionID);
    }

    /**
     * Raw JSON object text mapping a bank key to a number, for example {"ABC":5}; init turns each
     * entry into a configuration key.
     */
    public String getConCountJson() {
        return conCountJson;
    }

    public void setConCountJson(String conCountJson) {
        this.conCountJson = conCountJson;
    }

    public List<BankMetaDataCollector> getBankMetaDataCollectorList() {
        return bankMetaDataCollectorList;
    }

    /**
     * Only takes effect for registration if called before init runs, because init walks this list
     * once and builds all maps from it.
     */
    public void setBankMetaDataCollectorList(List<BankMetaDataCollector> bankMetaDataCollectorList) {
        this.bankMetaDataCollectorList = bankMetaDataCollectorList;
    }

    public List<AtomicBizMetaCollector> getAtomicBizMetaCollectorList() {
        return atomicBizMetaCollectorList;
    }

    public void setAtomicBizMetaCollectorList(List<AtomicBizMetaCollector> atomicBizMetaCollectorList) {
        this.atomicBizMetaCollectorList = atomicBizMetaCollectorList;
    }

    public List<BankVersionMetaInfo> getBankVersionMetaInfos() {
        return bankVersionMetaInfos;
    }

    public void setBankVersionMetaInfos(List<BankVersionMetaInfo> bankVersionMetaInfos) {
        this.bankVersionMetaInfos = bankVersionMetaInfos;
    }

    /**
     * Returns the live map that init filled, so changes made by a caller are seen by
     * getBankLoginConfig.
     */
    public Map<String, List<BankLoginConfig>> getBankVersionMapConfig() {
        return bankVersionMapConfig;
    }

    public void setBankVersionMapConfig(Map<String, List<BankLoginConfig>> bankVersionMapConfig) {
        this.bankVersionMapConfig = bankVersionMapConfig;
    }

    public Map<String, List<BankConfig>> getBankPwdCertMapConfig() {
        return bankPwdCertMapConfig;
    }

    public void setBankPwdCertMapConfig(Map<String, List<BankConfig>> bankPwdCertMapConfig) {
        this.bankPwdCertMapConfig = bankPwdCertMapConfig;
    }

    public Map<String, PropertyConfig> getBankVersionMapPropertyConfig() {
        return bankVersionMapPropertyConfig;
    }

    public void setBankVersionMapPropertyConfig(Map<String, PropertyConfig> bankVersionMapPropertyConfig) {
        this.bankVersionMapPropertyConfig = bankVersionMapPropertyConfig;
    }

    /**
     * init replaces this list with a fresh one, so a value set before init is discarded.
     */
    public void setBizMetas(List<AtomicBizMeta> bizMetas) {
        this.bizMetas = bizMetas;
    }

    public List<AtomicBizMeta> getSysMetas() {
        return sysMetas;
    }

    public void setSysMetas(List<AtomicBizMeta> sysMetas) {
        this.sysMetas = sysMetas;
    }

    public List<Class<? extends IBankServiceDesc>> getBizInterfaceList() {
        return bizInterfaceList;
    }

    public void setBizInterfaceList(List<Class<? extends IBankServiceDesc>> bizInterfaceList) {
        this.bizInterfaceList = bizInterfaceList;
    }

    public Map<String, BankVersion> getBankVersionMap() {
        return bankVersionMap;
    }

    /**
     * Replacing this map changes what every lookup method sees, since they all start with
     * bankVersionMap.containsKey or get.
     */
    public void setBankVersionMap(Map<String, BankVersion> bankVersionMap) {
        this.bankVersionMap = bankVersionMap;
    }

    public Map<String, Bank> getBankMap() {
        return bankMap;
    }

    public void setBankMap(Map<String, Bank> bankMap) {
        this.bankMap = bankMap;
    }

    public Map<Class<? extends IBankService>, IBankService> getBizImplClass2Impl() {
        return bizImplClass2Impl;
    }

    /**
     * The map init creates is concurrent because getImpl(Class) also writes into it at lookup
     * time; a map set here replaces that cache.
     */
    public void setBizImplClass2Impl(Map<Class<? extends IBankService>, IBankService> bizImplClass2Impl) {
        this.bizImplClass2Impl = bizImplClass2Impl;
    }

    public GlobalPropertyConfig getGlobalPropertyConfig() {
        return globalPropertyConfig;
    }

    public BankInterfaceRouteService getRouteService() {
        return routeService;
    }

    /**
     * The property config and route service are kept final; the two collector lists are the inputs
     * init reads. The bank collector list may be null, but the atomic collector list may not.
     */
    public BankBundleManager(GlobalPropertyConfig globalPropertyConfig, BankInterfaceRouteService routeService, List<BankMetaDataCollector> bankMetaDataCollectorList, List<AtomicBizMetaCollector> atomicBizMetaCollectorList) {
        this.globalPropertyConfig = globalPropertyConfig;
        this.routeService = routeService;
        this.bankMetaDataCollectorList = bankMetaDataCollectorList;
        this.atomicBizMetaCollectorList = atomicBizMetaCollectorList;
    }

    /**
     * Reuses the current context if there is one, otherwise creates and installs an empty one,
     * then only overwrites its bankVersionID; other values already in an existing context are
     * kept.
     */
    private void initEBContext(String bankVersionID){
        EBContext ebContext = EBContext.getContext();
        if (ebContext == null) {
            ebContext = EBContext.builder().build();
            EBContext.setContext(ebContext);
        }
        ebContext.setBankVersionID(bankVersionID);
    }
    /**
     * Runs once after construction. The order of steps matters: the interface list from the atomic
     * collectors must be complete before any bank plug-in is processed, because
     * dealBankMetaDataCollector matches implementation classes only against interfaces already in
     * bizInterfaceList.
     */
    @PostConstruct
    public void init() {
        logger.info("加载银行前置机并发锁数量...");
        // Example: conCountJson {"ABC":5} registers key "ABC_concurrentCount" with value "5" and
        // notifies observers of that key. An empty or null property skips this step entirely.
        if(!StringUtils.isEmpty(conCountJson)){
            JSONObject jsonObject = JSONObject.parseObject(conCountJson);
            // fastjson's JSONObject is itself a Map, so the cast needs no copy; the values are
            // turned to text with String.valueOf, so any JSON value type ends up as a string
            // setting.
            Map<String, Integer> bankConCountMap = (Map) jsonObject;
            for (Map.Entry<String, Integer> entry : bankConCountMap.entrySet()) {
                logger.info(entry.getKey() + "前置机并发锁数量：" + entry.getValue());
                String key = entry.getKey()+"_concurrentCount";
                ConfigurationUpdateObserver.registerInterest(key, String.valueOf(entry.getValue()));
                ConfigurationUpdateObserver.notify(key);
            }
        }
        // A new context replaces whatever was installed before. The validation lambda below writes
        // each plug-in's bankVersionID into this same object before checking it.
        EBContext ebContext = EBContext.builder().build();
        EBContext.setContext(ebContext);
        logger.info("开始初始化业务系统...");
        // Every registry collection is recreated here, so a second call to init discards all
        // earlier registrations before rebuilding them.
        this.bizMetas = Lists.newArrayList();
        this.sysMetas = Lists.newArrayList();
        this.bankVersionMetaInfos = Lists.newArrayList();
        this.bizInterfaceList = Lists.newArrayList();
        this.bankVersionMap = Maps.newHashMapWithExpectedSize(8);
        this.bankMap = Maps.newHashMapWithExpectedSize(8);
        this.bizImplClass2Impl = Maps.newConcurrentMap();
        this.bankVersionMapConfig = Maps.newHashMapWithExpectedSize(8);
        this.bankPwdCertMapConfig = Maps.newHashMapWithExpectedSize(8);
        this.bankVersionMapPropertyConfig = Maps.newConcurrentMap();
        this.receiptMatchRuleMap = Maps.newHashMapWithExpectedSize(8);
        // 加载业务接口和系统接口信息
        Preconditions.checkNotNull(this.atomicBizMetaCollectorList, ResManager.loadKDString("支持的业务接口不能为空。", "BankBundleManager_0",
                "ebg-receipt-common"));
        // Not wrapped in a try: a null AtomicBizMeta or a meta without an interface throws out of
        // init and stops startup.
        this.atomicBizMetaCollectorList.forEach(this::dealAtomicBizMetaCollector);
        //设置银行版本中的业务接口
        if (Objects.nonNull(this.bankMetaDataCollectorList)) {
            // The sequential stream passes each collector through the filter and then straight
            // into dealBankMetaDataCollector before the next one is checked. Registration
            // therefore happens in list order, interleaved with validation.
            this.bankMetaDataCollectorList.stream()
                    .filter(bankMetaDataCollector -> {
                        // A collector is kept only if every check below passes; any failure sets
                        // this to false so that one broken plug-in is logged and skipped without
                        // stopping the others.
                        boolean result = true;
                        try {
                            // 银行插件元信息对象不能为空。
                            Preconditions.checkNotNull(bankMetaDataCollector, ResManager.loadKDString("银行插件元信息对象不能为空。",
                                    "BankBundleManager_1",
                                    "ebg-receipt-common"));
                            // 银行插件实现 银行版本元数据不能为空。
                            BankVersionMetaInfo bankVersionMetaInfo = bankMetaDataCollector.getBankVersionMetaInfo();
                            // Only the main meta info is validated here; the extension meta infos
                            // registered later by dealBankMetaDataCollector are not checked.
                            Preconditions.checkNotNull(bankVersionMetaInfo, ResManager.loadKDString("银行插件实现 银行版本元数据不能为空。",
                                    "BankBundleManager_2",
                                    "ebg-receipt-common"));
                            String bankShortName = bankVersionMetaInfo.getBankShortName();
                            String bankVersionID = bankVersionMetaInfo.getBankVersionID();
                            String bankName = bankVersionMetaInfo.getBankName();
                            List<String> keyNames = bankVersionMetaInfo.getKeyNames();
                            ebContext.setBankVersionID(bankVersionID);
                            //银行简码 bankShortName 不能为空。
                            Preconditions.checkState(StrUtil.isNotBlank(bankShortName), ResManager.loadKDString("银行简码 bankShortName 不能为空。",
                                    "BankBundleManager_3",
                                    "ebg-receipt-common"));
                            //bankVersionID 不能为空
                            Preconditions.checkState(StrUtil.isNotBlank(bankVersionID), String.format( ResManager.loadKDString("银行插件:%s银行版本简码 bankVersionID 不能为空。",
                                    "BankBundleManager_25",
                                    "ebg-receipt-common"),bankVersionID));
                            //bankVersionID 只能为字母或数字
                            Preconditions.checkState(CheckUtil.checkNumberWord(bankVersionID), ResManager.loadKDString("银行版本简码 bankVersionID 必须为字母或者数字。",
                                    "BankBundleManager_6",
                                    "ebg-receipt-common"));
                            //银行简码只能为字母或数字
                            Preconditions.checkState(CheckUtil.checkNumberWord(bankShortName), String.format(ResManager.loadKDString("银行插件:%s银行简码 bankShortName 必须为字母或者数字。",
                                    "BankBundleManager_26",
                                    "ebg-receipt-common"),bankVersionID));
                            // 银行别名
                            Preconditions.checkNotNull(keyNames, String.format( ResManager.loadKDString("银行插件:%s银行别名不能为空。",
                                    "BankBundleManager_27",
                                    "ebg-receipt-common"),bankVersionID));
                            //银行名 bankName 不能为空。
                            Preconditions.checkState(StrUtil.isNotBlank(bankName), String.format(ResManager.loadKDString("银行插件:%s银行名不能为空。",
                                    "BankBundleManager_28",
                                    "ebg-receipt-common"),bankVersionID));
                            // 业务实现接口
                            List<Class<? extends IBankService>> bizImplClasses = bankMetaDataCollector.getBizImplClasses();
                            // Checked in two steps: null fails the first check, and an empty list
                            // fails the second, so a plug-in must supply at least one
                            // implementation class.
                            Preconditions.checkNotNull(bizImplClasses,String.format(ResManager.loadKDString("银行插件:%s业务实现接口不能为 " +
                                    "空。","BankBundleManager_29",
                                    "ebg-receipt-common"),bankVersionID));

                            Preconditions.checkState(!bizImplClasses.isEmpty(),String.format(ResManager.loadKDString("银行插件:%s业务实现接口不能为空。",
                                    "BankBundleManager_30",
                                    "ebg-receipt-common"),bankVersionID));

                            // BankLoginConfig 登录接口配置为空时只记录警告
                            List<BankLoginConfig> bankLoginConfigs = bankMetaDataCollector
                                    .getBankLoginConfig();
                            // Missing login parameters are not fatal: the plug-in is still
                            // registered, and getBankLoginConfig may then return null or an empty
                            // list for it.
                            if (Objects.isNull(bankLoginConfigs) || bankLoginConfigs.isEmpty()) {
                                logger.warn("银行插件 : {} 没有定义连接银行需要的参数", bankVersionID);
                            }
                            // PropertyConfig 动态属性配置，可能为空
                            if (Objects.isNull(bankMetaDataCollector.getPropertyConfig())) {
                                // A null property config is allowed; such a version is simply not
                                // registered in the global property config or in
                                // bankVersionMapPropertyConfig.
                                logger.warn("银行插件 : {} 返回的插件配置为 null", bankVersionID);
                            }
                        } catch (Throwable e) {
                            // Catches Throwable, so even an Error thrown by a plug-in's getters
                            // only excludes that plug-in; its extension versions are skipped as
                            // well.
                            logger.error("银行插件加载失败" + e.getMessage(), e);
                            result = false;
                        }
                        return result;
                    })
                    .forEach(this::dealBankMetaDataCollector);
        }

        // 输出业务接口
        logger.info("业务接口个数 : {}", this.bizMetas.size());
        // Logs each business interface meta, in the order the collectors supplied them.
        this.bizMetas.forEach(meta -> logger.info(meta.toString()));

        // 输出系统接口
        logger.info("系统接口个数 : {}", this.sysMetas.size());
        this.sysMetas.forEach(meta -> logger.info(meta.toString()));


        // This count includes plug-ins that failed validation; the bank version IDs logged next
        // show which were actually registered.
        if (Objects.nonNull(this.bankMetaDataCollectorList)) {
            logger.info("找到 {} 个银行插件实现",
                    this.bankMetaDataCollectorList.size());
        }
        // Logs only the bank version IDs that reached bankVersionMap, including extension
        // versions.
        this.bankVersionMap.keySet().forEach(logger::info);
        logger.info("初始化完成...");
    }

    /**
     * Adds every meta's interface to bizInterfaceList whatever its type, then puts the whole batch
     * into bizMetas when type() is BIZ and into sysMetas for any other type. A collector that
     * returns a null list contributes nothing.
     */
    private void dealAtomicBizMetaCollector(AtomicBizMetaCollector atomicBizMetaCollector) {
        List<AtomicBizMeta> atomicBizMetas = atomicBizMetaCollector.getAtomicBizMeta();
        if (Objects.nonNull(atomicBizMetas)) {
            atomicBizMetas.forEach(meta -> {
                // Runs before anything from this collector is stored, but metas earlier in the
                // same list have already added their interfaces by the time a later null meta
                // throws.
                Preconditions.checkNotNull(meta, ResManager.loadKDString("接口元信息对象 AtomicBizMeta 不能为空。",
                        "BankBundleManager_12",
                        "ebg-receipt-common"));
                Preconditions.checkNotNull(meta.getBizInterface(), ResManager.loadKDString("接口元信息中 业务接口 不能为空。",
                        "BankBundleManager_13",
                        "ebg-receipt-common"));
                this.bizInterfaceList.add(meta.getBizInterface());
            });
            // 判断加入到哪个队列中
            if (AtomicMetaType.BIZ == atomicBizMetaCollector.type()) {
                this.bizMetas.addAll(atomicBizMetas);
            } else {
                this.sysMetas.addAll(atomicBizMetas);
            }
        }
    }

    /**
     * Registers the collector's main version and then each extension version. All of them share
     * the same implementation classes, configs and rules, stored under different bankVersionIDs.
     */
    private void dealBankMetaDataCollector(BankMetaDataCollector bankMetaDataCollector) {
        BankVersionMetaInfo bankVersionMetaInfo = bankMetaDataCollector.getBankVersionMetaInfo();
        dealBankMetaDataCollector(bankMetaDataCollector, bankVersionMetaInfo);
        List<BankVersionMetaInfo> bankVersionMetaInfos = bankMetaDataCollector.getBankVersionExtMetaInfos();
        if (bankVersionMetaInfos != null && bankVersionMetaInfos.size() > 0) {
            for (BankVersionMetaInfo info : bankVersionMetaInfos) {
                dealBankMetaDataCollector(bankMetaDataCollector, info);
            }
        }
    }

    /**
     * Stores one bank version in every registry map and instantiates its implementation classes.
     * Everything runs inside a catch-all, so a failure is only logged, and entries stored before
     * the failing step stay in the maps.
     */
    private void dealBankMetaDataCollector(BankMetaDataCollector bankMetaDataCollector, BankVersionMetaInfo bankVersionMetaInfo) {
        String bankShortName = bankVersionMetaInfo.getBankShortName();
        String bankVersionID = bankVersionMetaInfo.getBankVersionID();
        List<String> keyNames = bankVersionMetaInfo.getKeyNames();
        try {
            // Makes the bankVersionID being registered visible in the context while plug-in
            // getters and constructors run below.
            EBContext ebContext = EBContext.getContext();
            if (ebContext != null) {
                ebContext.setBankVersionID(bankVersionID);
            } else {
                ebContext = new EBContext();
                ebContext.setBankVersionID(bankVersionID);
                EBContext.setContext(ebContext);
            }
            // 获取所有的业务和系统实现类
            List<Class<? extends IBankService>> bizImplClasses = bankMetaDataCollector.getBizImplClasses();
            List<Class<? extends IBankBatchSeqIDCreator>> batchSeqIDClasses = bankMetaDataCollector.getBatchSeqIDClasses();
            List<Class<? extends IBankDetailSeqIDCreator>> detailSeqIDClasses = bankMetaDataCollector.getDetailSeqIDClasses();
            List<BankLoginConfig> bankLoginConfigs = bankMetaDataCollector.getBankLoginConfig();
            List<BankConfig> bankConfigs = bankMetaDataCollector.getBankConfig();
            BankPropertyConfig propertyConfig = bankMetaDataCollector.getPropertyConfig();
            // 保存账号登录配置信息，同一个银行版本提供了不同的前置机
            if (this.bankVersionMapConfig.containsKey(bankVersionID)) {
                List<BankLoginConfig> tempBankLoginConfigs = this.bankVersionMapConfig.get(bankVersionID);
                if (tempBankLoginConfigs == null) {
                    tempBankLoginConfigs = bankLoginConfigs;
                } else if (bankLoginConfigs != null) {
                    tempBankLoginConfigs.addAll(bankLoginConfigs);
                }
                this.bankVersionMapConfig.put(bankVersionID, tempBankLoginConfigs);
            } else {
                // The first registration stores the plug-in's own list object, which a later
                // registration with the same ID then extends.
                this.bankVersionMapConfig.put(bankVersionID, bankLoginConfigs);
            }
            //密码、证书信息
            this.bankPwdCertMapConfig.put(bankVersionID, bankConfigs);
            //插件配置
            if(Objects.nonNull(propertyConfig)){
                // The same property config object is registered globally and indexed by version,
                // so both views refer to one instance.
                this.globalPropertyConfig.registryPropertyConfig(propertyConfig);
                this.bankVersionMapPropertyConfig.put(bankVersionID, propertyConfig);
            }
            //生流水规则
            this.receiptMatchRuleMap.put(bankVersionID, bankMetaDataCollector.getDetailNoRule());
            // 构建银行版本对象
            BankVersion bankVersion = new BankVersion();
            // The BankVersion keeps this call's own login list, while bankVersionMapConfig may
            // hold the merged list for the same ID.
            bankVersion.setBankLoginConfigs(bankLoginConfigs);
            bankVersion.setBankConfigs(bankConfigs);
            bankVersion.setBankVersionID(bankVersionID);
            bankVersion.setBankName(bankVersionMetaInfo.getBankName());
            bankVersion.setBankVersionMetaInfo(bankVersionMetaInfo);
            bankVersion.setConcurrentCount(bankVersionMetaInfo.getConcurrentCount());
            bankVersion.setBizImplClasses(bizImplClasses);
            bankVersion.setBatchSeqIDClasses(batchSeqIDClasses);
            bankVersion.setDetailSeqIDClasses(detailSeqIDClasses);
            bankVersion.setPropertyConfig(propertyConfig);
            bankVersion.setBankVersionName(bankVersionMetaInfo.getBankVersionName());
            // Every version registered here starts as available, and the property function items
            // start as null.
            bankVersion.setAvailable(true);
            bankVersion.setShowInJdy(bankMetaDataCollector.showInJdy());//是否在集成界面显示
            bankVersion.setBankPropertyFunItems(null);
            //是否对账
            bankVersion.setSupportReconciliation(bankVersionMetaInfo.isSupportReconciliation());
            //是否按账号对账
            bankVersion.setReconciliationOfAccNo(bankVersionMetaInfo.isReconciliationOfAccNo());
            // 断点续传是否排除当天数据
            bankVersion.setBreakRemoveTodayDetail(bankVersionMetaInfo.isBreakRemoveTodayDetail());

            /*
                建立与实现类的映射. 前置机实现多个业务接口；数据结构 map , key -> 业务接口; value -> 集合list , 但是一般有且只有一个业务实现
             */
            // Map<Class<业务接口>, List<Class<接口实现类>>> map;
            Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap = Maps.newHashMapWithExpectedSize(8);
            // 处理业务接口
            this.bizInterfaceList.forEach(bizInterface -> {
                // Each implementation class is listed under every known interface it implements.
                // Example: interfaces [IA, IB] and classes [X implements IA, Y implements IA and
                // IB] give implMap {IA:[X, Y], IB:[Y]}. The list order follows bizImplClasses, and
                // that order decides which class the match fallback tries first.
                bizImplClasses.forEach(implClass1 -> {
                    //isAssignableFrom : 是 bizInterface的子接口或实现类
                    if (bizInterface.isAssignableFrom(implClass1)) {
                        //一个业务接口 多个业务实现类
                        if (implMap.containsKey(bizInterface)) {
                            List<Class<? extends IBankService>> implList = implMap.get(bizInterface);
                            implList.add(implClass1);
                        } else {
                            List<Class<? extends IBankService>> implList = Lists.newArrayList();
                            implList.add(implClass1);
                            implMap.put(bizInterface, implList);
                        }
                    }
                });
            });

            // Interfaces that no class implements get no key, which is how the lookup methods tell
            // that a version does not support an interface.
            bankVersion.setImplMap(implMap);
            // bankVersion汇总 bankVersionID -> bankVersion.class
            this.bankVersionMap.put(bankVersionID, bankVersion);
            //将bankVersion分入对应bank中  bankShortName -> bankVersion
            if (this.bankMap.containsKey(bankShortName)) {
                // Versions with the same short name share one Bank. Later versions only add their
                // keywords and themselves, so name and description come from the first version
                // registered.
                Bank bank = this.bankMap.get(bankShortName);
                bank.addBankNameKeyWord(keyNames);
                bank.addBankVersion(bankVersion);
            } else {
                Bank bank = new Bank();
                bank.setBankName(bankVersionMetaInfo.getBankName());
                bank.setBankShortName(bankShortName);
                bank.setBankDescription(bankVersionMetaInfo.getDescription());
                bank.setBankNameKeyWords(keyNames);
                bank.addBankVersion(bankVersion);
                this.bankMap.put(bankShortName, bank);
            }

            // 加载业务实现
            for (List<Class<? extends IBankService>> implClassList : implMap
                    .values()) {
                // Instances are created eagerly and keyed by class, so a class used by several
                // bank versions is instantiated once and shared by all of them.
                for (Class<? extends IBankService> implClass : implClassList) {
                    // 如果实现类 已经包含在 Map<Class<? extends IBankService>, IBankService>, 就不需要重新实例化了
                    if (!this.bizImplClass2Impl.containsKey(implClass)) {
                        try {
                            // Needs an accessible no-argument constructor; a failure is logged and
                            // the class stays out of the cache, so getImpl(Class) will try again
                            // on first use.
                            IBankService impl = implClass.newInstance();
                            this.bizImplClass2Impl.putIfAbsent(implClass, impl);
                        } catch (Exception e) {
                            logger.warn("业务实现类，实例化失败", e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Reached by failures outside the per-class instantiation, including Errors; only this
            // version's registration is cut short.
            logger.error("业务实现类，实例化失败", e);
        }
    }

    /**
     * Looks the bean up through the Spring context on every call, so it can only be used once that
     * context is running.
     */
    public static BankBundleManager getInstance() {
        return SpringContextUtil.getBean(BankBundleManager.class);
    }

    /**
     * 根据前置机版本ID得到银行简码
     */
    public String getBankShortName(String bankVersionId) {
        // A linear scan with a case-insensitive comparison, while the map-based lookups in this
        // class are case-sensitive. Example: "abc01" finds a version registered as "ABC01" here,
        // but getImpl("abc01", ...) does not. Returns null when no version matches.
        for (Map.Entry<String, Bank> entry : this.bankMap.entrySet()) {
            Bank bank = entry.getValue();
            for (BankVersion version : bank.getBankVersions()) {
                if (version.getBankVersionID().equalsIgnoreCase(bankVersionId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * 根据银行版本编码获取插件
     */
    public <T extends BankMetaDataCollector> T getBankMetaDataCollectorImpl(String bankVersionID) {
        // The containsKey test is exact, but the search below compares case-insensitively. The
        // context is set to this ID before any collector getter is called.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            initEBContext(bankVersionID);
            BankMetaDataCollector impl = null;
            // Reused for each collector: cleared, then filled with that collector's main meta info
            // and all extension infos, so a collector matches through either kind.
            List<BankVersionMetaInfo> bankVersionExtMetaInfos = new ArrayList<>(16);
            for (BankMetaDataCollector metaDataCollector : this.bankMetaDataCollectorList) {
                bankVersionExtMetaInfos.clear();
                if (metaDataCollector.getBankVersionMetaInfo() != null) {
                    bankVersionExtMetaInfos.add(metaDataCollector.getBankVersionMetaInfo());
                }
                if (metaDataCollector.getBankVersionExtMetaInfos() != null) {
                    bankVersionExtMetaInfos.addAll(metaDataCollector.getBankVersionExtMetaInfos());
                }
                for (BankVersionMetaInfo bankVersionMetaInfo : bankVersionExtMetaInfos) {
                    if (bankVersionID.equalsIgnoreCase(bankVersionMetaInfo.getBankVersionID())) {
                        impl = metaDataCollector;
                        return (T) impl;
                    }
                }
            }
            // Only reached when the ID is registered but no collector in the list declares it any
            // more, in which case impl is still null.
            return (T) impl;
        }
        return null;
    }

    /**
     * bankVersionID : 银行版本编码
     */
    public <T extends IBankService> T getImpl(String bankVersionID, Class<T> bizInterface, Object request) {
        // Unknown version IDs always throw; an unsupported interface throws too, except that an
        // interface whose simple name is "IPretreat" yields null instead.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 银行是否支持该业务接口
            List<Class<? extends IBankService>> implClassList = bankVersion.getImplMap().get(bizInterface);
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                // 如果是前置操作，则不抛出异常
                if (!Objects.equals("IPretreat", bizInterface.getSimpleName())) {
                    throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString(
                            "bankVersionID:%1$s 银行不支持该业务接口%2$s。", "BankBundleManager_31",
                            "ebg-receipt-common"), bankVersionID, bizInterface.getSimpleName()));
                }
                return null;
            } else {
                // 根据bizInterface和request匹配实现类
                return (T) this.getImpl(bizInterface, implClassList, request);
            }
        } else {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的 bankVersionID：%s"
                    , "BankBundleManager_15", "ebg-receipt-common"), bankVersionID));
        }
    }

    /**
     * 获取需要同步账户接口
     */
    public <T extends IBankService> T getSyncAccountImpl(String bankVersionID, Class<T> bizInterface) {
        // Returns null instead of throwing both for an unknown version and for an unsupported
        // interface. Selection passes a null request, so the parameter type check is skipped.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 银行是否支持该业务接口
            List<Class<? extends IBankService>> implClassList = bankVersion.getImplMap().get(bizInterface);
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                return null;
            }
            // 根据bizInterface匹配实现类
            return (T) this.getImpl(bizInterface, implClassList, null);

        } else {
            return null;
        }
    }

    /**
     * 获取特定接口实现，无需request
     */
    public <T extends IBankService> T getImplByClassName(String bankVersionID, Class<T> bizInterface, String implClassName) {
        // Checked before the version lookup, so a null class name throws even for an unknown
        // bankVersionID.
        if (implClassName == null) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString(
                    "bankVersionID：%s的接口实现类为空，请通过日志检查", "BankBundleManager_16", "ebg-receipt-common"), bankVersionID));
        }
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 获取银行的该业务实现
            List<Class<? extends IBankService>> implClassList = bankVersion.getImplMap().get(bizInterface);
            // 银行没有 该业务
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("bankVersionID:%1$s 银行不支持该业务接口%2$s。", "BankBundleManager_31",
                        "ebg-receipt-common"), bankVersionID, bizInterface.getSimpleName()));
            }
            Class<? extends IBankService> implClass = null;
            // 银行的该业务实现类包含implClassName
            implClass = implClassList.stream().filter(impl -> impl.getName().equals(implClassName)).findFirst()
                    .orElseThrow(() -> EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("bankVersionID:%1$s " +
                            "银行不支持该业务接口%2$s。", "BankBundleManager_31",
                            "ebg-receipt-common"), bankVersionID, bizInterface.getSimpleName())));
            return (T) this.getImpl(implClass);
        } else {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的 bankVersionID：%s。",
                    "BankBundleManager_22", "ebg-receipt-common"), bankVersionID));
        }
    }


    /**
     * 获取 IBankServiceDesc 接口的实现类，没有实现时返回 null
     */
    public <T extends IBankServiceDesc> T getImplOrNull(String bankVersionID, Class<T> bizInterface) {
        // Always takes the first class listed for the interface, without routing or match, so the
        // choice depends on the plug-in's class order.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 获取银行的该业务实现
            List<Class<? extends IBankService>> implClassList = bankVersion.getImplMap().get(bizInterface);
            // 银行没有 该业务
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                return null;
            }
            return (T) getImpl(implClassList.get(0));
        } else {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的 bankVersionID：%s。",
                    "BankBundleManager_22", "ebg-receipt-common"), bankVersionID));
        }
    }

    /**
     * 获取批次流水号生成类的新实例，没有实现时返回 null
     */
    public <T extends IBankServiceDesc> T getBatchSeqIdImplOrNull(String bankVersionID) {
        // Builds a new instance on every call instead of using the shared cache. An instantiation
        // failure is logged and returns null, the same as having no class configured.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 获取银行的该业务实现
            List<Class<? extends IBankBatchSeqIDCreator>> implClassList = bankVersion.getBatchSeqIDClasses();

            // 银行没有 该业务
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                return null;
            }
            IBankBatchSeqIDCreator impl = null;
            try {
                impl = implClassList.get(0).newInstance();
            } catch (Exception e) {
                logger.warn("业务实现类，实例化失败", e);
            }
            return (T) impl;
        } else {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的 bankVersionID：%s。",
                    "BankBundleManager_22", "ebg-receipt-common"), bankVersionID));
        }
    }

    /**
     * 获取明细流水号生成类的新实例，没有实现时返回 null
     */
    public <T extends IBankServiceDesc> T getDetailSeqIdImplOrNull(String bankVersionID) {
        // Same pattern as the batch variant: the first detail sequence class is freshly
        // instantiated on each call, and failures return null after a warning.
        if (this.bankVersionMap.containsKey(bankVersionID)) {
            // 得到银行信息
            BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
            // 获取银行的该业务实现
            List<Class<? extends IBankDetailSeqIDCreator>> implClassList = bankVersion.getDetailSeqIDClasses();

            // 银行没有 该业务
            if (Objects.isNull(implClassList) || implClassList.isEmpty()) {
                return null;
            }

            IBankDetailSeqIDCreator impl = null;
            try {

                impl = implClassList.get(0).newInstance();
            } catch (Exception e) {
                logger.warn("业务实现类，实例化失败", e);
            }
            return (T) impl;
        } else {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的 bankVersionID：%s",
                    "BankBundleManager_15", "ebg-receipt-common"), bankVersionID));
        }
    }

    /**
     * 获取银行版本的账号登录配置
     */
    public List<BankLoginConfig> getBankLoginConfig(String bankVersionID) {
        // May return null both for an unknown ID and for a plug-in that declared no login
        // parameters.
        return this.bankVersionMapConfig.get(bankVersionID);
    }

    /**
     * 获取银行版本的密码、证书配置
     */
    public List<BankConfig> getBankConfig(String bankVersionID) {
        // Holds the list from the last registration for this ID, since password/certificate
        // configs are overwritten rather than merged.
        return this.bankPwdCertMapConfig.get(bankVersionID);
    }

    // 获取 业务实现类
    public IBankService getImpl(Class<? extends IBankService> implClass) {
        // 单例模式,唯一存在的业务实例
        if (this.bizImplClass2Impl.containsKey(implClass)) {
            return bizImplClass2Impl.get(implClass);
        }
        IBankService impl = null;
        try {
            impl = implClass.newInstance();
        } catch (Exception e) {
            logger.warn("业务实现类，实例化失败", e);
        }
        if (impl != null) {
            // putIfAbsent keeps any instance another thread stored first; the caller still
            // receives the one created here.
            bizImplClass2Impl.putIfAbsent(implClass, impl);
        }
        return impl;
    }

    /**
     * Only the first configured matcher is checked, in this order: sub-business type, use,
     * explanation, then extData. Example: a route with both a sub-business value and a use value
     * compares only request.subBizType. A route with none of them matches any request.
     */
    private boolean routeMatch(Object request, BankInterfaceRoute route) {
        boolean result = true;
        if (Objects.nonNull(route.getSubBizMatchValue())) {
            result = result && RouteMatchType.getMatchType(route.getSubBizMatchType())
                    .match(route.getSubBizMatchValue(),
                            FieldUtils.getFieldValue(request, "subBizType"));
        } else if (Objects.nonNull(route.getUseMatchValue())) {
            result = result && RouteMatchType.getMatchType(route.getUseMatchType())
                    .match(route.getUseMatchValue(), FieldUtils.getFieldValue(request, "use"));
        } else if (Objects.nonNull(route.getExplanationMatchValue())) {
            result = result && RouteMatchType.getMatchType(route.getExplanationMatchType())
                    .match(route.getExplanationMatchValue(),
                            FieldUtils.getFieldValue(request, "explanation"));
        } else if (Objects.nonNull(route.getExtData())) {
            // Every RouteMeta must match (logical AND). Once one fails, the && short-circuits and
            // later matchers are not evaluated, so the field read is skipped too.
            List<RouteMeta> routeMetas = JsonUtil.json2Array(route.getExtData(), RouteMeta.class);
            for (RouteMeta meta : routeMetas) {
                result = result && RouteMatchType.getMatchType(meta.getMatchType())
                        .match(meta.getMatchFieldValue(),
                                FieldUtils.getFieldValue(request, meta.getMatchFieldName()));
            }
        }
        return result;
    }

    /**
     * 从实现类集合中筛选出实现类
     */
    private IBankService getImpl(Class<?> interfaceClass, List<Class<? extends IBankService>> implClassList, Object request) {
        //只有一个匹配
        if (implClassList.size() == 1) {
            return getImpl(implClassList.get(0));
        }
        // The route is looked up with the customer and bank version IDs from the current context,
        // so the caller must have set them; the interface is identified by its fully qualified
        // name.
        String customID = EBContext.getContext().getCustomID();
        String bankVersionID = EBContext.getContext().getBankVersionID();
        BankInterfaceRoute route = this.routeService.getRoute(customID, bankVersionID, interfaceClass.getName());
        //有路由配置，并且匹配符合
        IBankService impl = null;
        // A route is used only if it exists, its matcher accepts the request, and its class name
        // is one of this version's candidates; otherwise impl stays null and the fallback runs.
        if (Objects.nonNull(route) && routeMatch(request, route)) {
            impl = implClassList.stream()
                    .filter(implClass -> implClass.getName().equals(route.getClassName()))
                    .findFirst()
                    .map(this::getImpl)
                    .orElse(null);
        }
        if (Objects.isNull(impl)) {
            checkMatchParameterType(interfaceClass, request);
            // Fallback: instantiates or fetches candidates in list order and returns the first
            // whose match(request) is true. A candidate that cannot be instantiated reaches the
            // filter as null. If none matches, a pre-check exception is thrown.
            impl = implClassList.stream()
                    .map(this::getImpl)
                    .filter(implClassObj -> implClassObj.match(request))
                    .findFirst()
                    .orElseThrow(() -> EBExceiptionUtil.preCheckException(ResManager.loadKDString("没有匹配的业务实现类。", "BankBundleManager_17",
                            "ebg-receipt-common")));
        }
        return impl;
    }

    /**
     * 参数类型检查
     */
    private void checkMatchParameterType(Class<?> interfaceClass, Object request) {
        // getMethods includes inherited public methods, and the first method named "match" found
        // decides the expected type; overloads beyond that first one are not considered.
        Method[] methods = interfaceClass.getMethods();
        String methodName = "match";
        Method matchMethod = null;
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                matchMethod = method;
                break;
            }
        }
        if (matchMethod != null) {
            Class<?>[] classes = matchMethod.getParameterTypes();
            // A null request or a parameterless match method skips the check. A wrong type fails
            // checkArgument with an IllegalArgumentException naming the expected and actual simple
            // class names.
            if (classes != null && classes.length > 0 && request != null) {
                Class<?> parameterType = matchMethod.getParameterTypes()[0];
                Preconditions.checkArgument(parameterType.isInstance(request),
                        String.format(ResManager.loadKDString("传入的参数类型不正确，预期%1$s，实际%2$s。", "BankBundleManager_32",
                                "ebg-receipt-common"), parameterType.getSimpleName(),
                                request.getClass().getSimpleName()));
            }
        }
    }

    // 根据前置机版本id得到银行名称关键词
    public List<String> getBankKeyWords(String bankVersionID) {
        // Unknown IDs get a new empty list instead of null, so callers can iterate without a null
        // check.
        BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
        if (Objects.nonNull(bankVersion)) {
            return bankVersion.getBankVersionMetaInfo().getKeyNames();
        }
        return Lists.newArrayList();
    }

    // 根据前置机版本id得到银行版本名称
    public String getBankVersionName(String bankVersionID) {
        // Unknown IDs yield an empty string rather than null.
        BankVersion bankVersion = this.bankVersionMap.get(bankVersionID);
        if (Objects.nonNull(bankVersion)) {
            return bankVersion.getBankVersionName();
        }
        return "";
    }

    public Collection<Bank> getBanks(){
        // Returns a view of the map's values, so later registrations show up in it and nothing is
        // copied.
        return this.bankMap.values();
    }

    public Collection<BankVersion> getBankVersions(){
        return this.bankVersionMap.values();
    }

    public List<AtomicBizMeta> getBizMetas(){
        return this.bizMetas;
    }

    public Collection<IBankService> getBankImpl(){
        // One entry per implementation class instantiated so far, whether created during init or
        // later by getImpl(Class).
        return this.bizImplClass2Impl.values();
    }


    /**
     获取回单匹配规则，没有配置时返回空 Map
     */
    public Map<String, String> getReceiptRule(String bankVersion) {
        // Looks up the plug-in's rule set by exact version ID and takes its "receipt_default"
        // entry. When the version or that entry is missing, the caller gets a fresh empty map, and
        // writes to it are not stored anywhere.
        if (this.receiptMatchRuleMap.containsKey(bankVersion)) {
            Map<String, String> ruleMap = this.receiptMatchRuleMap.get(bankVersion).get("receipt_default");
            return ruleMap == null ? Maps.newHashMapWithExpectedSize(1) : ruleMap;
        } else {
            return Maps.newHashMapWithExpectedSize(1);
        }
    }


}
