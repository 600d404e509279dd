package kd.ebg.receipt.common.constant.monitor;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * How a bank login gets its receipt files. The code is what receipt_connect_monitor stores in
 * receipt_way; the desc is the value of the login's receipt_achieve_way ("bank_login" or "sftp").
 */
public enum ReceiptPushWayEnum {
    BANK_LOGIN("1", "bank_login", new MultiLangEnumBridge("前置机代理", "ReceiptPushWayEnum_0", "ebg-receipt-common")),
    SFTP("2", "sftp", new MultiLangEnumBridge("远程SFTP", "ReceiptPushWayEnum_1", "ebg-receipt-common")),
    /**
     * Any other achieve way; matches neither of the two above.
     */
    OTHER("0", "", new MultiLangEnumBridge("其他", "ReceiptPushWayEnum_2", "ebg-receipt-common")),
    ;

    private String code;
    private String desc;
    private MultiLangEnumBridge name;

    ReceiptPushWayEnum(String code, String desc, MultiLangEnumBridge name) {
        this.code = code;
        this.desc = desc;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The way whose desc equals the given value (ignoring case); OTHER for null or an unknown value,
     * never null.
     */
    public static ReceiptPushWayEnum getEnumByDesc(String desc) {
        for (ReceiptPushWayEnum item : ReceiptPushWayEnum.values()) {
            if (item != OTHER && item.getDesc().equalsIgnoreCase(desc)) {
                return item;
            }
        }
        return OTHER;
    }
}
