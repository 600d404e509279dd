package kd.ebg.receipt.common.constant.defect;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Why a download task is short of receipts (defect_type of receipt_download_task). FINISH and NULL
 * are working states that are stored as an empty defect type.
 */
public enum ReceiptDefectTypeEnum {
    FINISH("finish", new MultiLangEnumBridge("回单完整", "ReceiptDefectTypeEnum_0", "ebg-receipt-common")),
    NULL("null", new MultiLangEnumBridge("当日无回单", "ReceiptDefectTypeEnum_1", "ebg-receipt-common")),
    PUSH_DEFECT_RECEIPT("push_defect_receipt", new MultiLangEnumBridge("银行推送回单缺失", "ReceiptDefectTypeEnum_2", "ebg-receipt-common")),
    OTHER("other", new MultiLangEnumBridge("其他原因", "ReceiptDefectTypeEnum_3", "ebg-receipt-common")),
    ;

    private String code;
    private MultiLangEnumBridge desc;

    ReceiptDefectTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}
