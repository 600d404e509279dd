package kd.ebg.receipt.common.framework.frame;

/**
 * Kind of interfaces an AtomicBizMetaCollector declares: business interfaces (receipts, statements,
 * details ...) or system interfaces (sequence creators, connection checks ...).
 */
public enum AtomicMetaType {
    BIZ,
    SYSTEM
}
