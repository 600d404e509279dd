/*
 * Builds the list of receipt files to download for a CCB cash direct-link receipt task. `doBiz`
 * chooses pull mode or push mode from the `ccipPushMode` setting. Pull mode first drops stored
 * details whose name format does not match the current API choice. It then asks the bank for
 * receipt indexes and file infos through the old or new API and makes one detail per file. Push
 * mode reuses files already in the account/date bak directory; failing that, it downloads that
 * day's zip over SFTP, unzips it, moves the matching files into the bak directory and deletes the
 * temporary files. Both modes throw `ReceiptException` when the resulting list is empty.
 */
package kd.ebg.receipt.banks.ccb.ccip.service.receipt;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.CCBReceiptNode;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.FileInfoNode;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.ReceiptIndexMessage;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.newApi.ReceiptIndexMessageByNewApi;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Runs only for requests accepted by `match`. Its service fields are filled by `init`, which
 * `doBiz` calls first, so the other public methods depend on `doBiz` having run at least once.
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Null until `init` runs. It is then looked up again from the Spring context on every `doBiz`
     * call.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * The request is not read here; both beans are fetched by type from the Spring context.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * 匹配逻辑：
     * 参数不为空，并且任务状态为PROCESSING
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request, a null status, or any status other than PROCESSING all give false, so
        // only in-progress tasks reach `doBiz`.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }

        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }


    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // `init` must come before `findById` because `downloadTaskService` is null until it runs.
        init(request);
        String bankLoginId = request.getBankLoginId();
        long taskId = request.getTaskId();

        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);

        // Push mode is chosen only when the config value equals the exact string "true". Any other
        // text, such as "TRUE" or "false", selects pull mode.
        boolean isPushed = EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId)
                .getCcipPushMode().equals("true");
        List<DownloadListDetail> result = new ArrayList<>();
        if (!isPushed) { //拉模式
            result = doJob_proxyMode(downloadListTask);

        } else {         //推模式
            result = doJob_pushMode(downloadListTask);
        }

        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Pull mode: queries the bank for one account and one day, then returns details whose file
     * link is the bank's file name and whose file name is locally generated.
     */
    public List<DownloadListDetail> doJob_proxyMode(DownloadListTask task) {
        List<DownloadListDetail> result = new ArrayList<>();
        //新老API迁移－老代理模式下面的文件需要清除
        try {
            // Only the first stored detail's name is parsed. If its split length is below
            // `NEW_API_SPLIT_LENGTH` while the new API is on, or at least that length while it is
            // off, all details of this task are deleted. Any error in this cleanup is swallowed
            // and the fetch goes on.
            List<DownloadListDetail> listDetails = downloadListDetailService.selectByRefId(task.getId());
            if (listDetails.size() > 0) {
                DownloadListDetail downloadListDetail = listDetails.get(0);
                CCBCCIPFileParser ccbdcFileParser = new CCBCCIPFileParser();
                ccbdcFileParser.setFileName(downloadListDetail.getFileName());
                int length = ccbdcFileParser.getFileSplitLength();
                if (length < CCBCCIPFileParser.NEW_API_SPLIT_LENGTH && BankBusinessConfig.isUserNewApi()) {
                    List<Long> ids = listDetails.stream().map(listDetail -> listDetail.getId()).collect(Collectors.toList());
                    downloadListDetailService.deleteAll(ids);
                }

                if (length >= CCBCCIPFileParser.NEW_API_SPLIT_LENGTH && !BankBusinessConfig.isUserNewApi()) {
                    List<Long> ids = listDetails.stream().map(listDetail -> listDetail.getId()).collect(Collectors.toList());
                    downloadListDetailService.deleteAll(ids);
                }
            }
        } catch (Throwable throwable) {
        }

        try {
            //先与银行交互获取回单索引，再根据回单索引构造回单文件列表。
            List<CCBReceiptNode> ccbReceiptNodeList = new ArrayList<>(16);
            List<FileInfoNode> fileInfos = new ArrayList<>(16);
            CCBCCIPCommConfig ccbccipCommConfig = EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, task.getBankLoginId());
            // The new API also needs the customer id from the comm config when building file
            // infos.
            if (BankBusinessConfig.isUserNewApi()) {
                String cstId = ccbccipCommConfig.getCstid();
                // The task's trade date is passed as both start and end, so the index query covers
                // exactly one day.
                ccbReceiptNodeList = ReceiptIndexMessageByNewApi.getReceiptNodesByNewApi(task.getAccNo(), task.getTransDate(), task.getTransDate(), task.getBankLoginId());
                fileInfos = ReceiptIndexMessageByNewApi.getDownloadFileInfosByNewApi(ccbReceiptNodeList, task.getBankLoginId(), cstId);
            } else {
                ccbReceiptNodeList = ReceiptIndexMessage.getReceiptNodes(task.getAccNo(), task.getTransDate(), task.getTransDate(), task.getBankLoginId());
                fileInfos = ReceiptIndexMessage.getDownloadFileInfos(ccbReceiptNodeList, task.getBankLoginId());
            }

            // This exception is caught just below and rethrown as a new `ReceiptException`
            // carrying the same message.
            if (fileInfos.size() == 0) {
                throw new ReceiptException(ResManager.loadKDString("获取下载文件列表为空：请检查交易明细，如若存在，需等待任务自动重试下载。",
                        "BankReceiptFetchListImpl_0",
                        "ebg-receipt-banks-ccb-ccip", new Object[0]));
            }

            //遍历返回列表:
            Map<String, Integer> tempMap = Maps.newHashMapWithExpectedSize(8);
            // `tempMap` is created once and passed to every name-building call, so naming state is
            // shared across the whole file list.
            for (FileInfoNode fileInfoNode : fileInfos) {
                // The old-style name is always built first and is then overwritten when the new
                // API is on. Either way, `tempMap` is updated by the first call.
                String newFileName = CCBCCIPFileParser.createFileName(task.getAccNo(),
                        task.getTransDate(),
                        fileInfoNode.getReceiptNo(),
                        fileInfoNode.getAmount(),
                        tempMap);
                if (BankBusinessConfig.isUserNewApi()) {
                    newFileName = CCBCCIPFileParser.createFileNameByNewApi(task.getAccNo(),
                            task.getTransDate(),
                            fileInfoNode.getAmount(),
                            fileInfoNode.getLogNo(),
                            fileInfoNode.getTradeDetailId(),
                            fileInfoNode.getDbtCrDrcCd(),
                            tempMap);
                }
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileLink(fileInfoNode.getFileName());
                detail.setFileName(newFileName);
                result.add(detail);
            }
        } catch (Exception e) {
            throw new ReceiptException(e.getMessage(), e);
        }
        
        // Reached only when `fileInfos` was non-empty, and each file info adds one detail, so this
        // is a final guard.
        if(result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。",
                    "BankReceiptFetchListImpl_1",
                    "ebg-receipt-banks-ccb-ccip", new Object[0]));
        }

        return result;
    }

    /**
     * Push mode: the local bak directory for the account and date is checked before any SFTP
     * access.
     */
    public List<DownloadListDetail> doJob_pushMode(DownloadListTask task) {
        List<DownloadListDetail> result = new ArrayList<>();

        String accNo = task.getAccNo();
        // `BASIC_ISO_DATE` yields the `yyyyMMdd` form. It is used in the bak path, in the filter,
        // and for the zip names on the server.
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDateStr);

        //先判断是否存在bak目录，如果没有，再去请求接口进行下载：
        boolean foundInBakDir = false;

        File bakFile = FileCommonUtils.getFileByPath(bakFilePath);
        PDFFilter fitler = new PDFFilter(accNo, transDateStr);
        // If the directory exists, every file whose name contains both the date string and the
        // account number becomes a detail that carries only a file name and no link. If none
        // match, SFTP is used instead.
        if (bakFile.exists()) {
            logger.info("建设银行现金直连版-回单总包已下载-日期：{}-账号：{}", transDateStr, accNo);
            File[] files = bakFile.listFiles(fitler);
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileName(files[i].getName());
                    result.add(detail);
                }
                foundInBakDir = true;
            }
        }

        // `getFileList` returns an empty list when no zip matches the date or its download reports
        // false, which the check below turns into an exception.
        if (!foundInBakDir) {
            result = getFileList(task);
        }

        //兜底逻辑
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。",
                    "BankReceiptFetchListImpl_1",
                    "ebg-receipt-banks-ccb-ccip", new Object[0]));
        }

        return result;
    }

    /**
     * Downloads that day's receipt zip from the configured SFTP directory and hands it to
     * `getDetailList`. The channel is closed in the `finally` block on every path, including the
     * early return.
     */
    public List<DownloadListDetail> getFileList(DownloadListTask task) {
        List<DownloadListDetail> result = new ArrayList<>(16);

        ChannelSftp sftp = null;
        String bankLoginId = task.getBankLoginId();
        LocalDate transDate = task.getTransDate();
        BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        String sftp_path = ftpProperties.getFtpPath();
        // An empty or missing configured path falls back to the server root "/".
        sftp_path = EBGStringUtils.isNotEmpty(sftp_path) ? sftp_path : "/";
        String ftpPath = sftp_path;

        try {
            //SFTP登陆
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp();
            }

            // When no channel could be obtained, this exception is caught by the outer handler and
            // reported as an SFTP error.
            if (sftp == null) {
                throw new ReceiptException(ResManager.loadKDString("sftp连接失败。",
                        "BankReceiptFetchListImpl_2",
                        "ebg-receipt-banks-ccb-ccip", new Object[0]));

            }
            // Each entry ending in ".zip" has every ".zip" removed and is then compared with the
            // trade date. So a server file named `yyyyMMdd.zip` matches only when those digits
            // equal the task's date.
            Vector vector = sftp.ls(ftpPath);
            String fileName = "";

            for (int i = 0; i < vector.size(); i++) {
                ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) vector.get(i);
                fileName = file.getFilename();
                if (fileName.endsWith(".zip")) {
                    try {
                        String fileDate = fileName.replaceAll("\\.zip", "");
                        String ld = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                        if (ld.equals(fileDate)) {
                            // The zip is saved under the login's bak path plus the date folder.
                            // `getDetailList` rebuilds this path using the login id from
                            // `EBContext`, so the context must carry the same login as the task.
                            String tempPath = FileStorageUtil.getFileBakPath(task.getBankLoginId()) + File.separator + fileDate;
                            //下载回单总包
                            boolean downloaded = SFTPUtils.getInstance().downloadSingleFile(ftpPath, fileName, tempPath, sftp);
                            // The first matching zip that downloads successfully ends the scan. A
                            // false result lets the loop look at the remaining entries.
                            if (downloaded) {
                                return getDetailList(task, fileName);
                            }
                        }

                    } catch (Exception e) {
                        // Wrapped here and caught again by the outer catch, which formats a
                        // localized SFTP message and rethrows with this wrapper's cause, the
                        // original exception.
                        throw new ReceiptException(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("获取建设银行电子回单文件列表任务，SFTP发生异常：%s。请检查回单平台建行SFTP配置信息和SFTP服务是否正常运行，并使用SFTP工具确认是否可连通。",
                    "BankReceiptFetchListImpl_6",
                    "ebg-receipt-banks-ccb-ccip", new Object[0]),e.getMessage());
            throw new ReceiptException(msg, e.getCause());
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
        return result;

    }

    /**
     * Unzips the downloaded zip into a `temp` folder beside it. Files whose names contain the
     * task's account number are moved into the account/date bak directory, and then the temporary
     * folders and the zip are deleted. If unzipping fails, the result is empty and nothing is
     * deleted.
     */
    public List<DownloadListDetail> getDetailList(DownloadListTask task, String zipFileName) {
        String bankLogin = EBContext.getContext().getBankLoginID();
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String transDate = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDate;

        String accNo = task.getAccNo();
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo, transDate);

        // Entry names are read before extraction. They are resolved under `temp` to find each
        // extracted file.
        List<String> fileList = FileCommonUtils.readZipFiles(bakPathParentPath + File.separator + zipFileName);

        //解压文件到指定的路径
        String tempPath = bakPathParentPath + File.separator + "temp";
        if (GZFileUtils.unZipFiles(bakPathParentPath + File.separator + zipFileName, tempPath)) {
            //记录解压之后一级目录
            List<String> parentFile = new ArrayList<>(16);
            for (String receiptName : fileList) {
                File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + receiptName);
                // Entries whose canonical path falls outside `temp`, for example ones containing
                // "..", are logged and skipped.
                if (!isInsideDirectory(sourceFile, tempPath)) {
                    logger.info("压缩包文件路径不在解压目录内，跳过：{}", receiptName);
                    continue;
                }
                // Each distinct parent folder name is recorded once so it can be removed after the
                // moves.
                String parentFileName = sourceFile.getParentFile().getName();
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }
                logger.info("压缩包解压之后文件名：{}-{}-{}", receiptName, accNo, transDate);

                String newReceiptName = sourceFile.getName();
                // Only files whose name contains the task's account number become details and are
                // moved to the bak directory.
                if (newReceiptName.contains(task.getAccNo()) && sourceFile.exists()) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileLink(receiptName);
                    detail.setFileName(newReceiptName);
                    detail.setTransDate(task.getTransDate());
                    detailList.add(detail);

                    //将压缩包中pdf文件移到bak目录下
                    if (FileCommonUtils.moveFile(sourceFile, bakPath, newReceiptName)) {
                        logger.info("回单文件移动成功：{}-新的名称：{}", sourceFile.getName(), newReceiptName);
                        boolean isDelete = sourceFile.delete();
                        //如果为true，说明删除成功
                        logger.info("回单文件：{}-是否删除：{}", sourceFile.getName(), isDelete);
                    }
                }
            }
            logger.info("转移文件到bak目录完毕...");
            //删除zip包中一级目录
            for (String parentFileName : parentFile) {
                boolean isDelete = FileCommonUtils.getFileByPath(tempPath + File.separator + parentFileName).delete();
                logger.info("文件名：{}-是否删除：{}", parentFileName, isDelete);
            }
            boolean isDelete = FileCommonUtils.getFileByPath(tempPath).delete();
            logger.info("文件名：{}-是否删除：{}", tempPath, isDelete);

            //删除zip包
            isDelete = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipFileName).delete();
            logger.info("文件名：{}-是否删除：{}", zipFileName, isDelete);
            logger.info("删除文件完毕...");
        }
        return detailList;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as "temp2" from passing as inside "temp". An `IOException` counts as outside.
     */
    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts any file whose name contains both the date string and the account number. The
     * extension is not checked.
     */
    static class PDFFilter implements FileFilter {
        private String transDate;
        private String accNo;

        public PDFFilter(String accNo, String transDate) {
            this.accNo = accNo;
            this.transDate = transDate;
        }

        @Override
        public boolean accept(File file) {
            return file.getName().contains(transDate) && file.getName().contains(accNo);
        }
    }

    //过滤zip包
    static class ZipFilter implements FileFilter {


        private String transDate;
        private String type;

        /**
         * Accepts files whose name contains both the given type text and the date string.
         */
        public ZipFilter(String type, String transDate) {
            this.type = type;
            this.transDate = transDate;
        }

        @Override
        public boolean accept(File file) {
            return file.getName().contains(transDate) && file.getName().contains(type);
        }
    }

    public String getDeveloper() {
        return null;
    }

    /**
     * A fixed code that identifies this handler.
     */
    public String getBizCode() {
        return "CCB_CCIP_BankReceiptFetchList";
    }

    /**
     * A localized description of this handler.
     */
    public String getBizDesc() {
        return ResManager.loadKDString("获取建设银行现金直联版回单文件列表。",
                "BankReceiptFetchListImpl_5",
                "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }

}
