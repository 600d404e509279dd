package kd.ebg.egf.common.framework.bank.api;

/**
 * Stand-in for the gateway framework's marker of a bank plug-in class that creates batch serial
 * numbers. Meta-data classes list such classes and the bundle manager instantiates the first one.
 */
public interface IBankBatchSeqIDCreator {
}
