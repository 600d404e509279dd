/*
 * Handles receipt tasks in the PROCESSING status by turning the day's b2e0500 records for one
 * account into download details. It queries through BankReceiptQueryImpl, so a bank error thrown
 * there ends the call. For each record it builds a local file name and keeps the whole record as
 * JSON in fileLink. BankReceiptDownloadImpl later reads the record's filename from that JSON to
 * fetch the file.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.boc.net.service.receipt.api.BankReceiptQueryImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * 回单列表获取 (task PROCESSING): the account's receipts of the day from b2e0500. Detail file name
 * 账号_yyyyMMdd_insid with the bank file's suffix; fileLink = the bank record as JSON (its
 * "filename" is fetched by the download handle).
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Shared key: BankReceiptDownloadImpl reads the same entry back out of fileLink.
     */
    public static final String FILE_NAME = "filename";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        return request != null && request.getTaskStatus() != null
                && request.getTaskStatus() == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        // The query's data is a list of string maps, one per b2e0500-rs record. A B002 reply gives
        // an empty list and so no details.
        List<Map<String, String>> records = (List<Map<String, String>>) new BankReceiptQueryImpl().doBiz(receiptRequest).getData();
        List<DownloadListDetail> result = new ArrayList<>(records.size());
        for (Map<String, String> record : records) {
            String bankFileName = record.get(FILE_NAME);
            // The suffix runs from the last dot of the bank name: "R1.ofd" gives ".ofd". A null
            // name, a name with no dot, or one whose only dot is its first character gives ".pdf",
            // because the index must be above 0.
            String suffix = bankFileName != null && bankFileName.lastIndexOf('.') > 0
                    ? bankFileName.substring(bankFileName.lastIndexOf('.')) : ".pdf";
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(accNo + "_" + record.get("txndate") + "_" + record.get("insid") + suffix);
            // The whole record is kept, not just filename, because it becomes the receipt JSON
            // used for match numbers.
            detail.setFileLink(JSON.toJSONString(record));
            result.add(detail);
        }
        logger.info("中行回单列表-{}-{}-回单数量：{}", accNo, transDate, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-boc-net");
    }
}
