/*
 * Lists the upload states of a single item: not uploaded, uploading, done and failed, with ids 0
 * to 3. Each state has a localized label and an English code; the not-uploaded state's code is
 * "SATRT", the same string MatchStatusEnum uses for its start state.
 */
package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum UploadStatusEnum {
    UN_UPLOAD(0, new MultiLangEnumBridge("未上传", "UploadStatusEnum_0", "ebg-receipt-common"), "SATRT"),
    UPLOAD_PROCESSING(1, new MultiLangEnumBridge("上传中", "UploadStatusEnum_1", "ebg-receipt-common"), "UPLOADING"),
    UPLOAD_SUCCESS(2, new MultiLangEnumBridge("上传完成", "UploadStatusEnum_2", "ebg-receipt-common"), "SUCCESS"),
    UPLOAD_FAIL(3, new MultiLangEnumBridge("上传失败", "UploadStatusEnum_3", "ebg-receipt-common"), "FAIL"),
    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    UploadStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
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
