package kd.ebg.egf.common.framework.bank.info;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's base of every bank business response. The concrete
 * responses carry their own code, message and data.
 */
public class EBBankResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
