/*
 * Defines two schedule parameter keys, execute_bank_version and un_execute_bank_version, and pairs
 * each with a localized description. getName returns the lowercase key string.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public enum ScheduleParameterEnum {
    EXECUTE_BANK_VERSION("execute_bank_version", new MultiLangEnumBridge("需要执行的银行版本编码", "ScheduleParameterEnum_0", "ebg-receipt-business")),
    UN_EXECUTE_BANK_VERSION("un_execute_bank_version", new MultiLangEnumBridge("不需要执行的银行版本编码", "ScheduleParameterEnum_1", "ebg-receipt-business"));
    private String name;
    private MultiLangEnumBridge desc;

    ScheduleParameterEnum(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    /**
     * Returns the key text, not the constant name.
     */
    public String getName() {
        return name;
    }
}
