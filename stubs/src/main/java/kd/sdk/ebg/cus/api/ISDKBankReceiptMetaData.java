package kd.sdk.ebg.cus.api;

/**
 * Stand-in for the SDK interface that describes a custom-developed receipt bank plug-in. The
 * receipt code registers every implementation under its bank version id.
 */
public interface ISDKBankReceiptMetaData {

    /** Bank version this plug-in implements. */
    String getBankVersionID();
}
