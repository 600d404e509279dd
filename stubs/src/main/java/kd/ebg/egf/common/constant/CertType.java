package kd.ebg.egf.common.constant;

/**
 * Stand-in for the gateway framework's certificate kinds, stored in aqap_bd_cert.type.
 * {@link #toString()} gives the stored code too, so a filter built with the constant itself
 * compares against the same code as one built with {@link #getType()}.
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

    @Override
    public String toString() {
        return type;
    }
}
