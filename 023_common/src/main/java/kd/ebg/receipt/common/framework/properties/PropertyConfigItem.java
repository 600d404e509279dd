/*
 * Describes one configurable setting as a plain bean: its key, labels, type, option lists,
 * defaults, input kind, min and max value numbers and checkers. The setting's actual values are
 * not kept here; they are read and written through the GlobalPropertyConfig singleton, with the
 * item itself passed as the lookup. The nested Builder collects the same attributes and copies
 * them into a new item in build(). Typed readers such as the boolean and int accessors parse the
 * single-value getter's result. Members marked JsonIgnore stay out of JSON output, including the
 * back reference to the owning PropertyConfig.
 */
package kd.ebg.receipt.common.framework.properties;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class PropertyConfigItem {
    /**
     * Back reference to the PropertyConfig holding this item; transient and JsonIgnore keep it out
     * of both Java serialization and Jackson output, so it must be set again after an item is
     * rebuilt from either.
     */
    @JsonIgnore
    private transient PropertyConfig _propertyConfig;
    String originalOwner;
    private String key;
    private String name;
    private String desc;
    private String type;
    private boolean mustInput;
    /**
     * Both bounds default to 1 on a directly constructed item. The Builder's int fields start at 0
     * instead, and build() always copies them, so a builder-made item gets 0 for any bound that
     * was never set.
     */
    private int minValueNum = 1;
    private int maxValueNum = 1;
    private List<PropertyChecker> checkers;
    private List<String> sourceNames;
    private List<String> sourceValues;

    private String inputType;

    private List<String> defaultValues;
    private boolean readonly;
    private boolean isAccNo;
    private MultiLangEnumBridge mlName;
    private List<MultiLangEnumBridge> mlDesc;
    private List<MultiLangEnumBridge> mlSourceNames;
    private List<MultiLangEnumBridge> mlDefaultValues;//多语言默认值

    private ShowByFieldAndVal showByFieldAndVal;

    /**
     * Resolves the stored value through the global config, keyed by this item; JsonIgnore keeps
     * this computed value out of serialized item definitions.
     */
    @JsonIgnore
    @SdkDeprecated
    public String getCurrentValue() {
        return GlobalPropertyConfig.getInstance().getConfigValue(this);
    }

    /**
     * Stores nothing on this object; the list goes to the global config entry for this item, and
     * the getters below read it back from there.
     */
    public void setCurrentValues(List<String> currentValue) {
        GlobalPropertyConfig.getInstance().setConfigValues(this, currentValue);
    }

    @JsonIgnore
    public List<String> getCurrentValues() {
        return GlobalPropertyConfig.getInstance().getConfigValues(this);
    }
    /**
     * Same lookup as getCurrentValue, but objectID is passed through so the global config resolves
     * the value for that object rather than the item alone.
     */
    @JsonIgnore
    public String getCurrentValueWithObjectID(String objectID) {
        return GlobalPropertyConfig.getInstance().getConfigValue(this, objectID);
    }
    @JsonIgnore
    public List<String> getCurrentValuesWithObjectID(String objectID) {
        return GlobalPropertyConfig.getInstance().getConfigValues(this, objectID);
    }

    /**
     * An empty value, as judged by EBGStringUtils.isEmpty, yields false. Otherwise "on" in any
     * case, or any text Boolean.parseBoolean accepts, yields true. So "ON" and "True" give true,
     * while "yes" and "1" give false.
     */
    @JsonIgnore
    public boolean getCurrentValueAsBoolean() {
        String currentValue = getCurrentValue();
        if (EBGStringUtils.isEmpty(currentValue)) {
            return false;
        }
        return ("on".equalsIgnoreCase(currentValue) || Boolean.parseBoolean(getCurrentValue()));
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * There is no empty check here, so Integer.parseInt throws NumberFormatException for null,
     * empty or non-numeric text. For example "30" returns 30, but "30s" or "" throws, so callers
     * must know the stored value is an integer.
     */
    @JsonIgnore
    public int getCurrentValueAsInt() {
        return Integer.parseInt(getCurrentValue());
    }

    public PropertyConfig get_propertyConfig() {
        return _propertyConfig;
    }

    public void set_propertyConfig(PropertyConfig _propertyConfig) {
        this._propertyConfig = _propertyConfig;
    }

    public String getOriginalOwner() {
        return originalOwner;
    }

    public void setOriginalOwner(String originalOwner) {
        this.originalOwner = originalOwner;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getMinValueNum() {
        return minValueNum;
    }

    public void setMinValueNum(int minValueNum) {
        this.minValueNum = minValueNum;
    }

    public int getMaxValueNum() {
        return maxValueNum;
    }

    public void setMaxValueNum(int maxValueNum) {
        this.maxValueNum = maxValueNum;
    }

    public List<PropertyChecker> getCheckers() {
        return checkers;
    }

    public void setCheckers(List<PropertyChecker> checkers) {
        this.checkers = checkers;
    }

    public List<String> getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(List<String> sourceNames) {
        this.sourceNames = sourceNames;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isAccNo() {
        return isAccNo;
    }

    public void setAccNo(boolean accNo) {
        isAccNo = accNo;
    }

    /**
     * Each call returns a new, independent Builder with all fields unset.
     */
    @SdkDeprecated
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector whose setters return this for chaining; nothing is validated. build()
     * never sets showByFieldAndVal, originalOwner or the PropertyConfig back reference, so those
     * stay null on built items.
     */
    public static class Builder {
        String key;
        String name;
        String desc;

        List<String> sourceNames;
        List<String> sourceValues;
        List<String> defaultValues;
        int minValueNum;
        int maxValueNum;
        List<PropertyChecker> checkers;
        String type;
        boolean mustInput;
        boolean accNo;
        boolean readonly;
        String inputType;
        MultiLangEnumBridge mlName;
        List<MultiLangEnumBridge> mlDesc;
        List<MultiLangEnumBridge> mlSourceNames;
        List<MultiLangEnumBridge> mlDefaultValues;

        @SdkDeprecated
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        @SdkDeprecated
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        @SdkDeprecated
        public Builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        @SdkDeprecated
        public Builder sourceNames(List<String> sourceNames) {
            this.sourceNames = sourceNames;
            return this;
        }

        @SdkDeprecated
        public Builder sourceValues(List<String> sourceValues) {
            this.sourceValues = sourceValues;
            return this;
        }

        @SdkDeprecated
        public Builder defaultValues(List<String> defaultValues) {
            this.defaultValues = defaultValues;
            return this;
        }

        @SdkDeprecated
        public Builder minValueNum(int minValueNum) {
            this.minValueNum = minValueNum;
            return this;
        }

        @SdkDeprecated
        public Builder maxValueNum(int maxValueNum) {
            this.maxValueNum = maxValueNum;
            return this;
        }

        @SdkDeprecated
        public Builder checkers(List<PropertyChecker> checkers) {
            this.checkers = checkers;
            return this;
        }

        @SdkDeprecated
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        @SdkDeprecated
        public Builder mustInput(boolean mustInput) {
            this.mustInput = mustInput;
            return this;
        }

        /**
         * Stored in the builder field accNo and later applied through the item's setAccNo.
         */
        @SdkDeprecated
        public Builder isAccNo(boolean isAccNo) {
            this.accNo = isAccNo;
            return this;
        }

        @SdkDeprecated
        public Builder readonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        @SdkDeprecated
        public Builder inputType(String inputType) {
            this.inputType = inputType;
            return this;
        }

        /**
         * Sets the input type to integer and the bounds to 0 and Integer.MAX_VALUE - 1. Call order
         * matters: it overwrites bounds set by earlier calls, and minValueNum or maxValueNum calls
         * made after it override its bounds.
         */
        @SdkDeprecated
        public Builder set2Integer() {
            this.inputType = ConfigInputType.INTEGER.getInputType();
            this.minValueNum = 0;
            this.maxValueNum = Integer.MAX_VALUE - 1;
            return this;
        }

        /**
         * Same effect as maxValueNum(int); whichever bound setter runs last wins.
         */
        @SdkDeprecated
        public Builder set2MaxValueNum(int maxValueNum) {
            this.maxValueNum = maxValueNum;
            return this;
        }

        /**
         * Takes a boxed Integer and unboxes it into the int field, so passing null throws
         * NullPointerException.
         */
        @SdkDeprecated
        public Builder set2MinValueNum(Integer minValueNum) {
            this.minValueNum = minValueNum;
            return this;
        }

        @SdkDeprecated
        public Builder mlName(MultiLangEnumBridge mlName) {
            this.mlName = mlName;
            return this;
        }

        @SdkDeprecated
        public Builder mlDesc(List<MultiLangEnumBridge> mlDesc) {
            this.mlDesc = mlDesc;
            return this;
        }

        @SdkDeprecated
        public Builder mlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
            this.mlSourceNames = mlSourceNames;
            return this;
        }

        @SdkDeprecated
        public Builder mlDefaultValues(List<MultiLangEnumBridge> mlDefaultValues) {
            this.mlDefaultValues = mlDefaultValues;
            return this;
        }


        /**
         * Copies every builder field into a new item through its setters. Lists are assigned by
         * reference, so later changes to a list handed to the builder show up in the built item.
         * The builder can be reused, and each build() yields a separate item that shares those
         * same lists.
         */
        @SdkDeprecated
        public PropertyConfigItem build() {
            PropertyConfigItem propertyConfigItem = new PropertyConfigItem();
            propertyConfigItem.setKey(this.key);
            propertyConfigItem.setName(this.name);
            propertyConfigItem.setDesc(this.desc);
            propertyConfigItem.setSourceNames(this.sourceNames);
            propertyConfigItem.setSourceValues(this.sourceValues);
            propertyConfigItem.setDefaultValues(this.defaultValues);
            propertyConfigItem.setMinValueNum(this.minValueNum);
            propertyConfigItem.setMaxValueNum(this.maxValueNum);
            propertyConfigItem.setCheckers(this.checkers);
            propertyConfigItem.setType(this.type);
            propertyConfigItem.setMustInput(this.mustInput);
            propertyConfigItem.setAccNo(this.accNo);
            propertyConfigItem.setReadonly(this.readonly);
            propertyConfigItem.setInputType(this.inputType);
            propertyConfigItem.setMlName(this.mlName);
            propertyConfigItem.setMlDesc(this.mlDesc);
            propertyConfigItem.setMlSourceNames(this.mlSourceNames);
            propertyConfigItem.setMlDefaultValues(this.mlDefaultValues);
            return propertyConfigItem;
        }
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public void setMlName(MultiLangEnumBridge mlName) {
        this.mlName = mlName;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc;
    }

    public List<MultiLangEnumBridge> getMlSourceNames() {
        return mlSourceNames;
    }

    public void setMlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
        this.mlSourceNames = mlSourceNames;
    }

    public List<MultiLangEnumBridge> getMlDefaultValues() {
        return mlDefaultValues;
    }

    public void setMlDefaultValues(List<MultiLangEnumBridge> mlDefaultValues) {
        this.mlDefaultValues = mlDefaultValues;
    }

    /**
     * Only settable through this setter; the Builder has no counterpart, so builder-made items
     * need a separate call.
     */
    public ShowByFieldAndVal getShowByFieldAndVal() {
        return showByFieldAndVal;
    }

    public void setShowByFieldAndVal(ShowByFieldAndVal showByFieldAndVal) {
        this.showByFieldAndVal = showByFieldAndVal;
    }
}
