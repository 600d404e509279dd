/*
 * Value holder that DetailSyncRecordRepository fills from one stored pull row; only detailCount
 * can be read back, and every other field has a setter only.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * One pull of transaction details for an account and date: how many details the bank returned.
 */
public class DetailSyncRecord {

    private Long id;
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String accNo;
    /**
     * Date the details were pulled for, the field the repository's inclusive date-range query
     * filters on.
     */
    private LocalDate syncDate;
    /**
     * Count of returned details; the repository sets 0 when the stored count is null or empty.
     */
    private int detailCount;
    private LocalDateTime createtime;

    public void setId(Long id) {
        this.id = id;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public void setSyncDate(LocalDate syncDate) {
        this.syncDate = syncDate;
    }

    public int getDetailCount() {
        return detailCount;
    }

    public void setDetailCount(int detailCount) {
        this.detailCount = detailCount;
    }

    public void setCreatetime(LocalDateTime createtime) {
        this.createtime = createtime;
    }
}
