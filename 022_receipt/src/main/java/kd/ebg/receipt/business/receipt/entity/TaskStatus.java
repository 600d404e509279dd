/*
 * Enumerates eleven receipt task statuses, each with a numeric id, a localized label and an
 * English code.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum TaskStatus {
    /**
     * Ids run from 1 to 11 in declaration order, and each enName equals its constant's name. For
     * example, DOWNLOADED has id 5 and enName DOWNLOADED.
     */
    CREATE(1, new MultiLangEnumBridge("创建", "TaskStatus_0", "ebg-receipt-business"), "CREATE"),

    PROCESSING(2, new MultiLangEnumBridge("预处理中", "TaskStatus_1", "ebg-receipt-business"), "PROCESSING"),

    COMPLETED(3, new MultiLangEnumBridge("预处理完成", "TaskStatus_2", "ebg-receipt-business"), "COMPLETED"),

    DOWNLOADING(4, new MultiLangEnumBridge("下载中", "TaskStatus_3", "ebg-receipt-business"), "DOWNLOADING"),

    DOWNLOADED(5, new MultiLangEnumBridge("下载完成", "TaskStatus_4", "ebg-receipt-business"), "DOWNLOADED"),

    RETRYING(6, new MultiLangEnumBridge("失败待重试", "TaskStatus_5", "ebg-receipt-business"), "RETRYING"),

    CHECKING(7, new MultiLangEnumBridge("完整度检查中", "TaskStatus_6", "ebg-receipt-business"), "CHECKING"),

    CHECKED(8, new MultiLangEnumBridge("完整度检查完成。", "TaskStatus_7", "ebg-receipt-business"), "CHECKED"),

    MATCHING(9, new MultiLangEnumBridge("回单码匹配中", "TaskStatus_8", "ebg-receipt-business"), "MATCHING"),

    FINISH(10, new MultiLangEnumBridge("完成", "TaskStatus_9", "ebg-receipt-business"), "FINISH"),

    FAILED(11, new MultiLangEnumBridge("失败", "TaskStatus_10", "ebg-receipt-business"), "FAILED");

    TaskStatus(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;
    }

    /**
     * These fields are declared after the constants and the constructor, yet that constructor
     * still assigns them, because Java field order does not restrict it.
     */
    private int id;
    private MultiLangEnumBridge cnName;
    private String enName;

    @SdkDeprecated
    public int getId() {
        return id;
    }

    /**
     * Calls loadKDString on every read, so the label follows whatever MultiLangEnumBridge resolves
     * at that moment instead of a fixed string.
     */
    public String getCnName() {
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }
}
