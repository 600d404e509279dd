/*
 * Builds the list of receipt files for one download task from the bank's front-end machine. doBiz
 * loads the task and its stored details; it deletes them all if any stored name fails the length
 * check, and otherwise keeps the uploaded ones keyed by file name. It then sends one detail query
 * for the task's account and date. For each returned entry other than voucher type BH001, it asks
 * for the receipt URL, downloads the file unless a same-named upload is kept, and adds a detail.
 * Failing entries are logged and skipped, and an empty reply or empty result raises
 * ReceiptException.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.cbhb.dc.BankBusinessConfig;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.SocketUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements
        IBankReceiptHandle {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Both service fields stay null until init runs, so doBiz calls init before touching either.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;
        /**
         * The request is not read here; the services are looked up from the Spring context on
         * every doBiz call.
         */
        public void init(BankReceiptHandleRequest request) {
            downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {

        // This handler is chosen only for tasks whose status equals PROCESSING; a null request or
        // a null status never matches.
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
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        DownloadListTask task = downloadTaskService.findById(taskId);

        //回单文件列表
        List<DownloadListDetail> result = new ArrayList<>(16);
        DownloadListDetail detail = null;
        // Host and port here serve the detail and receipt queries, while file downloads go to the
        // receipt file port from CbhbDcCommConfig.
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, task.getBankLoginId());
        //前置机IP地址；
        String host = loginProperties.getIp();
        //前置机端口；
        int port = loginProperties.getPort();
        //该任务已有的回单明细
        List<DownloadListDetail> listDetails = downloadListDetailService.selectByRefId(bankReceiptHandleRequest.getTaskId());
        // Maps file name to an already uploaded detail, so a receipt whose generated name is found
        // here is reused without downloading it again.
        Map<String, DownloadListDetail> existFileName = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail downloadListDetail : listDetails) {
            CbhbDcFileParser cbhbDcFileParser = new CbhbDcFileParser();
            cbhbDcFileParser.setFileName(downloadListDetail.getFileName());
            int length = cbhbDcFileParser.getFileSplitLength();
            //文件名格式不符时清除该任务已有的明细
            if (length < 5) {
                // A single badly formed name wipes every stored detail of the task, not only that
                // one, and the break stops the scan so nothing is kept.
                List<Long> ids = listDetails.stream().map(o -> o.getId()).collect(Collectors.toList());
                downloadListDetailService.deleteAll(ids);
                existFileName.clear();
                break;
            } else {
                // Details that were not uploaded successfully are left out of the map, so their
                // receipts are downloaded again and get a new detail.
                if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    existFileName.put(downloadListDetail.getFileName(), downloadListDetail);
                }
            }
        }

        CbhbDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CbhbDcCommConfig.class, task.getBankLoginId());
        //客户号；
        String cifNo = config.getCifNo();
        //用户号；
        String userId = config.getUserID();
        //前置机回单下载端口；
        int receiptFilePort = config.getReceiptFilePort();
        //账号；
        String acNo = task.getAccNo();
        //获取查询日期
        String transDate =   LocalDateUtil.formatDate(task.getTransDate());
        List<Map<String, String>> mapList = new ArrayList<>(16);
        // The same flag goes into both the detail request and each receipt request.
        boolean isSubAccNo = BankBusinessConfig.isSubAccNo(acNo);
        String detailRequest = RequestPacker.detailPack(transDate, cifNo, userId, isSubAccNo, acNo);
        String detailResponse = SocketUtils.sendRequest(detailRequest, host, port);
        // The parser fills mapList in place, one map per receipt entry with keys such as
        // printTaskId, amount and vouch_Type.
        ResponseParser.detailParser(detailResponse, mapList);

        if (mapList.size() == 0 ){
            throw new ReceiptException(ResManager.loadKDString("渤海银行响应回单信息为空，请检查该日期是否有交易明细。",
                    "BankReceiptFetchListImpl_0", "ebg-receipt-banks-cbhb-dc"));
        }
        Map<String, String> map = null;
        // Entries are handled one by one over the same socket settings, and a failure in one does
        // not stop the others.
        for (int i = 0; i < mapList.size(); i++) {
            map = mapList.get(i);
            //打印任务id
            String printTaskId = map.get("printTaskId");
            //金额
            String amount = map.get("amount");
            //凭证类型
            String vouch_Type = map.get("vouch_Type");
            //凭证类型为BH001时不下载回单文件；
            if (!Objects.equals("BH001",vouch_Type)) {
                try {
                    String receiptRequest = RequestPacker.receiptPack(cifNo, printTaskId,vouch_Type, userId, isSubAccNo, acNo);
                    String receiptResponse = SocketUtils.sendRequest(receiptRequest, host, port);
                    //返回流水号对应的HLOGN以及PDFUrl地址；
                    Map<String, String> receiptFields = ResponseParser.receiptParser(receiptResponse);
                    //渤海行内流水号；
                    String HLOGN = receiptFields.get("HLOGN");
                    String PDFUrl = receiptFields.get("PDFUrl");
                    // An entry with no URL is skipped silently, adding nothing to the result.
                    if (EBGStringUtils.isNotEmpty(PDFUrl)) {
                        //默认设置为".pdf"格式。
                        String receiptFileType = ".pdf";
                        // The check is made on a lower-cased copy, so a URL ending in ".OFD" still
                        // gives a ".ofd" file, while any other ending keeps ".pdf".
                        if (PDFUrl.toLowerCase(Locale.ENGLISH).endsWith(".ofd")){
                            receiptFileType = ".ofd";
                        }
                        //账号、交易日期、行内唯一流水号、交易金额、打印任务号；
                        //回单名称:账号 _ yyyyMMdd _HLOGN_交易金额 _打印任务号
                        String newFileName = task.getAccNo() + "_" + DateTimeFormatter.BASIC_ISO_DATE.format(task.getTransDate()) + "_" + HLOGN + "_" + amount + "_" + printTaskId + receiptFileType;
                        // For example, HLOGN H1, amount 100.00 and print task P9 on account A give
                        // A_<yyyyMMdd>_H1_100.00_P9.pdf; the lookup matches only if every field is
                        // equal.
                        if (!existFileName.containsKey(newFileName)) {
                            String respondCode = SocketUtils.sendDownloadRequest(PDFUrl, host, receiptFilePort);
                            if(ResponseParser.SUCCESS_CODE.equals(respondCode)){
                                log.info("渤海银行回单文件下载成功");
                            }else if("999999".equals(respondCode)) {
                                throw new ReceiptException(String.format(ResManager.loadKDString("返回码：%s回单下载失败。",
                                        "BankReceiptFetchListImpl_6", "ebg-receipt-banks-cbhb-dc"), respondCode));
                            }else if ("E20001".equals(respondCode)){
                                throw new ReceiptException(String.format(ResManager.loadKDString("返回码：%s文件不存在。",
                                        "BankReceiptFetchListImpl_7", "ebg-receipt-banks-cbhb-dc"), respondCode));
                            }
                            // A new detail carries only the URL and file name; any other fields
                            // are left to the caller.
                            detail = new DownloadListDetail();
                            detail.setFileLink(PDFUrl);
                            detail.setFileName(newFileName);
                        } else {
                            detail = existFileName.get(newFileName);
                        }
                        result.add(detail);
                    }
                }catch (Throwable e) {
                    // Catching Throwable also traps the ReceiptExceptions thrown above, so no
                    // single receipt can fail the whole task.
                    log.error("download-error:"+e.getMessage(), e);
                }

            }
        }
        // The task fails only when every entry was skipped, had no URL, or failed.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。",
                    "BankReceiptFetchListImpl_4", "ebg-receipt-banks-cbhb-dc"));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBHB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取渤海银行直连版回单文件列表",
                "BankReceiptFetchListImpl_5", "ebg-receipt-banks-cbhb-dc");
    }

    @Override
    public boolean isBreak() {
        return true;
    }
}
