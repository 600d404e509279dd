package kd.ebg.receipt.business.receipt.framework;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.common.framework.frame.AtomicBizMeta;
import kd.ebg.receipt.common.framework.frame.AtomicBizMetaCollector;
import kd.ebg.receipt.common.framework.frame.AtomicMetaType;

/**
 * System interfaces of the receipt layer: the task handles the schedule's download tasks call
 * (receipt file list and download, statement file list and download). Listed in
 * META-INF/services/kd.ebg.receipt.common.framework.frame.AtomicBizMetaCollector.
 */
public class ReceiptSysMetaCollector implements AtomicBizMetaCollector {

    @Override
    public List<AtomicBizMeta> getAtomicBizMeta() {
        return Lists.newArrayList(
                new AtomicBizMeta(IBankReceiptHandle.class, "IBankReceiptHandle",
                        ResManager.loadKDString("回单文件列表获取与下载", "ReceiptSysMetaCollector_0", "ebg-receipt-business")),
                new AtomicBizMeta(IBankReconciliationHandle.class, "IBankReconciliationHandle",
                        ResManager.loadKDString("对账单文件列表获取与下载", "ReceiptSysMetaCollector_1", "ebg-receipt-business")));
    }

    @Override
    public AtomicMetaType type() {
        return AtomicMetaType.SYSTEM;
    }
}
