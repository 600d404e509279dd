/*
 * Turns a receipt task that is in the processing state into the list of receipt files the bank has
 * for one account and date. doBiz first gets a bank batch number. It reuses one cached under
 * "account:date", or submits a new one through the same-day or historical submit API. It then
 * passes that number to sendAsynReceiptReq, which pages through the bank's asynchronous
 * receipt-info replies. Each file travels between the two steps as "FILE_ID@@@@@FILE_NAME" and is
 * split back into a DownloadListDetail. Any failure, an empty list, or a bank reply saying the
 * task is still running ends in a ReceiptException.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.GetBankReceiptNameApiImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.SubmitBankReceiptBatchNoApiImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.TodaySubmitBankReceiptBatchNoApiImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom2.Document;
import org.jdom2.Element;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Filled from the Spring context by init, which doBiz calls before anything else.
     */
    public DownloadListDetailService downloadListDetailService;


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
        // 非处理中 不执行
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        // 非文件格式且非测试环境 不执行
        if (!RequestContextUtils.receiptFormatIsFile() && !FileCommonUtils.isTestEnv()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankCurrenctBatchNo = request.getBankLoginId();
        String customID = EBContext.getContext().getCustomID();

        List<DownloadListDetail> result = new ArrayList(16);
        try {
            // Hours a submitted batch number stays cached: 3 for past dates, lowered to 1 below
            // when the date is today.
            int waitHour = 3;
            logger.info("调度账号:{} 调度日期：{}", accNo, LocalDateUtil.formatDate(transDate));
            boolean isToday = transDate.isEqual(LocalDate.now());
            // Each account and day pair maps to one cache key, so repeated runs for the same pair
            // reuse one batch number until it expires.
            String key = accNo + ":" + LocalDateUtil.formatDate(transDate);
            String batchNo = CosmicCache.get(key);
            // 无缓存批次号或测试环境时重新提交获取批次号
            if (EBGStringUtils.isEmpty(batchNo) || FileCommonUtils.isTestEnv()) {
                BankReceiptRequest receiptRequest = BankReceiptRequest.builder()
                        .accNo(accNo)
                        .transDate(transDate)
                        .build();
                // Past dates use the regular submit API; today's date switches to the same-day
                // API, which sends a different request message.
                IBankReceipt submitApi = new SubmitBankReceiptBatchNoApiImpl();
                if (isToday) {
                    submitApi = new TodaySubmitBankReceiptBatchNoApiImpl();
                    // 当天的批次号缓存1个小时
                    waitHour = 1;
                }
                try {
                    BankReceiptResponseEB receiptResponseEB = submitApi.doBiz(receiptRequest);
                    batchNo = (String) receiptResponseEB.getData();
                    // 测试环境不采用缓存
                    CosmicCache.putIfAbsentWithExpire(key, batchNo, waitHour, TimeUnit.HOURS);
                    if (FileCommonUtils.isTestEnv()) {
                        CosmicCache.delete(key);
                    }
                } catch (Exception e) {
                    logger.error("兴业银行提交回单批次号异常：", e.getMessage());
                    String message = e.getMessage();
                    // The cached key is cleared unless the error message contains the configured
                    // IS_EXIST_BATCH_NO text. In every case the error is rethrown, so this task
                    // run stops here.
                    String mark = PropertiesConstantsUtils.getValue("IS_EXIST_BATCH_NO");
                    if (message == null || !message.contains(mark)) {
                        CosmicCache.delete(key);
                    }
                    throw new ReceiptException(e);
                }
            }
            // Starts at page 1; the helper recurses through any further pages and returns all
            // entries in page order.
            List<String> fileInfos = sendAsynReceiptReq(batchNo, 1, accNo, transDate);
            for (String fileInfo : fileInfos) {
                // Splits on the separator built by sendAsynReceiptReq; for example "F01@@@@@r.zip"
                // gives file link "F01" and file name "r.zip".
                String[] s = fileInfo.split("@@@@@");
                DownloadListDetail detail = new DownloadListDetail();
                String fileId = s[0];
                String fileName = s[1];
                detail.setFileLink(fileId);
                detail.setFileName(fileName);
                // Set once per file, so after the loop the context holds the last file's name.
                RequestContextUtils.setZipName(fileName);
                result.add(detail);
            }
        } catch (Exception e) {
            logger.error("获取回单下载列表发生异常.", e.getMessage());
            String msg = String.format(ResManager.loadKDString("获取回单下载列表发生异常：%s。", "BankReceiptFetchListImpl_7"
                            , "ebg-receipt-banks-cib-dc", new Object[0])
                    , e.getMessage());
            throw new ReceiptException(msg, e);
        }
        // An empty list counts as a failure, not as a successful run with nothing to download.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。",
                    "BankReceiptFetchListImpl_2", "ebg-receipt-banks-cib-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 异步报文根据批次号分页拉取文件信息
     */
    private List<String> sendAsynReceiptReq(String batchNo, int page, String accNo, LocalDate transDate) {
        // Sends one page request, keyed by batch number (cltRefNo) and page, and reads
        // FOX/SECURITIES_MSGSRSV1/ASYNRECEIPTINFOTRNRS/STATUS/CODE from the reply.
        List<String> result = new ArrayList<>(16);
        IBankReceipt getBankReceiptNameApi = new GetBankReceiptNameApiImpl();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put("cltRefNo", batchNo);
        paramMap.put("page", page);
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .paramsMap(paramMap).build();
        BankReceiptResponseEB receiptResponseEB = getBankReceiptNameApi.doBiz(receiptRequest);
        String response = (String) receiptResponseEB.getData();
        Element fox = parseRoot(response);
        Element sec = JDomExtUtils.getChildElement(fox, "SECURITIES_MSGSRSV1");
        Element asy = JDomExtUtils.getChildElement(sec, "ASYNRECEIPTINFOTRNRS");
        Element sta = JDomExtUtils.getChildElement(asy, "STATUS");
        String code = JDomExtUtils.getChildElement(sta, "CODE").getTextTrim();
        // Code "0" means success: each RSBODY CONTENT element yields a "FILE_ID@@@@@FILE_NAME"
        // string.
        if ("0".equals(code)) {
            Element rsb = JDomExtUtils.getChildElement(asy, "RSBODY");
            List<Element> contents = rsb.getChildren("CONTENT");
            for (Element content : contents) {
                Element fileName = JDomExtUtils.getChildElement(content, "FILE_NAME");
                Element fileId = JDomExtUtils.getChildElement(content, "FILE_ID");
                String fileInfo = fileId.getTextTrim() + "@@@@@" + fileName.getTextTrim();
                result.add(fileInfo);
            }
            // The MORE attribute "Y" triggers a request for the next page, whose entries are
            // appended after this page's; each extra page costs one more bank call and one more
            // level of recursion.
            String more = rsb.getAttribute("MORE").getValue();
            if ("Y".equals(more)) {
                result.addAll(sendAsynReceiptReq(batchNo, page + 1, accNo, transDate));
            }
            return result;
        }
        // A non-zero code whose MESSAGE starts with the configured CIB_DC_THIS_TASK_PROCESS text
        // means the bank is still working on the batch; it gets its own "bank processing" error.
        Element mes = JDomExtUtils.getChildElement(sta, "MESSAGE");
        // 银行任务仍在处理中
        if (mes.getText().startsWith(PropertiesConstantsUtils.getValue("CIB_DC_THIS_TASK_PROCESS"))) {
            throw new ReceiptException(ResManager.loadKDString("银行处理中",
                    "BankReceiptFetchListImpl_4", "ebg-receipt-banks-cib-dc", new Object[0]));
        }
        // Any other non-zero code fails with the bank's code and message.
        throw new ReceiptException(String.format(ResManager.loadKDString("调用ASYNRECEIPTINFOTRNRQ接口获取到银行错误报文，银行返回码[%1$s]:%2$s。",
                "BankReceiptFetchListImpl_8", "ebg-receipt-banks-cib-dc", new Object[0])
                , code, mes.getText()));
    }

    private Element parseRoot(String response) {
        // The bank reply is decoded as GBK.
        Document doc = JDomUtils.string2Document(response, "GBK");
        return doc.getRootElement();
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Business code that identifies this handler.
        return "CIB_DC_RECEIPT_FETCH";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("获取兴业银行回单文件列表",
                "BankReceiptFetchListImpl_6", "ebg-receipt-banks-cib-dc", new Object[0]);
    }

    public boolean isBreak() {
        return true;
    }

}
