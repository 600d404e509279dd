/*
 * Sends the b2e0360 balance-confirmation feedback for a reconciliation statement and parses the
 * bank's reply. pack turns the request's balance status into an agree flag plus an optional
 * difference entry. It then delegates the XML to ReconciliationPacker, using the config of the
 * bank login in the current EBContext. parse hands the response to ReconciliationParse, and
 * configFactory sets the servlet path the request is posted to.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.BalanceReconciliation;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationParse;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankBalanceReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.constant.balanceReconciliation.BalanceReconciliationStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * 余额对账单反馈
 */
public class BankBalanceReconciliationFeedBack extends AbstractBankBalanceReconciliationImpl implements IBankBalanceReconciliation {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationFeedBack.class);

    /**
     * The balanceReconciliations list holds at most one entry, and only for status N.
     */
    @Override
    public String pack(BalanceReconciliationRequestEB request) {

        List<BalanceReconciliation> balanceReconciliations = new ArrayList<>(1);
        String reconciliationNo = request.getReconciliationNo();
        String balanceStatus = request.getBalanceStatus();
        boolean isSame = false;
        // Status Y sets isSame true and sends no entry. Status N sets isSame false and adds one
        // entry with account, difference, book balance and adjust cause. Any other status,
        // including null, leaves isSame false with an empty list.
        if (Objects.equals(BalanceReconciliationStatusEnum.Y.getCode(), balanceStatus)) {
            isSame = true;
        }
        if (Objects.equals(BalanceReconciliationStatusEnum.N.getCode(), balanceStatus)) {
            isSame = false;
            BalanceReconciliation balanceReconciliation = new BalanceReconciliation();
            balanceReconciliation.setAccNo(request.getAccNo());
            balanceReconciliation.setAmount(request.getDifferenceBalance());
            balanceReconciliation.setBokbal(request.getBalance());
            balanceReconciliation.setOpreason(request.getAdjustCause());
            balanceReconciliations.add(balanceReconciliation);
        }
        ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
        // The config is chosen by the bank login ID in the current EBContext, so pack must run
        // inside a context that holds it.
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,EBContext.getContext().getBankLoginID());
        return reconciliationPacker.packB2e0360(reconciliationNo, isSame, bocnetCommConfig, balanceReconciliations);
    }

    @Override
    public BalanceReconciliationResponseEB parse(BalanceReconciliationRequestEB request, String responseStr) {
        ReconciliationParse reconciliationParse = new ReconciliationParse();
        return reconciliationParse.parseB2e0360(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        // This code must match the packB2e0360 message that pack builds.
        return "b2e0360";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额对账反馈","BankBalanceReconciliationFeedBack_0", "ebg-receipt-banks-boc-net");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }
}
