package kd.ebg.egf.common.framework.bank.api;

/**
 * Stand-in for the gateway framework's description of a bank business implementation: who wrote
 * it, its business code and a readable description. Business interfaces of a bank plug-in extend
 * it, and the bundle manager files implementations under these interfaces.
 */
public interface IBankServiceDesc {

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
