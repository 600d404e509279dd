package kd.ebg.receipt.banks.bochk.dc.service.utils;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Values of the reply's Head/TxStatus and their texts. Only S is a success.
 */
public enum TxStatusType {

    SUCCESS("S", new MultiLangEnumBridge("交易成功。", "TxStatusType_0", "ebg-receipt-banks-bochk-dc")),
    FAIL("F", new MultiLangEnumBridge("交易失败。", "TxStatusType_1", "ebg-receipt-banks-bochk-dc"));

    private final String id;
    private final MultiLangEnumBridge typeMsg;

    TxStatusType(String id, MultiLangEnumBridge typeMsg) {
        this.id = id;
        this.typeMsg = typeMsg;
    }

    public String getTypeMsg() {
        return typeMsg.loadKDString();
    }

    /**
     * The type of the status code (exact match), or null for an unknown or null code.
     */
    public static TxStatusType getTxStatusTypeById(String id) {
        if (id == null) {
            return null;
        }
        for (TxStatusType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
