package kd.ebg.receipt.common.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Status of a download task or detail as seen by the common layer. The ids are the same as those of
 * the business layer's TaskStatus, so both can be compared with the stored status.
 */
public enum TaskStatusEnum {
    CREATE(1, new MultiLangEnumBridge("创建", "TaskStatusEnum_0", "ebg-receipt-common"), "CREATE"),
    COMPLETED(3, new MultiLangEnumBridge("预处理完成", "TaskStatusEnum_2", "ebg-receipt-common"), "COMPLETED"),
    DOWNLOADED(5, new MultiLangEnumBridge("下载完成", "TaskStatusEnum_4", "ebg-receipt-common"), "DOWNLOADED"),
    FINISH(10, new MultiLangEnumBridge("完成", "TaskStatusEnum_9", "ebg-receipt-common"), "FINISH"),
    FAILED(11, new MultiLangEnumBridge("失败", "TaskStatusEnum_10", "ebg-receipt-common"), "FAILED"),
    ;

    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    TaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    @SdkDeprecated
    public int getId() {
        return id;
    }
}
