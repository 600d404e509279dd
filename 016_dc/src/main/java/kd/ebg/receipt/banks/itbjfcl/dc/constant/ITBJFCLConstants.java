/*
 * Holds the version ids and the separator used to name downloaded receipt files.
 */
package kd.ebg.receipt.banks.itbjfcl.dc.constant;

public interface ITBJFCLConstants {
    String BANK_VERSION = "ITBJFCL_DC";
    String SHORT_BANK_VERSION = "ITBJFCL";
    String FILE_SPLIT = "_CP_";
}
