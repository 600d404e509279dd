/*
 * For a task in processing state, collects and downloads one day's bank receipt files for one
 * account. It reads the account and day from the stored task and publishes a running-parameter map
 * in EBContext. It queries that day's transaction list and, for each transaction, asks the bank
 * for the receipt file name and then downloads the file. A DownloadListDetail is kept only for
 * files whose download succeeds. doBiz calls init itself, so the services are looked up before
 * they are used, and it throws when no file was obtained.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankDetailRequestImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankReceiptDwonloadRequestImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankReceiptNameRequestImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.ReponsePars;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.RequestPack;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取回单文件列表。<br>
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    /**
     * Logs the success or failure of each receipt download.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Set by init from the Spring context, and null until init has run.
     */
    public DownloadListDetailService downloadListDetailService;

    public DownloadTaskService downloadTaskService;


    /**
     * Resolves both services from Spring on every doBiz call, so the public fields always hold the
     * beans for the current run.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Accepts only a non-null request whose task status is present and equal to the PROCESSING id;
     * a null request or null status gives false.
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

    /**
     * Runs the whole fetch for one task, with one name query and one download per transaction, and
     * returns only the details of files that downloaded.
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {

        init(bankReceiptHandleRequest);

        List<DownloadListDetail> result = new ArrayList<>(16);

        long taskId = bankReceiptHandleRequest.getTaskId();

        // The task id must refer to an existing task, because its account and date are read
        // straight away.
        DownloadListTask task = downloadTaskService.findById(taskId);

        String accNo = task.getAccNo();
        LocalDate transDate = task.getTransDate();
        // BASIC_ISO_DATE writes the day as yyyyMMdd with no separators; this form goes into the
        // request XML and the renamed file.
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String bankLoginID = EBContext.getContext().getBankLoginID();

        // Host and port come from the login properties of the bank login bound to the current
        // context.
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLoginID);
        String host = loginProperties.getIp();
        int port = loginProperties.getPort();
        ZzbDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(ZzbDcCommConfig.class, bankLoginID);
        String userPassword = config.getCipher();//将前置机的登录信息存到任务进程
        // One map instance serves the whole loop; its fileName and ERPJNLNO entries are
        // overwritten for each transaction.
        Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);//放到线程内存,存到程序运行参数
        runningParams.put("userPassword", userPassword);
        EBContext.getContext().setRunningParams(runningParams);

        String detailURL = "http://" + host + ":" + port + "/eb2e/B2EActTrsQry.do?userPassword=" + userPassword + "&SIGDATA=0&_locale=zh_CN";

        // Each map describes one transaction of the day, and only its JnlNo and Amount entries are
        // read.
        List<Map<String, String>> receiptDetail_list = ZzbBankDetailRequestImpl.queryDetailList(accNo, transDate);
        DownloadListDetail detail = null;

        for (Map<String, String> receiptDetail : receiptDetail_list
        ) {
            String JnlNo = receiptDetail.get("JnlNo");
            String Amount = receiptDetail.get("Amount");

            String receiptURL = "http://" + host + ":" + port + "/eb2e/B2EDigitalReceiptInfoQuery.do?userPassword=" + userPassword + "&SIGDATA=0&_locale=zh_CN";

            // The same request XML is sent for both the file-name query and the download, so both
            // calls carry the same head sequence.
            String request = RequestPack.receiptRequest(accNo, transDateStr, JnlNo, Amount);

            IBankReceipt zzbBankReceiptNameRequest = new ZzbBankReceiptNameRequestImpl();
            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                    .requestStr(request)
                    .accNo(accNo)
                    .transDate(transDate).build();
            BankReceiptResponseEB zzbBankReceiptNameResponseEB = zzbBankReceiptNameRequest.doBiz(bankReceiptRequest);
            String response = (String)zzbBankReceiptNameResponseEB.getData();


            // The bank's FileName becomes the file link; if the parser's map lacks it, the link is
            // stored as null.
            Map<String, String> map = ReponsePars.receiptParser(response);

            String FileName = map.get("FileName");
            // For example, account A1, day D, journal 7 and amount 10.00 give "A1_D_7_10.00.pdf".
            String newFileName = accNo + "_" + transDateStr + "_" + JnlNo + "_" + Amount + ".pdf";
            detail = new DownloadListDetail();
            detail.setFileLink(FileName);
            detail.setFileName(newFileName);
            // The detail is added before the download so that a failed download can remove it
            // again.
            result.add(detail);

            // 下载回单
            String ERPJnlNo = Sequence.gen18Sequence();
            runningParams.put("fileName", FileName);
            runningParams.put("ERPJNLNO", ERPJnlNo);
            // The context is reset after the update, so the download request sees this
            // transaction's file name and sequence.
            EBContext.getContext().setRunningParams(runningParams);

            IBankReceipt zzbBankReceiptDwonloadRequest = new ZzbBankReceiptDwonloadRequestImpl();
            bankReceiptRequest = BankReceiptRequest.builder()
                    .requestStr(request)
                    .accNo(accNo)
                    .transDate(transDate).build();
            BankReceiptResponseEB zzbBankReceiptDwonloadResponseEB = zzbBankReceiptDwonloadRequest.doBiz(bankReceiptRequest);
            response = (String)zzbBankReceiptDwonloadResponseEB.getData();

            // A false result from downloadParser drops the detail, leaving result with only
            // successfully downloaded files.
            if (ReponsePars.downloadParser(response)) {
                logger.info("回单" + FileName + "下载成功。重命名为：" + newFileName);
            }else {
                logger.info("回单" + FileName + "下载失败");
                result.remove(detail);
            }
        }

        // Also reached when the day has no transactions, so an empty run always ends in
        // ReceiptException.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-zzb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }


    @Override
    public String getDeveloper() {
        // No developer is reported.
        return null;
    }

    @Override
    public String getBizCode() {
        // Code that identifies this handler to the framework.
        return "ZZB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取郑州银行直联版回单文件列表。", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-zzb-dc", new Object[0]);
    }

}
