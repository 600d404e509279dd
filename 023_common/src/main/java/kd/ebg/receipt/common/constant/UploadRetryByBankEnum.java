package kd.ebg.receipt.common.constant;

/**
 * Which task status a task goes back to when an upload finds its local receipt file gone, per bank
 * version. Banks listed here hand out their receipts only as a whole day's package (a zip of the
 * day's files), so the single file cannot be fetched again: the task goes back to CREATE and
 * the whole day is fetched again. Every other bank fetches each receipt file by its own key, so the
 * task goes back to COMPLETED and only the missing files are downloaded again.
 */
public enum UploadRetryByBankEnum {
    CCB_CCIP("CCB_CCIP", TaskStatusEnum.CREATE.getId()),
    CIB_DC("CIB_DC", TaskStatusEnum.CREATE.getId()),
    CITIC_DC("CITIC_DC", TaskStatusEnum.CREATE.getId()),
    XMB_DC("XMB_DC", TaskStatusEnum.CREATE.getId()),
    ;

    private String bankVersionId;
    private int taskStatus;

    UploadRetryByBankEnum(String bankVersionId, int taskStatus) {
        this.bankVersionId = bankVersionId;
        this.taskStatus = taskStatus;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    /**
     * The status to reset the task to: the listed status for a listed bank version, COMPLETED for
     * any other (and for null).
     */
    public static int getTaskStatusByBank(String bankVersionId) {
        for (UploadRetryByBankEnum item : UploadRetryByBankEnum.values()) {
            if (item.getBankVersionId().equalsIgnoreCase(bankVersionId)) {
                return item.getTaskStatus();
            }
        }
        return TaskStatusEnum.COMPLETED.getId();
    }
}
