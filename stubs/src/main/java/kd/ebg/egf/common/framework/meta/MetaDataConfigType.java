package kd.ebg.egf.common.framework.meta;

/**
 * Stand-in for the gateway framework's groups of bank login configuration items (the group a
 * BankLoginConfig is shown in).
 */
public enum MetaDataConfigType {
    BASE_CONFIG("base_config"),
    PROXY_CONFIG("proxy_config"),
    EXTRA_CONFIG("extra_config"),
    PGP_CONFIG("pgp_config"),
    RECEIPT_ACHIEVEWAY_CONFIG("receipt_achieveway_config"),
    RECEIPT_CONFIG("receipt_config"),
    RECONCILIATION_CONFIG("reconciliation_config");

    private final String name;

    MetaDataConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
