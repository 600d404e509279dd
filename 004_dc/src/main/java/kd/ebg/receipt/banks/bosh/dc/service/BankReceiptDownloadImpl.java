/*
 * Second stage of a receipt task: for a task in DOWNLOADING state, it gives every list detail
 * saved under that task a receipt match number. It builds the number from the account, the date as
 * yyyyMMdd, and the detail's fileLink. The fetch stage fills fileLink with the bank record as
 * JSON. No file is transferred here; the details are updated in memory and returned in a success
 * response.
 */
package kd.ebg.receipt.banks.bosh.dc.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段处理：为回单列表明细生成回单匹配号
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Both beans are looked up again by init at the start of every doBiz call. Because they are
     * instance fields, concurrent calls on one instance share them.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * The request argument is not read; init exists only to resolve the Spring beans.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }


    /**
     * Accepts only a non-null request whose task status equals the DOWNLOADING id. A null status
     * is rejected before the comparison.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }

        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }

        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        // 获取请求参数内容
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // transDate must be non-null. It is formatted as eight digits (year, month, day) with no
        // separators, the same form the fetch stage uses for its backup path.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // 获取请求明细内容
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // 下载明细结果
        List<DownloadListDetail> result = new ArrayList<>(16);
        // If no details exist for the task, the loop is skipped and a success response with an
        // empty list is returned.
        logger.info(">>>>>>>>>上海银行-{}-{}-回单记录数量：{}", accNo, transDate, downloadListDetails.size());
        // 为每条明细生成回单匹配号
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            String fileLink = downloadListDetail.getFileLink();
            // The same account and date are used for every detail, so the match numbers differ
            // only through each detail's fileLink content.
            String receiptMatchNo = MatchRule.getInstance().getReceiptMatchNo(accNo, transDateStr, fileLink);
            logger.info("回单号：{}", receiptMatchNo);
            //直接使用原报文作为回单json
            downloadListDetail.setReceiptJson(fileLink);
            // detailNo holds the match number, and receiptJson now equals fileLink.
            downloadListDetail.setDetailNo(receiptMatchNo);
            result.add(downloadListDetail);
        }

        return BankReceiptHandleResponseEB.success(result);
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "BOSH_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载","BankReceiptDownloadImpl_0","ebg-receipt-banks-bosh-dc");
    }
}
