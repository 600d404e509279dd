/*
 * Builds configuration objects by reading values from several config repositories and copying them
 * into the fields marked with @EBConfigMark on a class carrying @EBConfigMarkType. The login-based
 * buildConfig gathers receipt, EBG, global and business rows and pushes them into the request's
 * bank parameters. Fields are then filled from those bank parameters, and a per-login running flag
 * lets later calls in the same request skip the database. The global and business builders instead
 * look each field up directly in their own row list. Every builder wraps any failure in
 * ConfigUnhandleException.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.exception.ConfigUnhandleException;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;
import kd.ebg.receipt.common.framework.receipt.reflect.FieldOperateFactory;
import kd.ebg.receipt.common.model.receipt.EBConfig;
import kd.ebg.receipt.common.model.receipt.GlobalObjectParamConfig;
import kd.ebg.receipt.common.model.repository.receipt.EBConfigRepository;
import kd.ebg.receipt.common.model.repository.receipt.GlobalConfigRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 构建配置信息
 *
 */
@Component
public class EBConfigBuilder {

    /**
     * Used only by getConfigFromDB, for the per-login EBG and receipt rows.
     */
    @Autowired
    private EBConfigRepository ebConfigRepository;

    /**
     * Used by all three loaders, for tenant-wide global rows and business rows keyed by bank
     * version.
     */
    @Autowired
    private GlobalConfigRepository globalConfigRepository;

    /**
     * 已经弃用，使用属性注入即可
     *
     * @return
     * @deprecated
     */
    @SdkDeprecated
    public static EBConfigBuilder getInstance() {
        // Looks the instance up in the Spring context instead of relying on injection.
        return SpringContextUtil.getBean(EBConfigBuilder.class);
    }

    /**
     * 构建配置信息
     *
     * @param cls <p>
     *            指定的映射类
     * @param loginId
     * @param <T> <p>
     *            指定构建的配置类
     * @return 构建好的映射类
     * @deprecated
     */
    @SdkDeprecated
    public <T> T buildConfig(Class<T> cls, String loginId) {

        // The context supplies the bank version, the current login and the customer id that scope
        // the queries.
        EBContext context = EBContext.getContext();
        T t = null;
        try {

            EBConfigMarkType type = cls.getAnnotation(EBConfigMarkType.class);
            if (null == type) {
                throw new ConfigUnhandleException(ResManager.loadKDString("配置类必须有@EBConfigMarkType注解。", "EBConfigBuilder_0", "ebg-receipt-common", new Object[0]));
            }
            String bankVersionID = type.bankVersionID();
            // 基于当前bankVersionID
            if (type.configType().isBasedOnContext()) {
                // Context-based config types replace the annotation's bank version with the one of
                // the current request.
                bankVersionID = context.getBankVersionID();
            }

            if (EBGStringUtils.isEmpty(loginId)) {
                // With no login given, the first login of the bank version is assumed, e.g.
                // bankVersionID "V1" gives loginId "V1-1".
                loginId = bankVersionID + "-1";
            }

            // Needs an accessible no-argument constructor; a reflection failure is caught below
            // and wrapped.
            t = cls.newInstance();
            List<EBConfig> configs = new ArrayList<>(1);

            // The flag key is per login, e.g. "V1-1_config".
            String cacheName = String.format("%s_config", loginId);
            // Guarantees a parameter holder exists before the cache check, so the bank-parameter
            // reads below have somewhere to go.
            IParameter parameter = EBContext.getContext().getParameter(); //框架上下文
            if (parameter == null) {
                parameter = new ParameterImpl();
                EBContext.getContext().setParameter(parameter);
            }

            // The "<loginId>_config" flag is set at the end of this method. On a later call for
            // the same login in the same request, while that login is still the one loaded in the
            // context, the database and the context reset are skipped, configs stays empty, the
            // loop below does nothing, and fields come from the bank parameters stored earlier.
            if (EBGStringUtils.isEmpty(RequestContextUtils.getRunningParam(cacheName))
                    || !loginId.equals(context.getBankLoginID())) {
                // Reloading happens when the flag is absent or the context holds a different
                // login, so switching logins always refetches.
                configs = getConfigFromDB(bankVersionID, loginId, context.getCustomID());
                // 重新将参数设置到EBContext中
                context.setBankLoginID(loginId);
                // 重新初始化框架参数，失败时使用空参数
                try {
                    // The parameters are rebuilt for the newly set login; any error, including an
                    // Error, falls back to an empty parameter set.
                    EBContext.initParameter();
                } catch (Throwable e) {
                    parameter = new ParameterImpl();
                    EBContext.getContext().setParameter(parameter);

                }

            }

            // 避免重复解密
            ParameterImpl iParameter = (ParameterImpl) RequestContextUtils.getParameter();

            // A field is only set while its bank parameter is still empty, so the first non-empty
            // row wins: receipt rows beat EBG rows, which beat global and business rows. If a
            // receipt row and an EBG row both hold "pwd", only the receipt value is kept.
            for (EBConfig config : configs) {
                if (EBGStringUtils.isEmpty(iParameter.getBankParameter(config.getFieldName()))
                        && EBGStringUtils.isNotEmpty(config.getFieldValue())) {
                    String configValue = config.getFieldValue();
                    // 未设置配置类型时，等同密码的处理方式
                    if (EBGStringUtils.isEmpty(config.getConfigType())) {
                        // Rows without a config type are run through AESUtil.unencryptedDesEncrypt
                        // keyed by the row id, as password rows are. Global and business rows are
                        // tagged TEXT in getConfigFromDB, so they pass through as stored.
                        configValue = AESUtil.unencryptedDesEncrypt(configValue, config.getId() + "");
                    } else if (ConfigInputType.PASSWORD.getInputType().equalsIgnoreCase(config.getConfigType())) {
                        configValue = AESUtil.unencryptedDesEncrypt(configValue, config.getId() + "");
                    }
                    iParameter.setBankParameter(
                            config.getFieldName(),
                            configValue);
                }
            }

            // Set even when configs is empty, so the next call for this login in the same request
            // takes the cached path.
            RequestContextUtils.setRunningParam(cacheName, "true");
            // isBankLogin true makes setFieldValue read bank parameters rather than the configs
            // list, which is why the cached path still fills fields.
            setFieldValue(t, cls, configs, true);

        } catch (Exception e) {
            // Also rewraps the ConfigUnhandleException from the missing-annotation check.
            throw new ConfigUnhandleException(e);
        }
        return t;
    }

    /**
     * 构建全局回单配置信息
     *
     * @param cls <p>
     *            指定的映射类
     * @param <T> <p>
     *            指定构建的配置类
     * @return 构建好的映射类
     */
    @SdkDeprecated
    public <T> T buildConfig(Class<T> cls) {

        // The tenant comes from the platform RequestContext, not from EBContext, so no bank
        // context is required.
        String customID = RequestContext.get().getTenantId();
        T t = null;
        try {

            EBConfigMarkType type = cls.getAnnotation(EBConfigMarkType.class);
            if (null == type) {
                throw new ConfigUnhandleException(ResManager.loadKDString("配置类必须有@EBConfigMarkType注解。", "EBConfigBuilder_0", "ebg-receipt-common", new Object[0]));
            }

            // Global rows are passed straight to setFieldValue and are not written into bank
            // parameters.
            List<EBConfig> configs = getGlobalConfigFromDB(customID);
            t = cls.newInstance();
            setFieldValue(t, cls, configs, false);
        } catch (Exception e) {
            throw new ConfigUnhandleException(e);
        }
        return t;
    }

    /**
     * Builds a config from business rows of one bank version for the context's customer; the
     * annotation is checked but its bank version is not used.
     */
    public <T> T buildBusinessConfig(Class<T> cls, String bankVersionid) {
        EBContext context = EBContext.getContext();
        T t = null;
        try {

            EBConfigMarkType type = cls.getAnnotation(EBConfigMarkType.class);
            if (null == type) {
                throw new ConfigUnhandleException(ResManager.loadKDString("配置类必须有@EBConfigMarkType注解。", "EBConfigBuilder_0", "ebg-receipt-common", new Object[0]));
            }

            List<EBConfig> configs = getBusinessConfigFromDB(context.getCustomID(), bankVersionid);
            t = cls.newInstance();
            setFieldValue(t, cls, configs, false);
        } catch (Exception e) {
            throw new ConfigUnhandleException(e);
        }
        return t;
    }

    /**
     * 设置字段值
     *
     * @param obj
     * @param tClass
     * @param isBankLogin
     * @param <T>
     */
    private <T> void setFieldValue(T obj, Class<T> tClass, List<EBConfig> ebConfigs, boolean isBankLogin) {

        // getDeclaredFields covers only fields declared on this class, not inherited ones.
        Field[] fields = tClass.getDeclaredFields();

        for (Field field : fields) {
            EBConfigMark config = field.getAnnotation(EBConfigMark.class);
            if (null != config) {
                String fileName = field.getName();
                // A non-empty name on the mark overrides the Java field name as the lookup key.
                if (EBGStringUtils.isNotEmpty(config.name())) {
                    fileName = config.name();
                }
                String value;
                if (isBankLogin) {
                    value = RequestContextUtils.getBankParameterValue(fileName);
                } else {
                    value = getFieldValue(config.dataType(), fileName, ebConfigs);
                }


                if (EBGStringUtils.isEmpty(value)) {
                    // The annotation default is used when the lookup yields null or empty.
                    value = config.defaultValue();
                }
                String name = field.getType().getName();
                // Integer fields get "" when the value is not a valid int, e.g. "12" is kept but
                // "12a" or null becomes "". Converting the value to the field type is left to
                // FieldOperateFactory.
                if ("java.lang.Integer".equalsIgnoreCase(name) || "int".equalsIgnoreCase(name)) {
                    boolean isIntValue = true;
                    try {
                        Integer.parseInt(value);
                        isIntValue = true;
                    } catch (Throwable e) {
                        isIntValue = false;
                    }
                    if (!isIntValue) {
                        value = "";
                    }

                }
                FieldOperateFactory.setFieldValue(field, obj, value);
            }

        }
    }

    /**
     * Returns the first row whose name matches, or "" when none does. The PASSWORD data type
     * decrypts through AESUtil.unencryptedDesEncrypt keyed by the row id.
     */
    private String getFieldValue(ConfigDataType type, String fieldName, List<EBConfig> ebConfigs) {
        String value = "";
        for (EBConfig config : ebConfigs) {
            if (!fieldName.equals(config.getFieldName())) {
                continue;
            }
            value = config.getFieldValue();
            // 处理加密字段
            if (Objects.equals(type.getName(), ConfigDataType.PASSWORD.getName())) {
                value = AESUtil.unencryptedDesEncrypt(value, String.valueOf(config.getId()));
            }
            break;
        }
        return value;
    }

    /**
     * Receipt-level global rows are added before EBG-level ones, so with getFieldValue's
     * first-match rule the receipt row wins on a duplicate key. No id or config type is copied.
     */
    private List<EBConfig> getGlobalConfigFromDB(String customNo) {

        List<GlobalObjectParamConfig> receiptGlobalObjectParamConfig = globalConfigRepository.findGlobalReceiptConfigByCustomID(customNo);
        List<EBConfig> globalReceiptConfigs = new ArrayList<>(4);
        receiptGlobalObjectParamConfig.forEach(o -> {
            EBConfig ebConfig = new EBConfig();
            ebConfig.setFieldValue(o.getAttrValue());
            ebConfig.setFieldName(o.getAttrKey());
            globalReceiptConfigs.add(ebConfig);
        });

        List<GlobalObjectParamConfig> ebgGlobalEBGConfigByCustomID = globalConfigRepository.findGlobalEBGConfigByCustomID(customNo);
        ebgGlobalEBGConfigByCustomID.forEach(o -> {
            EBConfig ebConfig = new EBConfig();
            ebConfig.setFieldValue(o.getAttrValue());
            ebConfig.setFieldName(o.getAttrKey());
            globalReceiptConfigs.add(ebConfig);
        });
        return globalReceiptConfigs;
    }

    /**
     * 获取配置信息
     *
     * @param bankVersionId <p>
     *                      DataEntity中BankVersionID
     * @param loginId
     * @param customNo
     * @return
     */
    private List<EBConfig> getConfigFromDB(String bankVersionId, String loginId, String customNo) {


        //回单配置
        List<GlobalObjectParamConfig> receiptGlobalObjectParamConfig = globalConfigRepository.findGlobalReceiptConfigByCustomID(customNo);
        // The EBG and receipt rows are scoped by bank version, login and customer, while the
        // global receipt rows depend only on the customer.
        List<EBConfig> ebgConfigs = ebConfigRepository.findEGBConfigByBankVersionIDAndBankLoginIdAndCustomId(bankVersionId, loginId, customNo);

        List<EBConfig> receiptConfigs = ebConfigRepository.findReceiptConfigByBankVersionIDAndBankLoginIdAndCustomId(bankVersionId, loginId, customNo);
        List<GlobalObjectParamConfig> globalObjectParamConfig = globalConfigRepository.findBusinessConfigByCustomIDAndFromId(customNo, bankVersionId);

        // The order of this list decides precedence in buildConfig: receipt, then EBG, then global
        // receipt, then business.
        List<EBConfig> allConfig = new ArrayList<>(16);
        List<EBConfig> globalReceiptConfigs = new ArrayList<>(4);
        receiptGlobalObjectParamConfig.forEach(o -> {
            EBConfig ebConfig = new EBConfig();
            ebConfig.setId(o.getId());
            ebConfig.setFieldValue(o.getAttrValue());
            ebConfig.setFieldName(o.getAttrKey());
            // Tagging these rows TEXT keeps them out of the decryption branch in buildConfig.
            ebConfig.setConfigType(ConfigInputType.TEXT.getInputType());
            globalReceiptConfigs.add(ebConfig);
        });
        globalObjectParamConfig.forEach(o -> {
            EBConfig ebConfig = new EBConfig();
            ebConfig.setId(o.getId());
            ebConfig.setFieldValue(o.getAttrValue());
            ebConfig.setFieldName(o.getAttrKey());
            ebConfig.setConfigType(ConfigInputType.TEXT.getInputType());
            globalReceiptConfigs.add(ebConfig);
        });
        allConfig.addAll(receiptConfigs);
        allConfig.addAll(ebgConfigs);
        allConfig.addAll(globalReceiptConfigs);

        return allConfig;
    }

    /**
     * The rows go through a second list before being copied into the result, so the returned list
     * simply holds the business rows in repository order.
     */
    private List<EBConfig> getBusinessConfigFromDB(String customNo, String bankVersionId) {
        List<GlobalObjectParamConfig> globalObjectParamConfig = globalConfigRepository.findBusinessConfigByCustomIDAndFromId(customNo, bankVersionId);
        List<EBConfig> allConfig = new ArrayList<>(16);
        List<EBConfig> globalReceiptConfigs = new ArrayList<>(4);
        globalObjectParamConfig.forEach(o -> {
            EBConfig ebConfig = new EBConfig();
            ebConfig.setId(o.getId());
            ebConfig.setFieldValue(o.getAttrValue());
            ebConfig.setFieldName(o.getAttrKey());
            globalReceiptConfigs.add(ebConfig);
        });

        allConfig.addAll(globalReceiptConfigs);
        return allConfig;
    }


}
