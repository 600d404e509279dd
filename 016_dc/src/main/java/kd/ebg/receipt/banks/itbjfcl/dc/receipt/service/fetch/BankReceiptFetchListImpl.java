/*
 * For a receipt task that is processing in file mode, lists the day's transactions through
 * DetailImpl and treats each detail's reversed1 value as a remote receipt path. Each file is
 * downloaded into the account and date backup directory by SFTP or through the front-end proxy,
 * renamed, and returned as a DownloadListDetail. doBiz calls init first to look up the two
 * services from Spring, and doJob_pushMode depends on them. Detail records of the task already
 * flagged as uploaded are matched by file link and returned again instead of being downloaded. The
 * SFTP channel is opened once per job and closed in a finally block.
 */
package kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.fetch;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.itbjfcl.dc.constant.ITBJFCLConstants;
import kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.api.DetailImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Filled by init from the Spring context; both stay null until init runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    public void init(BankReceiptHandleRequest request){
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }


    /**
     * Accepts only a non-null request whose task status is PROCESSING, and only when receipts are
     * in file format or the environment is a test one; every other case returns false.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) return false;
        Integer status = request.getTaskStatus();
        if(status == null) return false;
        if (status != TaskStatus.PROCESSING.getId()) return false;
        boolean fileMode = RequestContextUtils.receiptFormatIsFile() || FileCommonUtils.isTestEnv();
        if (!fileMode) return false;
        return true;
    }


    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        //推模式
        List<DownloadListDetail> result = doJob_pushMode(downloadListTask);
        // The result can be shorter than the day's detail list, because files that fail to
        // download or move are left out.
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 推模式下：通过SFTP服务器或前置机代理下载回单文件
     */
    public List<DownloadListDetail> doJob_pushMode(DownloadListTask task) {
        List<DownloadListDetail> result = new ArrayList<>(16);
        String accNo= task.getAccNo();
        // transDateStr is the compact yyyyMMdd form used in the backup path and the new file name,
        // while yyyyMMdd holds LocalDate.toString(), the dashed yyyy-MM-dd form, and is passed
        // only to downloadFileByName.
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String yyyyMMdd=task.getTransDate().toString();
        LocalDate transDate = task.getTransDate();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), accNo,transDateStr);
        DetailImpl detailImpl = new DetailImpl();
        List<DetailInfo> detailInfoList = detailImpl.queryTransDetail(accNo, transDate, transDate);
        // A day with no transactions throws instead of returning an empty result.
        if (detailInfoList.isEmpty()) {
            throw new ReceiptException(ResManager.loadKDString("该账号当天没有交易流水","BankReceiptFetchListImpl_0","ebg-receipt-banks-itbjfcl-dc",new Object[0]));
        }
        String bankLoginId = task.getBankLoginId();
        BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        ChannelSftp sftp = null;
        try {
            // A channel is opened only for the "sftp" way; for "bank_login" it stays null, and
            // that null is passed to the download and close calls.
            if(ftpProperties.getReceiptAchieveWay().equals("sftp")){
                sftp = SFTPUtils.getInstance().getSftp();
            }
            // Earlier detail records of this task whose upload flag is UPLOAD_SUCCESS are indexed
            // by file link, which is the original remote path.
            List<DownloadListDetail> downloadListDetails=downloadListDetailService.selectByRefId(task.getId());
            Map<String,DownloadListDetail>successMap = Maps.newHashMapWithExpectedSize(1);
            for (DownloadListDetail downloadListDetail : downloadListDetails) {
                if(downloadListDetail.getUploadFlag()==UploadStatusEnum.UPLOAD_SUCCESS.getId()){
                    successMap.put(downloadListDetail.getFileLink(),downloadListDetail);
                }
            }

            for (DetailInfo detailInfo : detailInfoList) {
                DownloadListDetail detail = new DownloadListDetail();
                String fileName = detailInfo.getReversed1();
                // A path already uploaded is returned as its stored record and is not downloaded
                // again.
                if(successMap.containsKey(fileName)){
                    result.add(successMap.get(fileName));
                    continue;
                }
                // The remote path is split into the file name and its parent directory; the parent
                // serves as the remote directory when the configured path is empty.
                File file = FileCommonUtils.getFileByPath(fileName);
                //1.下载文件到本地备份路径
                String receiptName = file.getName();
                String path=file.getParent();
                boolean isSuccess=downloadFileByName(task,path,receiptName,bakFilePath,ftpProperties,sftp,yyyyMMdd);
                //2.下载成功后重命名为：accNo_CP_yyyyMMdd_CP_文件名
                if(isSuccess){
                    // Example: account 123 and remote file /out/r1.pdf give 123_CP_, then the
                    // yyyyMMdd date, then _CP_ and r1.pdf.
                    String newFileName= accNo + ITBJFCLConstants.FILE_SPLIT + transDateStr
                            + ITBJFCLConstants.FILE_SPLIT + receiptName;
                    File receiptFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + receiptName);
                    boolean isMove = FileCommonUtils.moveFile(receiptFile, bakFilePath, newFileName);
                    //3.文件备份成功，添加到下载成功结果集中
                    if(isMove){
                        // The file name is the renamed local name and the link is the remote path,
                        // which is the key successMap matches on a later run.
                        detail.setFileName(newFileName);
                        detail.setFileLink(fileName);
                        result.add(detail);
                    }
                }

            }
        } finally {
            // Runs even when the loop throws, so a channel opened above does not stay open.
            SFTPUtils.getInstance().close(sftp);
        }
        return result;
    }
    /**
     * Downloads one file into savePath by the configured way. "sftp" reads from the configured FTP
     * path, or else the given path, over the shared channel; "bank_login" goes through
     * BankReceiptApiUtil with the front proxy path, or else the given path. Any other way, or any
     * Throwable, yields false, so the caller skips that file.
     */
    public  boolean downloadFileByName(DownloadListTask task,String path,String fileName,String savePath,BankFtpProperties ftpProperties,ChannelSftp sftp,String yyyyMMdd) {
        try {
            // SFTP服务器推模式
            if(ftpProperties.getReceiptAchieveWay().equals("sftp")){
                String sftp_path=ftpProperties.getFtpPath();
                sftp_path= EBGStringUtils.isNotEmpty(sftp_path)?sftp_path:path;
                return SFTPUtils.getInstance().downloadSingleFile(sftp_path, fileName,savePath, sftp);
            }
            //前置机代理下载
            if(ftpProperties.getReceiptAchieveWay().equals("bank_login") ){
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil( task.getAccNo(), task.getTransDate());
                String frontPath=ftpProperties.getFrontProxyPath();
                frontPath =  EBGStringUtils.isNotEmpty(frontPath) ? frontPath : path;
                return bankReceiptApiUtil.downloadReceiptFileWithPath(frontPath, fileName,savePath);
            }
        } catch (Throwable e) {
            // Catching Throwable keeps one failing file from stopping the loop over the remaining
            // files; the error is logged with the file name.
            logger.error("下载文件：{} 失败，失败原因：{}" , fileName, e.getMessage(),e);
        }
        return false;
    }

    @Override
    public String getDeveloper() {
        return "cw";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }
}
