package kd.ebg.egf.common.framework.conf;

import java.util.List;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfigKey;

/**
 * Stand-in for the gateway framework's factory of bank login parameter declarations
 * (BankLoginConfig). The overloads take the key, a label (plain text, or a multi-language text for
 * the {@code getMl...} forms), optional description and options, the default value, and the flags
 * readOnly, nullable (may stay empty) and password (a secret value).
 */
public final class BankLoginConfigUtil {

    private BankLoginConfigUtil() {
    }

    // ---- plain-text labels ----

    public static BankLoginConfig getBankLoginConfig(String key, String name) {
        return create(key, name, null, "", false, false, false, null);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String defaultValue) {
        return create(key, name, null, defaultValue, false, false, false, null);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String defaultValue,
                                                     boolean readOnly, boolean nullable) {
        return create(key, name, null, defaultValue, readOnly, nullable, false, null);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String defaultValue,
                                                     boolean readOnly, boolean nullable, boolean password) {
        return create(key, name, null, defaultValue, readOnly, nullable, password, null);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String desc, String defaultValue,
                                                     boolean readOnly, boolean nullable) {
        return create(key, name, desc, defaultValue, readOnly, nullable, false, null);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String defaultValue,
                                                     boolean readOnly, boolean nullable, String inputType) {
        return create(key, name, null, defaultValue, readOnly, nullable, false, inputType);
    }

    // ---- multi-language labels ----

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name) {
        return ml(key, name, null, "", false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue) {
        return ml(key, name, null, defaultValue, false, false, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean nullable) {
        return ml(key, name, null, defaultValue, readOnly, nullable, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean nullable, boolean password) {
        return ml(key, name, null, defaultValue, readOnly, nullable, password, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean nullable, String inputType) {
        return ml(key, name, null, defaultValue, readOnly, nullable, false, inputType);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly, boolean nullable) {
        return ml(key, name, desc, defaultValue, readOnly, nullable, false, null);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly, boolean nullable,
                                                       boolean password) {
        return ml(key, name, desc, defaultValue, readOnly, nullable, password, null);
    }

    /** A select item described by several description lines; option values come before their labels. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name,
                                                       List<MultiLangEnumBridge> descList, List<String> sourceValues,
                                                       List<MultiLangEnumBridge> sourceNames, String defaultValue,
                                                       boolean readOnly, boolean nullable, boolean password) {
        BankLoginConfig config = ml(key, name, null, defaultValue, readOnly, nullable, password,
                ConfigInputType.SELECT.getInputType());
        config.setMlDesc(descList);
        options(config, sourceNames, sourceValues);
        return config;
    }

    /** A select item with one description; option labels come before their values. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       List<MultiLangEnumBridge> sourceNames, List<String> sourceValues,
                                                       String defaultValue, boolean readOnly, boolean nullable,
                                                       boolean password) {
        BankLoginConfig config = ml(key, name, desc, defaultValue, readOnly, nullable, password,
                ConfigInputType.SELECT.getInputType());
        options(config, sourceNames, sourceValues);
        return config;
    }

    private static void options(BankLoginConfig config, List<MultiLangEnumBridge> sourceNames, List<String> sourceValues) {
        if (sourceNames != null && sourceValues != null && sourceNames.size() != sourceValues.size()) {
            throw new IllegalArgumentException("BankLoginConfig " + config.getKey()
                    + ": option labels and values differ in number");
        }
        config.setSourceNames(sourceNames);
        config.setSourceValues(sourceValues);
    }

    private static BankLoginConfig ml(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                      String defaultValue, boolean readOnly, boolean nullable, boolean password,
                                      String inputType) {
        BankLoginConfig config = create(key, null, null, defaultValue, readOnly, nullable, password, inputType);
        config.setMlName(name);
        if (desc != null) {
            config.setDesc(desc);
        }
        return config;
    }

    private static BankLoginConfig create(String key, String name, String desc, String defaultValue,
                                          boolean readOnly, boolean nullable, boolean password, String inputType) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("BankLoginConfig key must not be empty");
        }
        BankLoginConfig config = new BankLoginConfig();
        config.setKey(new BankLoginConfigKey(key));
        config.setName(name);
        if (desc != null && !desc.isEmpty()) {
            config.setDesc(new MultiLangEnumBridge(desc, "", ""));
        }
        config.setDefaultValue(defaultValue == null ? "" : defaultValue);
        config.setReadOnly(readOnly);
        config.setNullable(nullable);
        if (inputType != null && !inputType.isEmpty()) {
            config.setInputType(inputType);
        }
        if (password) {
            config.setPassword(true);
        }
        return config;
    }
}
