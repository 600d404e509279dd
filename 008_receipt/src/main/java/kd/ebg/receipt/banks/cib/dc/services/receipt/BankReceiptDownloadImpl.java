/*
 * Runs in the DOWNLOADING status for one account and trade date. It reads the task's saved list
 * details and replaces each zip detail with the receipt details unpacked from it. An earlier
 * receipt detail is kept only if it was uploaded or is still on disk. downloadZip fetches a
 * missing zip through DownloadFileImpl or DirectDownloadFileImpl, which write to the savePath and
 * newFileName running params set just before. It then unpacks through a temporary folder and moves
 * each file into the backup folder. Every name, whether from a detail or a zip entry, passes
 * isInsideFolder first, and buildReceiptJson derives the match fields from the name alone.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.DirectDownloadFileImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.DownloadFileImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段（DOWNLOADING）：获取列表阶段保存的是银行的回单压缩包（文件链接为 FILE_ID，文件名为
 * FILE_NAME）。这里逐个下载压缩包（GET /download?fileId&amp;fileName，receipt_proxy_download_switch 为 true 时
 * 由前置机代理转发），解压到账号备份目录，返回包内的每个回单文件；框架随后删除压缩包明细，保存回单明细。
 * 回单文件名为 账号_yyyyMMdd_流水号_金额_借贷标志.pdf，回单匹配信息（receiptJson）由文件名生成。
 * 任一压缩包下载或解压失败时整个任务失败，等待重试，避免压缩包明细被删除而丢失回单。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    public static final String SEPARATOR = "_";

    /**
     * Filled by init. doBiz calls init itself, so the service is in place before selectByRefId.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A missing request or a missing status never matches; only the DOWNLOADING status id
        // does.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        return status.intValue() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Formats as yyyyMMdd, e.g. 2024-05-01 gives 20240501, the date part of the per-account
        // backup folder.
        String transDateStr = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, transDateStr);
        // Loads the details the fetch-list stage saved under this task id, zips and receipts
        // alike.
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DownloadListDetail detail : details) {
            String fileName = detail.getFileName();
            // Empty names, and names that resolve outside bakPath or to bakPath itself, are logged
            // and dropped without failing the task.
            if (EBGStringUtils.isEmpty(fileName) || !isInsideFolder(bakPath, fileName)) {
                logger.error("回单文件名无效：{}", fileName);
                continue;
            }
            // The .zip test ignores case, so A.ZIP is downloaded and unpacked too. Its receipts
            // take the place of the zip detail in the result.
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                result.addAll(downloadZip(accNo, transDate, detail.getFileLink(), fileName, bakPath));
                continue;
            }
            // 已解压的回单（上次下载后保存的明细）
            boolean uploaded = detail.getUploadFlag() != null
                    && detail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_SUCCESS.getId();
            // A non-zip detail is kept if it was uploaded before or if its file is still in the
            // backup folder. Otherwise it is only logged and left out.
            if (uploaded || FileCommonUtils.getFileByPath(bakPath + File.separator + fileName).exists()) {
                // The match fields are rebuilt from the name each time, so a detail saved earlier
                // gets the same JSON as a fresh one.
                detail.setReceiptJson(buildReceiptJson(fileName));
                result.add(detail);
            } else {
                logger.info("回单文件不存在：{}", fileName);
            }
        }
        logger.info(">>>>>>>>>兴业银行-{}-{}-已下载回单数量：{}，列表明细数量：{}", accNo, transDate, result.size(), details.size());
        // Answers success even when details were dropped; the log line above compares kept and
        // listed counts.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Downloads the zip (unless it is already in the backup folder), unpacks it there and answers
     * one detail per receipt file inside; the zip is deleted afterwards.
     */
    private List<DownloadListDetail> downloadZip(String accNo, LocalDate transDate, String fileId, String zipName, String bakPath) {
        // A zip left in the backup folder by an earlier run is reused without downloading again.
        File zipFile = FileCommonUtils.getFileByPath(bakPath + File.separator + zipName);
        if (!zipFile.exists()) {
            if (EBGStringUtils.isEmpty(fileId)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单压缩包%s缺少文件ID。",
                        "BankReceiptDownloadImpl_1", "ebg-receipt-banks-cib-dc", new Object[0]), zipName));
            }
            // fileId and fileName become the query parameters of GET /download.
            Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(2);
            paramsMap.put("fileId", fileId);
            paramsMap.put("fileName", zipName);
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .receiptFileName(zipName)
                    .paramsMap(paramsMap)
                    .build();
            // DownloadFileImpl.recv 写文件的位置
            RequestContextUtils.setRunningParam("savePath", bakPath);
            // Together with savePath this names bakPath/zipName, the same file that zipFile points
            // at and checks afterwards.
            RequestContextUtils.setRunningParam("newFileName", zipName);
            // Only an exact "true" for receipt_proxy_download_switch relays through the
            // front-machine proxy. Any other value, including an unset one, goes straight to the
            // bank's file service.
            IBankReceipt downloadApi = isProxyDownload() ? new DownloadFileImpl() : new DirectDownloadFileImpl();
            downloadApi.doBiz(receiptRequest);
            // Success is judged by the zip being on disk. If it is absent, the exception fails the
            // task and the zip detail remains for a retry.
            if (!zipFile.exists()) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单压缩包%s下载失败。",
                        "BankReceiptDownloadImpl_2", "ebg-receipt-banks-cib-dc", new Object[0]), zipName));
            }
        }
        // Entry names are read from the zip before unpacking, and they decide which unpacked files
        // are collected.
        List<String> entries = FileCommonUtils.readZipFiles(zipFile.getPath());
        // Unpacks into a separate folder so entries stay apart from receipts already in bakPath
        // until each is moved; e.g. a.zip unpacks into bakPath/a.zip_temp.
        String tempPath = bakPath + File.separator + zipName + "_temp";
        // On failure the partial temporary folder is removed and the zip stays on disk, so a retry
        // unpacks it again without downloading.
        if (!GZFileUtils.unZipFiles(zipFile.getPath(), tempPath)) {
            FileCommonUtils.deleteAllFile(tempPath);
            throw new ReceiptException(String.format(ResManager.loadKDString("回单压缩包%s解压失败。",
                    "BankReceiptDownloadImpl_3", "ebg-receipt-banks-cib-dc", new Object[0]), zipName));
        }
        List<DownloadListDetail> result = new ArrayList<>(entries.size());
        for (String entry : entries) {
            File source = FileCommonUtils.getFileByPath(tempPath + File.separator + entry);
            // getName drops any folder inside the entry path, so dir/x.pdf lands as bakPath/x.pdf.
            String receiptName = source.getName();
            // Entries absent from the temporary folder, or whose plain name escapes bakPath, are
            // skipped.
            if (!source.exists() || !isInsideFolder(bakPath, receiptName)) {
                continue;
            }
            // Only files that were moved become details, and each file link records the zip it
            // came from.
            if (FileCommonUtils.moveFile(source, bakPath, receiptName)) {
                DownloadListDetail receipt = new DownloadListDetail();
                receipt.setFileName(receiptName);
                receipt.setFileLink(zipName);
                receipt.setTransDate(transDate);
                receipt.setReceiptJson(buildReceiptJson(receiptName));
                result.add(receipt);
            }
        }
        // The temporary folder and the zip are removed after all moves. The result of the zip
        // delete is only logged.
        FileCommonUtils.deleteAllFile(tempPath);
        boolean isDelete = zipFile.delete();
        logger.info("兴业银行回单压缩包：{}-回单文件数：{}-压缩包是否删除：{}", zipName, result.size(), isDelete);
        return result;
    }

    private static boolean isProxyDownload() {
        return "true".equals(RequestContextUtils.getBankParameterValue("receipt_proxy_download_switch"));
    }

    /**
     * Match fields read from a receipt name 账号_yyyyMMdd_流水号_金额_借贷标志.pdf, e.g.
     * "1170_20240501_SN01_100.00_C.pdf" gives accNo 1170, transDate 20240501, serialNo SN01,
     * Amount 100.00, cdFlag C; missing parts read "e".
     */
    public static String buildReceiptJson(String fileName) {
        String name = fileName;
        // Only the last extension is cut, and only when the dot is not the first character, so
        // ".pdf" keeps its whole name.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // Limit -1 keeps empty parts, so positions stay fixed. For example, "1170__SN01" splits
        // into 1170, an empty part and SN01, and the empty date reads "e".
        String[] parts = name.split(SEPARATOR, -1);
        JSONObject json = new JSONObject();
        // Key indexes 0 to 5 take name parts 0, none ("e"), 1, 3, 4 and 2. Index 5 means the key
        // array needs at least six entries.
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], part(parts, 0));
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "e");
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], part(parts, 1));
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], part(parts, 3));
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], part(parts, 4));
        json.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], part(parts, 2));
        return json.toJSONString();
    }

    private static String part(String[] parts, int index) {
        // Missing or blank parts become "e", and present parts are trimmed. For example, parts
        // [1170, 20240501] give "e" for indexes 2 to 4.
        if (index >= parts.length || EBGStringUtils.isEmpty(parts[index].trim())) {
            return "e";
        }
        return parts[index].trim();
    }

    private static boolean isInsideFolder(String baseDir, String name) {
        // Both paths are made absolute and normalized before comparing. With base /bak/A,
        // "../x.zip" becomes /bak/x.zip and fails. "" or "." resolve to the base itself and fail
        // too.
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The code by which this handle is known to the framework, prefixed with the version id.
        return "CIB_DC_RECEIPT_DOWNLOAD";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("下载兴业银行回单文件。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-cib-dc", new Object[0]);
    }
}
