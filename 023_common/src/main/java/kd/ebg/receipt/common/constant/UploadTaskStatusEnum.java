/*
 * Lists the aggregate upload states of a task: none uploaded, partly uploaded, all uploaded and
 * all failed. Its ids run 1 to 4, not 0 to 3 as in UploadStatusEnum, although the two enums use
 * the same English codes. An id therefore cannot be passed between them unchanged.
 */
package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum UploadTaskStatusEnum {
    UN_UPLOAD(1, new MultiLangEnumBridge("未上传", "UploadTaskStatusEnum_0", "ebg-receipt-common"), "SATRT"),
    UPLOAD_PROCESSING(2, new MultiLangEnumBridge("部分上传", "UploadTaskStatusEnum_1", "ebg-receipt-common"), "UPLOADING"),
    UPLOAD_SUCCESS(3, new MultiLangEnumBridge("全部上传", "UploadTaskStatusEnum_2", "ebg-receipt-common"), "SUCCESS"),
    UPLOAD_FAIL(4, new MultiLangEnumBridge("全部失败", "UploadTaskStatusEnum_3", "ebg-receipt-common"), "FAIL"),
    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    UploadTaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    @SdkDeprecated
    public int getId() {
        return id;
    }

    public String getCnName() {
        // Resolves the label through the multi-language bridge at each call, so the text follows
        // the current locale.
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }
}
