package kd.ebg.receipt.common.framework.frame;

import java.util.List;

/**
 * Declares interfaces bank plug-ins may implement. Implementations are listed in
 * META-INF/services/kd.ebg.receipt.common.framework.frame.AtomicBizMetaCollector of their module,
 * and BankBundleManager receives all of them.
 */
public interface AtomicBizMetaCollector {

    List<AtomicBizMeta> getAtomicBizMeta();

    /**
     * Business interfaces by default.
     */
    default AtomicMetaType type() {
        return AtomicMetaType.BIZ;
    }
}
