package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.receipt.GlobalObjectParamConfig;
import kd.ebg.receipt.common.model.repository.receipt.GlobalConfigRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Holds the registered property configurations and answers the current value of their items.
 * <p>
 * A value is looked up in this order, the first one found wins:
 * <ol>
 * <li>values set in this process through setConfigValues;</li>
 * <li>the tenant's stored properties (aqap_object_properties): object_name = the item's owner (the
 * config id, e.g. a bank version id or "system"), object_id = the object id asked for, or
 * "common_business" when none, attr_key = the item's key;</li>
 * <li>for lookups without an object id, the configuration (ConfigurationUtil, i.e. system
 * properties) under the item's key;</li>
 * <li>the item's default values.</li>
 * </ol>
 * Several values are stored comma separated.
 */
@Component
public class GlobalPropertyConfig {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GlobalPropertyConfig.class);

    public static final String COMMON_OBJECT_ID = "common_business";

    // config id -> config
    private final Map<String, PropertyConfig> propertyConfigMap = Maps.newConcurrentMap();

    // owner|objectId|key -> values set in this process
    private final Map<String, List<String>> configValues = Maps.newConcurrentMap();

    /**
     * The container's bean, so BankBundleManager and the items share one object.
     */
    public static GlobalPropertyConfig getInstance() {
        return SpringContextUtil.getBean(GlobalPropertyConfig.class);
    }

    @PostConstruct
    public void init() {
        registryPropertyConfig(new SystemPropertyConfig());
    }

    /**
     * Registers a config under its id; each item learns its config and owner (a config registered
     * again replaces the earlier one).
     */
    public void registryPropertyConfig(PropertyConfig propertyConfig) {
        if (propertyConfig == null) {
            return;
        }
        String configID = propertyConfig.getPropertyConfigID();
        List<PropertyConfigItem> items = propertyConfig.getAllPropertyConfigItems();
        if (items != null) {
            for (PropertyConfigItem item : items) {
                if (item == null) {
                    continue;
                }
                item.set_propertyConfig(propertyConfig);
                if (EBGStringUtils.isEmpty(item.getOriginalOwner())) {
                    item.setOriginalOwner(configID);
                }
            }
        }
        propertyConfigMap.put(configID, propertyConfig);
        logger.info("注册动态属性配置：{}", configID);
    }

    public String getConfigValue(PropertyConfigItem item) {
        return getConfigValue(item, null);
    }

    /**
     * The values joined by ",", or null when there is none.
     */
    public String getConfigValue(PropertyConfigItem item, String objectID) {
        List<String> values = getConfigValues(item, objectID);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return String.join(",", values);
    }

    public List<String> getConfigValues(PropertyConfigItem item) {
        return getConfigValues(item, null);
    }

    /**
     * See the class comment for the lookup order. Returns an empty list when nothing is found and the
     * item has no default.
     */
    public List<String> getConfigValues(PropertyConfigItem item, String objectID) {
        if (item == null || EBGStringUtils.isEmpty(item.getKey())) {
            return new ArrayList<>(1);
        }
        String owner = getOwner(item);
        String objectId = EBGStringUtils.isEmpty(objectID) ? COMMON_OBJECT_ID : objectID;

        List<String> values = configValues.get(valueKey(owner, objectId, item.getKey()));
        if (values != null) {
            return new ArrayList<>(values);
        }

        String stored = findStoredValue(owner, objectId, item.getKey());
        if (stored != null) {
            return split(stored);
        }

        if (EBGStringUtils.isEmpty(objectID)) {
            String configured = ConfigurationUtil.getString(item.getKey());
            if (EBGStringUtils.isNotEmpty(configured)) {
                return split(configured);
            }
        }

        if (item.getDefaultValues() != null) {
            return new ArrayList<>(item.getDefaultValues());
        }
        return new ArrayList<>(1);
    }

    /**
     * Sets the values of the item (without object id) for this process; null removes them again.
     */
    public void setConfigValues(PropertyConfigItem item, List<String> values) {
        setConfigValues(item, null, values);
    }

    public void setConfigValues(PropertyConfigItem item, String objectID, List<String> values) {
        if (item == null || EBGStringUtils.isEmpty(item.getKey())) {
            return;
        }
        String objectId = EBGStringUtils.isEmpty(objectID) ? COMMON_OBJECT_ID : objectID;
        String key = valueKey(getOwner(item), objectId, item.getKey());
        if (values == null) {
            configValues.remove(key);
        } else {
            configValues.put(key, Lists.newArrayList(values));
        }
    }

    private String getOwner(PropertyConfigItem item) {
        if (EBGStringUtils.isNotEmpty(item.getOriginalOwner())) {
            return item.getOriginalOwner();
        }
        if (item.get_propertyConfig() != null) {
            return item.get_propertyConfig().getPropertyConfigID();
        }
        return SystemPropertyConfig.PROPERTY_CONFIG_ID;
    }

    /**
     * The stored value, or null when there is none or the store cannot be read (e.g. no tenant
     * loaded yet).
     */
    private String findStoredValue(String owner, String objectId, String key) {
        try {
            GlobalConfigRepository repository = SpringContextUtil.getBean(GlobalConfigRepository.class);
            GlobalObjectParamConfig config = repository.findByObjectIdAndObjectNameAndAttrKey(objectId, owner, key);
            if (config != null && EBGStringUtils.isNotEmpty(config.getAttrValue())) {
                return config.getAttrValue();
            }
        } catch (Throwable e) {
            logger.info("读取动态属性{}失败：{}", key, e.getMessage());
        }
        return null;
    }

    private static String valueKey(String owner, String objectId, String key) {
        return owner + "|" + objectId + "|" + key;
    }

    private static List<String> split(String value) {
        List<String> values = new ArrayList<>(2);
        for (String s : value.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values;
    }
}
