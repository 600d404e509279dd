/*
 * Pairs a plug-in interface class with a display name and description. Only the interface has a
 * getter, and all three fields are set once in the constructor without checks, so any of them may
 * be null.
 */
package kd.ebg.receipt.common.framework.frame;

import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;

/**
 * One interface bank plug-ins may implement. BankBundleManager maps every plug-in class assignable
 * to the interface under it.
 */
public class AtomicBizMeta {

    private Class<? extends IBankServiceDesc> bizInterface;
    private String bizName;
    private String description;

    public AtomicBizMeta(Class<? extends IBankServiceDesc> bizInterface, String bizName, String description) {
        this.bizInterface = bizInterface;
        this.bizName = bizName;
        this.description = description;
    }

    public Class<? extends IBankServiceDesc> getBizInterface() {
        return bizInterface;
    }

    @Override
    public String toString() {
        // Prints the interface by its class name and guards against a null interface.
        return "AtomicBizMeta{bizInterface=" + (bizInterface == null ? null : bizInterface.getName())
                + ", bizName=" + bizName + ", description=" + description + "}";
    }
}
