package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Kinds of reconciliation (bank statement) handlers and task actuators. The names differ from the
 * receipt HandlerType names, so one request type always leads to exactly one actuator. STATUS has
 * none: its handler works synchronously.
 */
public enum ReconciliationHandlerType {
    CREATE("reconciliation_create", new MultiLangEnumBridge("创建对账单下载任务", "ReconciliationHandlerType_0", "ebg-receipt-business")),
    STATUS("reconciliation_status", new MultiLangEnumBridge("对账单任务状态处理", "ReconciliationHandlerType_3", "ebg-receipt-business")),
    DOWNLOAD("reconciliation_download", new MultiLangEnumBridge("对账单下载", "ReconciliationHandlerType_1", "ebg-receipt-business")),
    UPLOAD("reconciliation_upload", new MultiLangEnumBridge("对账单上传", "ReconciliationHandlerType_2", "ebg-receipt-business"));

    private String name;
    private MultiLangEnumBridge desc;

    ReconciliationHandlerType(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
