package kd.ebg.receipt.common.framework.receipt.constant;

/**
 * Where a configuration class built by EBConfigBuilder belongs. For the types based on the context
 * the bank version is taken from the current EBContext instead of the class's annotation.
 */
public enum ConfigType {
    /**
     * File pickup of a bank login (front-machine proxy or SFTP).
     */
    BANKFTP(true),
    /**
     * Connection parameters of a bank login.
     */
    BANKLOGIN(true),
    /**
     * Business parameters of one bank version, named in the annotation.
     */
    BANKBUSINESS(false),
    /**
     * Reconciliation parameters of a bank login.
     */
    RECONCILIATION(true),
    /**
     * Tenant-wide receipt settings.
     */
    SYSTEM(false),
    ;

    private final boolean basedOnContext;

    ConfigType(boolean basedOnContext) {
        this.basedOnContext = basedOnContext;
    }

    public boolean isBasedOnContext() {
        return basedOnContext;
    }
}
