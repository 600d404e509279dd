/*
 * Handles DOWNLOADING tasks. It loads the task's stored detail rows and keeps those that
 * selectDownloaded finds in the backup folder of the account and day. Each kept row is then given
 * a receipt matching JSON built from its stored bank record. doBiz calls init first, so the detail
 * service is looked up on each call before it is used.
 */
package kd.ebg.receipt.banks.dybc.dc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段（DOWNLOADING）：文件已在列表获取阶段下载到备份目录，这里只返回文件存在（或已上传）的明细，
 * 并用列表阶段保存的银行记录生成回单匹配 JSON。返回条数少于已存明细时任务会重试。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Public and set by init; null until init has run.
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
        // Only DOWNLOADING tasks are taken; a null request or a null status is refused rather than
        // failing.
        return status == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The backup folder is found by the request's bank version id, the account and the
        // formatted day.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, LocalDateUtil.formatDate(transDate));
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = selectDownloaded(details, bakFilePath);
        // The JSON is set on the loaded rows themselves, and only on rows that were kept; rows
        // without a file get none.
        for (DownloadListDetail detail : result) {
            detail.setReceiptJson(buildReceiptJson(accNo, transDate, detail.getFileLink()));
        }
        // Logs kept rows against stored rows, e.g. 3/5 when two files are missing.
        logger.info(">>>>>>>>>东营银行-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        // An empty or short result is still returned as success; no exception is thrown here.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 银行记录 JSON 加上账号和 yyyyMMdd 日期；文件链接不是 JSON 时只含账号和日期。
     */
    public static String buildReceiptJson(String accNo, LocalDate transDate, String fileLink) {
        // A link that starts with '{' after trimming is parsed and all its keys are copied. accNo
        // and transDate are put afterwards, so they replace keys of the same name. Example: link
        // {"seq":"3"} with account A1 gives keys seq 3, accNo A1 and transDate as eight digits. A
        // malformed '{' link makes the parser throw, and a null transDate throws
        // NullPointerException.
        JSONObject json = new JSONObject();
        if (EBGStringUtils.isNotEmpty(fileLink) && fileLink.trim().startsWith("{")) {
            json.putAll(JSON.parseObject(fileLink));
        }
        json.put("accNo", accNo);
        json.put("transDate", transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return json.toJSONString();
    }

    @Override
    public String getDeveloper() {
        // An empty string, not null.
        return "";
    }

    @Override
    public String getBizCode() {
        return "DYBC_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        // The description text is loaded from the module's resources under key
        // BankReceiptDownloadImpl_0.
        return ResManager.loadKDString("回单文件下载。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-dybc-dc", new Object[0]);
    }
}
