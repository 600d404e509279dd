/*
 * Mutable row that ties one receipt detail, through receiptDetailId, to its match fields as JSON
 * text; EBCReceiptInfoJsonRepository creates, loads and deletes these rows, including in batches
 * by detail id.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDateTime;

/**
 * The match fields of one receipt detail as JSON, kept until the detail is matched.
 */
public class ReceiptJson {

    private Long id;
    /**
     * Id of the receipt_detail row, as text.
     */
    private String receiptDetailId;
    /**
     * Match fields as one JSON string; this class does not parse it.
     */
    private String json;
    private String customNo;
    /**
     * When null on a new record, the repository writes the current time on save.
     */
    private LocalDateTime createtime;
    /**
     * The repository sets the stored value to the current time on every save or update, whatever
     * this field holds.
     */
    private LocalDateTime modifytime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReceiptDetailId() {
        return receiptDetailId;
    }

    public void setReceiptDetailId(String receiptDetailId) {
        this.receiptDetailId = receiptDetailId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public LocalDateTime getCreatetime() {
        return createtime;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }

    public void setModifytime(LocalDateTime modifytime) {
        this.modifytime = modifytime;
    }
}
