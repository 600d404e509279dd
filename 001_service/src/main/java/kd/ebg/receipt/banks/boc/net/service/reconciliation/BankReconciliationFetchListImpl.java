/*
 * Handles reconciliation tasks in the PROCESSING state by turning the bank's statement list for
 * the account and month into one ReconciliationDetail per statement.
 * BankBalanceReconciliationQuery returns each statement as JSON text. For each statement, a
 * BankBalanceReconciliationFileNameQuery call keyed by its reconciliationNo returns the bank's
 * file name. That name is written back into the statement JSON under FILE_NAME, and the JSON
 * becomes the detail's fileLink, which BankReconciliationDownloadImpl later reads to fetch the
 * file. A single file-name query object serves all statements, one after another in list order.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationFileNameQuery;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

/**
 * 对账单列表获取 (task PROCESSING): the month's statements of the login's agreement, all pages of
 * b2e0358, and for each its file name (b2e0359). One detail per statement: file name = the bank's
 * file name, fileLink = the statement's JSON with the bank's "fileName".
 */
public class BankReconciliationFetchListImpl implements IBankReconciliationHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationFetchListImpl.class);

    /**
     * Key shared with BankReconciliationDownloadImpl, which reads the bank's file name back out of
     * fileLink.
     */
    public static final String FILE_NAME = "fileName";

    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        return request != null && request.getTaskStatus() != null
                && request.getTaskStatus() == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Each entry is one statement as JSON text; an empty list leads to an empty success
        // result.
        List<String> statements = BankBalanceReconciliationQuery.queryBalanceReconciliationDetail(accNo, transDate);
        logger.info("中行对账单列表-{}-{}-对账单数量：{}", request.getBankLoginId(), transDate, statements.size());
        BankBalanceReconciliationFileNameQuery fileNameQuery = new BankBalanceReconciliationFileNameQuery();
        List<ReconciliationDetail> result = new ArrayList<>(statements.size());
        for (String statement : statements) {
            JSONObject json = JSON.parseObject(statement);
            String reconciliationNo = json.getString("reconciliationNo");
            // A fresh map for each statement, so each request carries only its own
            // reconciliationNo.
            Map<String, Object> paramsMap = new HashMap<>(2);
            paramsMap.put("reconciliationNo", reconciliationNo);
            BankReconciliationResponseEB response = fileNameQuery.doBiz(BankReconciliationRequest.builder()
                    .accNo(accNo).transDate(transDate).paramsMap(paramsMap).build());
            // The file-name query returns the bank's name as the response data, cast here to
            // String.
            String bankFileName = (String) response.getData();
            json.put(FILE_NAME, bankFileName);

            ReconciliationDetail detail = new ReconciliationDetail();
            // The file is saved under the last part of the bank's name, inside the backup folder.
            detail.setFileName(bankFileName.substring(Math.max(bankFileName.lastIndexOf('/'), bankFileName.lastIndexOf('\\')) + 1));
            // The whole statement JSON, now including fileName, is kept, and the download stage
            // reads the name from it.
            detail.setFileLink(json.toJSONString());
            detail.setReconciliationNo(reconciliationNo);
            detail.setReconciliationProtocolNo(json.getString("protocolNo"));
            result.add(detail);
        }
        return BankReconciliationHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_ReconciliationFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取对账单文件列表", "BankReconciliationFetchListImpl_0", "ebg-receipt-banks-boc-net");
    }
}
