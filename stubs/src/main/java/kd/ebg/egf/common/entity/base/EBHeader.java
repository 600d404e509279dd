package kd.ebg.egf.common.entity.base;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's common header of a service request: who asks (tenant)
 * and for what (business type and sub-type, account, bank version). The bank login, client and log
 * sequence number are taken and not kept: nothing here reads them.
 */
public class EBHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customId;
    private String accNo;
    private String bankVersionID;
    private String bizType;
    private String subBizType;

    public EBHeader() {
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankLoginID(String bankLoginID) {
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }

    public void setLogBizSeqID(String logBizSeqID) {
    }

    public void setClientName(String clientName) {
    }

    public void setClientVersion(String clientVersion) {
    }
}
