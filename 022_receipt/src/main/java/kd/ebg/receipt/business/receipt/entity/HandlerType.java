package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Kinds of receipt schedule handlers and of the task actuators they submit. name is the handler
 * name, the type of every ReceiptHandlerRequest the handler builds and the first part of its
 * thread pool key ("create" is the key EBThreadPools shares between bank logins).
 */
public enum HandlerType {
    CREATE("create", new MultiLangEnumBridge("创建回单下载任务", "HandlerType_0", "ebg-receipt-business")),
    TODAY_CREATE("today_create", new MultiLangEnumBridge("创建当日回单下载任务", "HandlerType_1", "ebg-receipt-business")),
    STATUS("status", new MultiLangEnumBridge("回单任务状态处理", "HandlerType_2", "ebg-receipt-business")),
    DOWNLOAD("download", new MultiLangEnumBridge("回单下载", "HandlerType_3", "ebg-receipt-business")),
    TODAY_DOWNLOAD("today_download", new MultiLangEnumBridge("当日回单下载", "HandlerType_4", "ebg-receipt-business")),
    BATCH_DOWNLOAD("batch_download", new MultiLangEnumBridge("回单批量下载", "HandlerType_5", "ebg-receipt-business")),
    INTEGRITY("integrity", new MultiLangEnumBridge("回单完整度检查", "HandlerType_6", "ebg-receipt-business")),
    MATCH("match", new MultiLangEnumBridge("回单匹配", "HandlerType_7", "ebg-receipt-business")),
    RETRY("retry", new MultiLangEnumBridge("回单重试", "HandlerType_8", "ebg-receipt-business")),
    UPLOAD("upload", new MultiLangEnumBridge("回单上传", "HandlerType_9", "ebg-receipt-business"));

    private String name;
    private MultiLangEnumBridge desc;

    HandlerType(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
