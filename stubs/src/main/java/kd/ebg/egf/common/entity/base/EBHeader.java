package kd.ebg.egf.common.entity.base;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's common header of a service request: who asks (tenant,
 * client), for what (business type and sub-type, account, bank version) and the log sequence number.
 */
public class EBHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customId;
    private String accNo;
    private String bankVersionID;
    private String bankLoginID;
    private String bizType;
    private String subBizType;
    private String logBizSeqID;
    private String clientName;
    private String clientVersion;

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
        this.bankLoginID = bankLoginID;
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
        this.logBizSeqID = logBizSeqID;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
