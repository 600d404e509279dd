package kd.ebg.receipt.banks.bochk.dc.service.utils;

/**
 * One downloaded receipt file: the name the bank gives it and its content as Base64 text (already
 * PGP-decrypted when the login asks for PGP).
 */
public class ReceiptInfo {

    private String fileName;

    private String fileContent;

    public ReceiptInfo(String fileName, String fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }
}
