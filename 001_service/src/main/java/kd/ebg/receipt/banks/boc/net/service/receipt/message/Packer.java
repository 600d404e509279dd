package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import kd.ebg.egf.common.framework.frame.Sequence;

/**
 * Common parts of BOC-NET requests.
 */
public class Packer {

    /**
     * 交易识别码 (head/trnid) and 业务交易唯一识别码 (insid): 16 digits, new on every call.
     */
    public static String getTrnid() {
        return Sequence.gen16NumSequence();
    }
}
