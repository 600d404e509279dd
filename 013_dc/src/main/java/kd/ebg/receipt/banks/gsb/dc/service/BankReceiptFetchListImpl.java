/*
 * Builds the receipt list for a PROCESSING task. It resolves the account and its bank currency,
 * queries the day's bills through DetailImpl, and for each journal number asks ReceiptRequestImpl
 * for the path and name of the file the bank produced. Details already uploaded or matched for the
 * task are reused by file name instead of being requested again. A single BankHeader built from
 * the account serves the bill query and every file request.
 */
package kd.ebg.receipt.banks.gsb.dc.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.banks.gsb.dc.service.api.DetailImpl;
import kd.ebg.receipt.banks.gsb.dc.service.api.ReceiptRequestImpl;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.CurrencyUtils;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单列表获取阶段（PROCESSING）：用 B2EBillQry 查询账号当天的回单流水（带账户币种），
 * 再对每个流水号用 B2EBillQryDload 让银行生成回单文件，得到文件所在路径和文件名。
 * 明细文件名为 账号_yyyyMMdd_流水号.pdf，文件链接保存 {FilePath, FileName, TrsJnlNo}，文件由下载阶段通过 SFTP 或前置机代理取回。
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Keys of the file link JSON. BankReceiptDownloadImpl reads FILE_PATH and FILE_NAME back from
     * it, and buildReceiptJson copies TRS_JNL_NO, so both classes depend on these exact keys.
     */
    public static final String FILE_PATH = "FilePath";
    public static final String FILE_NAME = "FileName";
    public static final String TRS_JNL_NO = "TrsJnlNo";

    /**
     * Set by init from the Spring context; doBiz calls init before using it.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Only PROCESSING tasks match; a null request or a null status never matches.
        return status == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");

        // Throws ReceiptException out of doBiz when the account cannot be found, before any bank
        // call is made.
        BankAcnt acnt = getBankAcnt(request);

        // 已上传或已匹配的明细按文件名复用，不再向银行申请文件
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        // Without a task id nothing is reused, and every bill gets a file request.
        if (request.getTaskId() != null) {
            for (DownloadListDetail detail : downloadListDetailService.selectByRefId(request.getTaskId())) {
                // Only details already uploaded or matched are kept for reuse, so their stored
                // state survives. If two details share a file name, the later one replaces the
                // earlier one in the map.
                if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || detail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()) {
                    existMap.put(detail.getFileName(), detail);
                }
            }
        }

        BankDetailRequest detailRequest = new BankDetailRequest();
        BankHeader header = new BankHeader();
        header.setAcnt(acnt);
        // The currency comes from getBankAcnt, which has already converted it to the bank's code
        // when the account was looked up.
        header.setBankCurrency(acnt.getCurrency());
        detailRequest.setHeader(header);
        // Start and end are the same day, so only the task's transaction date is queried.
        detailRequest.setStartDate(transDate);
        detailRequest.setEndDate(transDate);
        EBBankDetailResponse detailResponse = new DetailImpl().doBiz(detailRequest);
        List<DetailInfo> details = detailResponse.getDetails();

        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DetailInfo info : details) {
            // The receipt number from DetailImpl is the detail's file name,
            // account_date_journal.pdf, so a reused detail is found under the same name a new one
            // would get.
            String fileName = info.getReceiptNo();
            String jnlNo = info.getUniqueSeq();
            if (existMap.containsKey(fileName)) {
                result.add(existMap.get(fileName));
                continue;
            }
            // The journal number is passed as the request string; it names the bill whose file the
            // bank should produce.
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr(jnlNo).build();
            receiptRequest.setHeader(header);
            Map<String, String> fileInfo;
            try {
                BankReceiptResponseEB responseEB = new ReceiptRequestImpl().doBiz(receiptRequest);
                // The data is read as a map by FILE_PATH and FILE_NAME. If the name is missing,
                // the link has no FileName, and download later refuses that detail.
                fileInfo = (Map<String, String>) responseEB.getData();
            } catch (Exception e) {
                // 单笔回单申请失败不影响其它回单；缺少的回单由完整性检查发现后重新下载
                logger.error("回单文件申请失败，流水号：" + jnlNo, e);
                continue;
            }
            JSONObject fileLink = new JSONObject();
            fileLink.put(FILE_PATH, fileInfo.get(FILE_PATH));
            fileLink.put(FILE_NAME, fileInfo.get(FILE_NAME));
            fileLink.put(TRS_JNL_NO, jnlNo);
            // New details carry only the file name and the link built above.
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(fileName);
            detail.setFileLink(fileLink.toJSONString());
            result.add(detail);
        }
        logger.info(">>>>>>>>>甘肃银行-{}-{}-回单记录数量：{}", accNo, transDate, result.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 任务请求带有账户（币种已转为银行币种）时直接使用；否则按租户和账号查询账户并转换币种。
     */
    private BankAcnt getBankAcnt(BankReceiptHandleRequest request) {
        if (request.getHeader() != null && request.getHeader().getAcnt() != null
                && request.getHeader().getAcnt().getCurrency() != null) {
            return request.getHeader().getAcnt();
        }
        // The account is looked up with the current tenant's custom id from EBContext.
        BankAcnt mainAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(request.getAccNo(), EBContext.getContext().getCustomID());
        if (mainAcnt == null) {
            throw new ReceiptException(String.format(ResManager.loadKDString("账号%s不存在。", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-gsb-dc", new Object[0]), request.getAccNo()));
        }
        // A new account holding only the number and the converted bank currency is returned, not
        // the stored record.
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(request.getAccNo());
        acnt.setCurrency(CurrencyUtils.convert2Bank(mainAcnt.getCurrency()));
        return acnt;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "GSB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-gsb-dc", new Object[0]);
    }
}
