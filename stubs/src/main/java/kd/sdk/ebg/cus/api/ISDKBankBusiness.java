package kd.sdk.ebg.cus.api;

/**
 * Stand-in for the SDK interface of a custom-developed bank plug-in's business settings. The
 * receipt code registers every implementation under its bank version id.
 */
public interface ISDKBankBusiness {

    /** Bank version this business setting belongs to. */
    String getBankVersionID();
}
