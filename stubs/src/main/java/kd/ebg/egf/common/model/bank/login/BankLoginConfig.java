package kd.ebg.egf.common.model.bank.login;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;

/**
 * Stand-in for the gateway framework's declaration of one bank login parameter (what a bank
 * plug-in's meta-data class lists: key, label, description, options, default value, input type and
 * flags). The values themselves live in aqap_bank_login_config. The {@code set2...} methods
 * return this item so declarations can be chained.
 */
public class BankLoginConfig {
    private BankLoginConfigKey key;
    private String name;
    private MultiLangEnumBridge mlName;
    private String desc;
    private List<MultiLangEnumBridge> mlDesc = new ArrayList<>(2);
    private List<MultiLangEnumBridge> sourceNames = new ArrayList<>(2);
    private List<String> sourceValues = new ArrayList<>(2);
    private String defaultValue;
    private boolean readOnly;
    private boolean nullable;
    private boolean password;
    private String inputType = ConfigInputType.TEXT.getInputType();
    private Integer maxValueNum;
    private String type;
    private ShowByFieldAndVal showByFieldAndVal;

    public BankLoginConfig() {
    }

    public BankLoginConfig set2IntegerPort() {
        set2Integer();
        return set2MaxValueNum(65535);
    }

    public BankLoginConfig set2Integer() {
        this.inputType = ConfigInputType.INTEGER.getInputType();
        return this;
    }

    public BankLoginConfig set2MaxValueNum(int maxValueNum) {
        this.maxValueNum = maxValueNum;
        return this;
    }

    public BankLoginConfig set2password() {
        this.password = true;
        this.inputType = ConfigInputType.PASSWORD.getInputType();
        return this;
    }

    public BankLoginConfig set2ReadOnly() {
        this.readOnly = true;
        return this;
    }

    public BankLoginConfig setDesc(MultiLangEnumBridge desc) {
        this.mlDesc = new ArrayList<>(2);
        if (desc != null) {
            this.mlDesc.add(desc);
            this.desc = desc.loadKDString();
        } else {
            this.desc = null;
        }
        return this;
    }

    public BankLoginConfigKey getKey() {
        return key;
    }

    public void setKey(BankLoginConfigKey key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public void setMlName(MultiLangEnumBridge mlName) {
        this.mlName = mlName;
        if (mlName != null) {
            this.name = mlName.loadKDString();
        }
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc == null ? new ArrayList<MultiLangEnumBridge>(2) : mlDesc;
        StringBuilder sb = new StringBuilder();
        for (MultiLangEnumBridge d : this.mlDesc) {
            if (d != null) {
                sb.append(d.loadKDString());
            }
        }
        this.desc = sb.length() == 0 ? null : sb.toString();
    }

    public List<MultiLangEnumBridge> getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(List<MultiLangEnumBridge> sourceNames) {
        this.sourceNames = sourceNames == null ? new ArrayList<MultiLangEnumBridge>(2) : sourceNames;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues == null ? new ArrayList<String>(2) : sourceValues;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setPassword(boolean password) {
        this.password = password;
        if (password) {
            this.inputType = ConfigInputType.PASSWORD.getInputType();
        }
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setShowByFieldAndVal(ShowByFieldAndVal showByFieldAndVal) {
        this.showByFieldAndVal = showByFieldAndVal;
    }

    @Override
    public String toString() {
        return "BankLoginConfig{" + key + ", name=" + name + ", default=" + defaultValue + ", type=" + type + "}";
    }
}
