/*
 * For each stored detail of the task, first checks that its file name resolves inside the
 * account's backup folder for the trade date. A detail is ready if it is already uploaded or its
 * file is on disk. In pull mode a missing file is fetched with ReceiptFileMessage.downloadFile
 * using the detail's file link, and a failure only logs. Only the ready details are returned, so a
 * shorter list leaves the rest for a retry. The mode is read per bank login from
 * CCBCCIPCommConfig.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.ReceiptFileMessage;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段（DOWNLOADING）。
 * <ul>
 * <li>拉模式：列表阶段记下了银行文件名（文件链接）和本地文件名，这里用 CCIP03 逐个取回文件，存为
 * 账号备份目录下的本地文件名；</li>
 * <li>推模式：文件已在列表阶段从 SFTP 总包解压到账号备份目录，这里只核对文件是否存在。</li>
 * </ul>
 * 只返回文件已就位（或已上传）的明细；返回条数少于已存明细时任务会重试。回单匹配信息由框架按文件名
 * （CCBCCIPFileParser）生成。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Filled by init. doBiz calls init itself, so the field is set before each use.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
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
        // intValue() compares the numbers. Comparing the Integer objects with == would test
        // identity.
        return status.intValue() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        // BASIC_ISO_DATE gives the eight digits yyyyMMdd without dashes, the form the
        // backup-folder path is built from.
        String transDateStr = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        // Same backup folder as the fetch handle's push mode.
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, transDateStr);
        // Only the exact text "true" selects push mode. A null or any other value means pull.
        boolean isPushed = "true".equals(EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId)
                .getCcipPushMode());

        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        // Sized to all details. The log line below compares result.size() with details.size().
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DownloadListDetail detail : details) {
            String fileName = detail.getFileName();
            // Skips empty names and names that leave the folder. For example, with bakPath /bak/A,
            // the name "../B/r.pdf" normalizes to /bak/B/r.pdf, which is not under /bak/A.
            if (EBGStringUtils.isEmpty(fileName) || !isInsideFolder(bakPath, fileName)) {
                logger.error("回单文件名无效：{}", fileName);
                continue;
            }
            // A null upload flag counts as not uploaded.
            boolean uploaded = detail.getUploadFlag() != null
                    && detail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_SUCCESS.getId();
            // An uploaded detail is taken without checking the disk, because its local file may no
            // longer be there.
            boolean ready = uploaded || FileCommonUtils.getFileByPath(bakPath + File.separator + fileName).exists();
            // Push mode never downloads here, since its files come from the SFTP zip. A detail
            // without a file link also stays missing.
            if (!ready && !isPushed && EBGStringUtils.isNotEmpty(detail.getFileLink())) {
                try {
                    // downloadFile's boolean result decides readiness, so a fetch that returns
                    // false leaves the detail out.
                    ready = ReceiptFileMessage.downloadFile(accNo, transDate, detail.getFileLink(), bakPath, fileName, bankLoginId);
                } catch (Exception e) {
                    // 单个文件下载失败不影响其它文件；缺少的文件由任务重试时再次下载
                    logger.error("建设银行现金直联版-回单文件下载失败：" + detail.getFileLink(), e);
                    ready = false;
                }
            }
            // Missing details are only logged. They stay stored and are tried again when the task
            // reruns.
            if (ready) {
                result.add(detail);
            } else {
                logger.info("回单文件不存在：{}", fileName);
            }
        }
        logger.info(">>>>>>>>>建设银行现金直联版-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * normalize removes "." and "..". Path.startsWith compares whole name parts, so /bak/A2/x is
     * not counted as inside /bak/A.
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        // The equality test rejects names such as "." that resolve to the folder itself.
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CCB_CCIP_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("下载建设银行现金直联版回单文件。", "BankReceiptDownloadImpl_0",
                "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }
}
