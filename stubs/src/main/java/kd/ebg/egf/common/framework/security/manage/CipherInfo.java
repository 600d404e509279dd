package kd.ebg.egf.common.framework.security.manage;

/**
 * Stand-in for the gateway framework's parsed form of a stored secret (certificate or key file):
 * the cipher version, the cipher data as stored (Base64 text) and the decoded bytes.
 */
public class CipherInfo {
    private int cipherVersion;
    private String cipherData;
    private byte[] fileBytes;

    public CipherInfo(int cipherVersion, String cipherData) {
        this.cipherVersion = cipherVersion;
        this.cipherData = cipherData;
    }

    public int getCipherVersion() {
        return cipherVersion;
    }

    public String getCipherData() {
        return cipherData;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }
}
