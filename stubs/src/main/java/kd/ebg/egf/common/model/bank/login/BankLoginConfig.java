package kd.ebg.egf.common.model.bank.login;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;

/**
 * Stand-in for the gateway framework's declaration of one bank login parameter (what a bank
 * plug-in's meta-data class lists: key, label, description, options, default value, input type and
 * flags). The values themselves live in aqap_bank_login_config. The {@code set2...} methods
 * return this item so declarations can be chained. The stand-in keeps what the project reads
 * back (key, label, options); the rest of a declaration is accepted and not kept.
 */
public class BankLoginConfig {
    private BankLoginConfigKey key;
    private MultiLangEnumBridge mlName;
    private List<MultiLangEnumBridge> sourceNames = new ArrayList<>(2);
    private List<String> sourceValues = new ArrayList<>(2);

    public BankLoginConfig() {
    }

    public BankLoginConfig set2IntegerPort() {
        return this;
    }

    public BankLoginConfig set2Integer() {
        return this;
    }

    public BankLoginConfig set2MaxValueNum(int maxValueNum) {
        return this;
    }

    public BankLoginConfig set2password() {
        return this;
    }

    public BankLoginConfig set2ReadOnly() {
        return this;
    }

    public BankLoginConfig setDesc(MultiLangEnumBridge desc) {
        return this;
    }

    public BankLoginConfigKey getKey() {
        return key;
    }

    public void setKey(BankLoginConfigKey key) {
        this.key = key;
    }

    public void setName(String name) {
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public void setMlName(MultiLangEnumBridge mlName) {
        this.mlName = mlName;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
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
    }

    public void setReadOnly(boolean readOnly) {
    }

    public void setNullable(boolean nullable) {
    }

    public void setPassword(boolean password) {
    }

    public void setInputType(String inputType) {
    }

    public void setType(String type) {
    }

    public void setShowByFieldAndVal(ShowByFieldAndVal showByFieldAndVal) {
    }
}
