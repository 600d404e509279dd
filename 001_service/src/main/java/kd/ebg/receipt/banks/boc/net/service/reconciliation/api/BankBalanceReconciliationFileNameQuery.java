/*
 * Asks the bank, by message b2e0359, for the file name of one balance reconciliation statement.
 * pack reads the statement number from the request's parameter map and builds the XML with the
 * config of the current bank login. parse extracts the name and returns it as a successful
 * response.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationParse;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * @Description: 余额对账单文件名查询
 */

public class BankBalanceReconciliationFileNameQuery extends AbstractBankReconciliationImpl implements IBankReconciliation {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationFileNameQuery.class);

    @Override
    public String pack(BankReconciliationRequest request) {
        Map<String, Object> paramMap = request.getParamsMap();
        String reconciliationNo = (String)paramMap.get("reconciliationNo");
        ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,EBContext.getContext().getBankLoginID());
        return reconciliationPacker.packB2e0359(reconciliationNo, bocnetCommConfig);
    }

    @Override
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        ReconciliationParse reconciliationParse = new ReconciliationParse();
        String fileName = reconciliationParse.parseB2e0359(responseStr);
        return BankReconciliationResponseEB.success(fileName);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "b2e0359";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额对账单文件下载。","BankBalanceReconciliationFileNameQuery_0", "ebg-receipt-banks-boc-net");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }

}
