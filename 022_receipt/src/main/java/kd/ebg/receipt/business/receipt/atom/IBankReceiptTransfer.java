package kd.ebg.receipt.business.receipt.atom;

/**
 * A receipt service whose request is carried to the bank through the front machine or the front
 * proxy. Such calls are throttled: two calls are at least getBankInterval() milliseconds apart.
 */
public interface IBankReceiptTransfer {

    /**
     * Minimum time between two bank calls in milliseconds; 0 means no throttling.
     */
    long getBankInterval();
}
