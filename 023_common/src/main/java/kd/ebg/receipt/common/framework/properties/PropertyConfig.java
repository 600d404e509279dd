/*
 * Contract for a bank property configuration. Implementations list their items and identify
 * themselves by ID, property name, config name and description. Shared constants supply option
 * lists, default values and checkers for those items, and default methods build digit-length
 * checkers.
 */
package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.utils.string.StrUtil;

public interface PropertyConfig {
    /**
     * ID flag value "NAN".
     */
    String SPECIAL_OBJECT_ID_FLAG = "NAN";

    /**
     * These label lists call ResManager.loadKDString while the interface's fields are initialised,
     * so their text is fixed in the language active then. The ml lists below hold bridges that
     * resolve later.
     */
    List<String> trueFalseCN = Lists.newArrayList(ResManager.loadKDString("是", "PropertyConfig_0", "ebg-receipt-common"), ResManager.loadKDString("否", "PropertyConfig_1", "ebg-receipt-common"));
    List<String> falseTrueCN = Lists.newArrayList(ResManager.loadKDString("否", "PropertyConfig_1", "ebg-receipt-common"), ResManager.loadKDString("是", "PropertyConfig_0", "ebg-receipt-common"));
    List<String> trueFalseEN = Lists.newArrayList("true", "false");
    List<String> falseTrueEN = Lists.newArrayList("false", "true");
    List<String> onOffCN = Lists.newArrayList(ResManager.loadKDString("开", "PropertyConfig_2", "ebg-receipt-common"), ResManager.loadKDString("关", "PropertyConfig_3", "ebg-receipt-common"));
    List<String> offOnCN = Lists.newArrayList(ResManager.loadKDString("关", "PropertyConfig_3", "ebg-receipt-common"), ResManager.loadKDString("开", "PropertyConfig_2", "ebg-receipt-common"));
    List<String> onOffEN = Lists.newArrayList("on", "off");
    List<String> offOnEN = Lists.newArrayList("off", "on");

    List<MultiLangEnumBridge> mlTrueFalseCN = Lists.newArrayList(new MultiLangEnumBridge("是", "PropertyConfig_0", "ebg-receipt-common"), new MultiLangEnumBridge("否", "PropertyConfig_1", "ebg-receipt-common"));
    List<MultiLangEnumBridge> mlFalseTrueCN = Lists.newArrayList(new MultiLangEnumBridge("否", "PropertyConfig_1", "ebg-receipt-common"), new MultiLangEnumBridge("是", "PropertyConfig_0", "ebg-receipt-common"));
    List<MultiLangEnumBridge> mlOnOffCN = Lists.newArrayList(new MultiLangEnumBridge("开", "PropertyConfig_2", "ebg-receipt-common"), new MultiLangEnumBridge("关", "PropertyConfig_3", "ebg-receipt-common"));
    List<MultiLangEnumBridge> mlOffOnCN = Lists.newArrayList(new MultiLangEnumBridge("关", "PropertyConfig_3", "ebg-receipt-common"), new MultiLangEnumBridge("开", "PropertyConfig_2", "ebg-receipt-common"));

    List<String> defaultTrue = Lists.newArrayList("true");
    List<String> defaultFalse = Lists.newArrayList("false");
    List<String> defaultOn = Lists.newArrayList("on");
    List<String> defaultOff = Lists.newArrayList("off");

    /**
     * matches() must cover the whole string, so "10" passes while "0" and "01" fail.
     */
    Pattern positiveIntegerPattern = Pattern.compile("^[1-9][0-9]*");
    /**
     * Decimal places are optional but must be exactly two: "5" and "5.00" match and "5.0" does
     * not. The strict form below requires them, so "5" fails. No checker here uses this non-strict
     * pattern.
     */
    Pattern decimalWith2Pattern = Pattern.compile("^[0-9]+(\\.[0-9]{2})?$");
    Pattern decimalWith2PatternStrict = Pattern.compile("^[0-9]+(\\.[0-9]{2}){1}$");

    PropertyChecker trueFalseChecker = trueFalseEN::contains;
    PropertyChecker onOffChecker = onOffEN::contains;
    PropertyChecker positiveIntegerChecker = value -> positiveIntegerPattern.matcher(value).matches();
    PropertyChecker decimalWith2Strict = value -> decimalWith2PatternStrict.matcher(value).matches();
    /**
     * Passes the values that StrUtil.isNotBlank accepts.
     */
    PropertyChecker notNull = StrUtil::isNotBlank;

    /**
     * The pattern is compiled once per call and reused by the returned checker. For example,
     * length 6 accepts "123456" and rejects "12345" and "12345a".
     */
    default PropertyChecker getNumberCheckerByLength(int length) {
        Pattern pattern = Pattern.compile("^\\d{" + length + "}$");
        return value -> pattern.matcher(value).matches();
    }

    /**
     * Both bounds are inclusive. For example, (4, 8) builds ^\d{4,8}$ and accepts four to eight
     * digits only.
     */
    default PropertyChecker getNumberCheckerByLength(int minLength, int maxLength) {
        Pattern pattern = Pattern.compile("^\\d{" + minLength + "," + maxLength + "}$");
        return value -> pattern.matcher(value).matches();
    }

    /**
     * 属性明细项
     */
    List<PropertyConfigItem> getAllPropertyConfigItems();

    /**
     * 获取属性ID
     */
    String getPropertyConfigID();

    /**
     * 获取属性名称
     */
    PropertyName getPropertyName();

    /**
     * 属性配置名称
     */
    String getConfigName();

    /**
     * 属性配置描述
     */
    String getConfigDesc();
}
