package kd.ebg.egf.common.constant;

/**
 * Stand-in for the gateway framework's certificate kinds, stored in aqap_bd_cert.type.
 */
public enum CertType {
    /** Platform certificate of a bank version. */
    PLATEFORM_CER("plateform"),
    /** Certificate or key file of a bank login. */
    BANKLOGIN_CER("banklogin"),
    /** Certificate of a bank account. */
    ACNT_CER("acnt");

    private final String type;

    CertType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
