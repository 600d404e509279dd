/*
 * Runs the download stage of a receipt task. It loads the details stored for the task, checks each
 * one against the backup folder for the account and date, fetches any missing file through
 * BankReceiptDownloadImpl, and attaches a match JSON to each detail it keeps. The front-machine
 * file name and the match fields come from the fileLink JSON that BankReceiptFetchListImpl builds,
 * so both classes depend on the same key constants. doBiz calls init itself, so the service field
 * is set before use. Failures are handled per detail, and a bad file only drops its own detail.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.receipt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.api.BankReceiptDownloadImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段（DOWNLOADING）：按列表阶段记下的前置机文件名，经前置机文件端口（frontProxyRequst，type download）
 * 取回 Base64 文件内容，存为明细文件名。只返回文件已就位（或已上传）的明细，返回条数少于已存明细时任务会重试。
 */
public class BankReceiptDownloadHandleImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadHandleImpl.class);

    /**
     * Filled from the Spring context by init() and overwritten on every doBiz call on this
     * instance.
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
        // Null requests or statuses never match, so only tasks in the DOWNLOADING state reach
        // doBiz.
        return status == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // One backup folder is used per bank version, account and formatted date. Every target
        // path below is this folder, a separator and the detail's file name.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, LocalDateUtil.formatDate(transDate));
        // With no stored details the loop is skipped, and an empty list is returned as success.
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DownloadListDetail detail : details) {
            File target = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            // An uploaded detail needs no local file. Otherwise any file already at the target
            // path counts as done and is not fetched again.
            boolean ready = detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || target.exists();
            if (!ready) {
                // download() returns false instead of throwing, so one failed file never stops the
                // loop from reaching the remaining details.
                ready = download(detail, bakFilePath, accNo, transDate);
            }
            if (ready) {
                // The match JSON is rebuilt on every run, including for details that were already
                // uploaded.
                detail.setReceiptJson(buildReceiptJson(accNo, transDate, detail.getFileLink()));
                result.add(detail);
            }
        }
        logger.info(">>>>>>>>>国家开发银行-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        // For example, 3 stored details with one failed download log 2/3 and return a 2-element
        // list.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 经前置机取回一个文件存为明细文件名；任何异常都记日志并返回 false。
     */
    public boolean download(DownloadListDetail detail, String bakFilePath, String accNo, LocalDate transDate) {
        try {
            // A fileLink that is not a JSON object makes parsing or getString fail, and the catch
            // below turns that into false. A missing FILE_NAME gives null, which the next check
            // rejects.
            String bankFileName = JSON.parseObject(detail.getFileLink()).getString(BankReceiptFetchListImpl.FILE_NAME);
            String fileName = detail.getFileName();
            // isInsideFolder rejects a detail file name that resolves outside the backup folder,
            // such as one with ../ segments. It also rejects a name that resolves to the folder
            // itself, such as an empty name.
            if (EBGStringUtils.isEmpty(bankFileName) || !isInsideFolder(bakFilePath, fileName)) {
                logger.error("回单文件名无效：" + bankFileName + ", " + fileName);
                return false;
            }
            BankReceiptRequest fileRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr(bankFileName).build();
            BankReceiptResponseEB responseEB = new BankReceiptDownloadImpl().doBiz(fileRequest);
            // The data is expected to be the Base64 file body as a String. Any other type raises
            // ClassCastException, which also ends in the catch.
            String content = (String) responseEB.getData();
            if (EBGStringUtils.isEmpty(content)) {
                logger.error("前置机返回的回单文件内容为空：" + bankFileName);
                return false;
            }
            // The boolean from base64ToFile decides readiness, so a write that reports failure
            // leaves the detail out of this run's result.
            return FileCommonUtils.base64ToFile(content, bakFilePath + File.separator + fileName);
        } catch (Throwable e) {
            logger.error("回单文件下载失败：" + detail.getFileName(), e);
            return false;
        }
    }

    /**
     * 银行账号、yyyyMMdd 日期和列表阶段记下的回单字段（serialNo、Amount、cdFlag、oppAccNo），供回单匹配规则取值。
     */
    public static String buildReceiptJson(String accNo, LocalDate transDate, String fileLink) {
        // accNo and transDate are always written. The four list fields are added only when
        // fileLink looks like a JSON object, so an empty or non-JSON link still yields a JSON with
        // just account and date. fastjson leaves null-valued keys out of toJSONString by default,
        // so a field missing from the link is absent rather than null.
        JSONObject json = new JSONObject();
        json.put("accNo", accNo);
        json.put("transDate", LocalDateUtil.formatDate(transDate));
        if (EBGStringUtils.isNotEmpty(fileLink) && fileLink.trim().startsWith("{")) {
            JSONObject link = JSON.parseObject(fileLink);
            json.put(BankReceiptFetchListImpl.SERIAL_NO, link.getString(BankReceiptFetchListImpl.SERIAL_NO));
            json.put(BankReceiptFetchListImpl.AMOUNT, link.getString(BankReceiptFetchListImpl.AMOUNT));
            json.put(BankReceiptFetchListImpl.CD_FLAG, link.getString(BankReceiptFetchListImpl.CD_FLAG));
            json.put(BankReceiptFetchListImpl.OPP_ACC_NO, link.getString(BankReceiptFetchListImpl.OPP_ACC_NO));
        }
        return json.toJSONString();
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so a name such as
     * ../x.pdf resolves to the parent folder and fails. Path.startsWith compares whole name
     * elements, so a sibling folder named bak2 next to bak is not treated as inside.
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "CDB_CCIP_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        // new Object[0] passes no placeholder arguments to the localized text.
        return ResManager.loadKDString("回单文件下载。", "BankReceiptDownloadHandleImpl_0", "ebg-receipt-banks-cdb-ccip", new Object[0]);
    }
}
