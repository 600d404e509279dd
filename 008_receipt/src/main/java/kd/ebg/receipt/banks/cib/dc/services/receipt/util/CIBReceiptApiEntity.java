package kd.ebg.receipt.banks.cib.dc.services.receipt.util;

/**
 * Where one receipt zip is fetched: the bank's file id and name (from ASYNRECEIPTINFOTRNRS) and the
 * host and port of the bank's file service.
 */
public class CIBReceiptApiEntity {

    private String fileId;
    private String fileName;
    private String fileIp;
    private String filePort;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileIp() {
        return fileIp;
    }

    public void setFileIp(String fileIp) {
        this.fileIp = fileIp;
    }

    public String getFilePort() {
        return filePort;
    }

    public void setFilePort(String filePort) {
        this.filePort = filePort;
    }
}
