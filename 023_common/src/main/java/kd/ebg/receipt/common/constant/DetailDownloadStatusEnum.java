package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Whether the transaction details of a task's account and date have been pulled (detail_flag of
 * receipt_download_task). A new task starts at UN_DOWNLOAD (1).
 */
public enum DetailDownloadStatusEnum {
    UN_DOWNLOAD(1, new MultiLangEnumBridge("未下载明细", "DetailDownloadStatusEnum_0", "ebg-receipt-common"), "UN_DOWNLOAD"),
    DOWNLOAD_SUCCESS(2, new MultiLangEnumBridge("已下载明细", "DetailDownloadStatusEnum_1", "ebg-receipt-common"), "DOWNLOAD_SUCCESS"),
    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    DetailDownloadStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    @SdkDeprecated
    public int getId() {
        return id;
    }
}
