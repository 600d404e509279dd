package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Whether a receipt detail lacks a field its match number needs (match_is_defect of
 * receipt_detail). Stored as the code, "1" for yes and "0" for no.
 */
public enum MatchDefectStatusEnum {
    YES("1", new MultiLangEnumBridge("匹配字段缺失", "MatchDefectStatusEnum_0", "ebg-receipt-common")),
    NO("0", new MultiLangEnumBridge("匹配字段完整", "MatchDefectStatusEnum_1", "ebg-receipt-common")),
    ;

    private String code;
    private MultiLangEnumBridge desc;

    MatchDefectStatusEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}
