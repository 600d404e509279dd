/*
 * Builds the list of receipt files for one account and transaction date while a task is
 * processing. It asks the bank for every receipt entry of that day and derives a file name from
 * each entry's fields. When a child record with that name was already uploaded successfully, it
 * reuses that record. Otherwise it calls the receipt query with per-receipt running parameters and
 * writes the returned Base64 content into the backup directory. The collected list is returned as
 * a success response, and an empty list raises ReceiptException.
 */
package kd.ebg.receipt.banks.czccb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.DetailImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.ReceiptQueryImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger log = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Looked up from the Spring context in init, which doBiz calls first, so it stays null until
     * init or doBiz has run.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Only a non-null request whose task status equals the PROCESSING id is handled; a missing
     * status is rejected before any comparison.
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
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());

        //文件存放路径+accNo_transDate
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(CzccbDcConstants.VERSION_ID, accNo, LocalDateUtil.formatDate(transDate));

        List<DownloadListDetail> result = new ArrayList<DownloadListDetail>(16);
        long taskId = request.getTaskId();

        //根据任务拿所有的子任务,找出上传成功的列表
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // Keyed by file name and holding only children with UPLOAD_SUCCESS, so a receipt whose
        // earlier upload failed or is still pending is downloaded again.
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                existMap.put(downloadListDetail.getFileName(), downloadListDetail);
            }
        }

        // 获取银行全部回单列表
        List<DetailInfo> detailInfos = DetailImpl.queryReceiptList(accNo, transDate);
        // Shared across all receipts of this run so that packFileName can number entries whose
        // base names collide.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(detailInfos.size());

        for (DetailInfo detailInfo : detailInfos) {
            String loanFlag = detailInfo.getReversed1();//查询接口传参：借贷标识,1:借,2:贷，或者D
            String transferSum = detailInfo.getExplanation();//转账金额
            String seqNo = detailInfo.getReversed2();//顺序号
            String transferFlowNo = detailInfo.getReceiptNo();//转账流水号//回单号

            // Maps the bank's debit/credit marker for the query: "D" becomes "1", "C" becomes "2",
            // and any other value stays "D". For example, a receipt with loanFlag "C" is queried
            // with "2", while its file name keeps "C".
            String newLoanFlag = "D";//新loanFlag|D|1|2|
            if (loanFlag.equals("D")) {
                newLoanFlag = "1";
            }
            if (loanFlag.equals("C")) {
                newLoanFlag = "2";
            }

            //包装文件名
            String fileName = packFileName(accNo, transDateStr, transferFlowNo, transferSum, loanFlag, seqNo, countMap);

            // A name match reuses the stored record unchanged, so no query or file write happens
            // for that receipt.
            if (existMap.containsKey(fileName)) {
                result.add(existMap.get(fileName));
            } else {
                ReceiptQueryImpl receiptQuery = new ReceiptQueryImpl();
                BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                        .accNo(accNo)
                        .transDate(transDate)
                        .build();
                // The running parameters carry this receipt's values alongside the request; each
                // iteration overwrites the previous receipt's values before calling the query.
                RequestContextUtils.setRunningParam("loanFlag", newLoanFlag);//1,2或者D
                RequestContextUtils.setRunningParam("transferSum", transferSum);
                RequestContextUtils.setRunningParam("seqNo", seqNo);
                RequestContextUtils.setRunningParam("transferFlowNo", transferFlowNo);

                BankReceiptResponseEB receiptResponseEB = receiptQuery.doBiz(bankReceiptRequest);
                // The response data is cast to String and treated as Base64 file content.
                String base64Str = (String) receiptResponseEB.getData();
                FileCommonUtils.base64ToFile(base64Str, bakFilePath + File.separator + fileName);

                // New entries carry only the file name, which serves as both link and name.
                DownloadListDetail downloadListDetail = new DownloadListDetail();
                downloadListDetail.setFileLink(fileName);
                downloadListDetail.setFileName(fileName);
                result.add(downloadListDetail);
            }
        }
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。","BankReceiptFetchListImpl_1","ebg-receipt-banks-czccb-dc"));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Joins account, date, flow number, amount, raw loan flag and sequence number with "_" and
     * adds ".pdf". The first time a base name appears it stays plain and records 0. Each later
     * duplicate gets the stored count as a four-digit suffix, and the count is then incremented.
     * For example, three identical entries yield base.pdf, base_0000.pdf and base_0001.pdf. Names
     * therefore depend on the order of the bank list, which decides which duplicate matches a
     * stored record.
     */
    public String packFileName(String accNo, String transDateStr, String transferFlowNo, String transferSum, String loanFlag, String seqNo, Map<String, Integer> countMap) {
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(accNo).append(CzccbDcConstants.RECEIPTSEPERATOR);
        fileNameBuilder.append(transDateStr).append(CzccbDcConstants.RECEIPTSEPERATOR);
        fileNameBuilder.append(transferFlowNo).append(CzccbDcConstants.RECEIPTSEPERATOR);
        fileNameBuilder.append(transferSum).append(CzccbDcConstants.RECEIPTSEPERATOR);
        fileNameBuilder.append(loanFlag).append(CzccbDcConstants.RECEIPTSEPERATOR);
        fileNameBuilder.append(seqNo);
        if (countMap.containsKey(fileNameBuilder.toString())) {
            int recount = countMap.get(fileNameBuilder.toString());
            countMap.put(fileNameBuilder.toString(), recount + 1);
            fileNameBuilder.append("_").append(String.format("%04d", recount));
        } else {
            countMap.put(fileNameBuilder.toString(), 0);
        }
        fileNameBuilder.append(".pdf");
        return fileNameBuilder.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Fixed business code that identifies this handler.
        return "CZCCB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取沧州银行直联版回单文件列表。","BankReceiptFetchListImpl_2","ebg-receipt-banks-czccb-dc");
    }
}
