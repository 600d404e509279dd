/*
 * Queries, by message b2e0358, the list of balance reconciliation statements for the month of a
 * transaction date. pack sends only the year and month, and parse turns the reply into a list of
 * strings using the current login's config. queryBalanceReconciliationDetail drives one instance
 * page by page through doBiz and collects all pages' results into one list.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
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
 * @Description: 余额对账单查询
 */
public class BankBalanceReconciliationQuery extends AbstractBankReconciliationImpl implements IBankReconciliation {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankBalanceReconciliationQuery.class);

    @Override
    public String pack(BankReconciliationRequest request) {
        LocalDate transDate = request.getTransDate();
        String yearMonth = LocalDateUtil.formatDate(transDate,"yyyyMM");
        ReconciliationPacker reconciliationPacker = new ReconciliationPacker();
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,EBContext.getContext().getBankLoginID());
        return reconciliationPacker.packB2e0358(yearMonth, bocnetCommConfig);
    }

    @Override
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        BOCNETCommConfig bocnetCommConfig = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class,EBContext.getContext().getBankLoginID());
        ReconciliationParse reconciliationParse = new ReconciliationParse();
        List<String> result = reconciliationParse.parseB2e0358(responseStr,bocnetCommConfig);
        return BankReconciliationResponseEB.success(result);
    }

    /**
     * Paging starts at "1", and lastPage is cleared first so the loop runs at least once. Each
     * response with non-null data is appended and advances the page, for example "1" to 2. A null
     * response or null data ends the loop. An empty list is non-null, so it also advances the
     * page.
     */
    public static List<String> queryBalanceReconciliationDetail(String accNo,LocalDate transDate){
        List<String> detailInfos = new ArrayList<>(1);
        BankBalanceReconciliationQuery bankBalanceReconciliationQuery = new BankBalanceReconciliationQuery();
        BankReconciliationRequest bankReceiptRequest = BankReconciliationRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .build();
        bankBalanceReconciliationQuery.setCurrentPage("1");
        bankBalanceReconciliationQuery.setLastPage(false);
        while (!bankBalanceReconciliationQuery.isLastPage()) {
            BankReconciliationResponseEB response = bankBalanceReconciliationQuery.doBiz(bankReceiptRequest);
            // The loop stops through isLastPage, which here is set only in the else branch.
            if (Objects.nonNull(response) && Objects.nonNull(response.getData())) {
                // The data is cast unchecked, so each item must be a String, as parse returns.
                detailInfos.addAll((List<String>) response.getData());
                // The current page is kept as a string and must parse as an int before it is
                // incremented.
                int currentPage = Integer.parseInt(bankBalanceReconciliationQuery.getCurrentPage());
                bankBalanceReconciliationQuery.setCurrentPage(currentPage + 1);
            } else {
                bankBalanceReconciliationQuery.setLastPage(true);
            }
        }
        return detailInfos;
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "b2e0358";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额对账单查询。", "BankBalanceReconciliationQuery_0","ebg-receipt-banks-boc-net");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/B2EC/E2BServlet");
    }

}
