/*
 * Reports to the receipt framework the business interfaces that bank plug-ins may implement, each
 * as a class paired with a lookup name and a localized label. type() tags the whole list as BIZ,
 * which keeps it apart from the SYSTEM list of task handles.
 */
package kd.ebg.receipt.business.receipt.framework;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation;
import kd.ebg.receipt.common.framework.frame.AtomicBizMeta;
import kd.ebg.receipt.common.framework.frame.AtomicBizMetaCollector;
import kd.ebg.receipt.common.framework.frame.AtomicMetaType;

/**
 * Business interfaces of the receipt layer that bank plug-ins implement and the bundle looks up:
 * receipt query and balance feedback. Listed in
 * META-INF/services/kd.ebg.receipt.common.framework.frame.AtomicBizMetaCollector.
 */
public class ReceiptBizMetaCollector implements AtomicBizMetaCollector {

    @Override
    public List<AtomicBizMeta> getAtomicBizMeta() {
        // Each entry uses the interface's simple name as its key. The labels are loaded anew on
        // each call, so they follow the current language.
        return Lists.newArrayList(
                new AtomicBizMeta(IReceipt.class, "IReceipt",
                        ResManager.loadKDString("回单查询", "ReceiptBizMetaCollector_0", "ebg-receipt-business")),
                new AtomicBizMeta(IBankBalanceReconciliation.class, "IBankBalanceReconciliation",
                        ResManager.loadKDString("余额对账反馈", "ReceiptBizMetaCollector_5", "ebg-receipt-business")));
    }

    @Override
    public AtomicMetaType type() {
        // BIZ is the category under which these entries are grouped, as opposed to the SYSTEM
        // category of the handle interfaces.
        return AtomicMetaType.BIZ;
    }
}
