/*
 * The PROCESSING step of a receipt task turns the bank's receipt list for one account and day into
 * download details. match accepts only the PROCESSING status; doBiz reads the login settings, then
 * for each page builds a GBK DLEDCQRY message, sends it through BankReceiptDownRequestImpl, checks
 * the reply status and turns each row with a receipt number into a detail. Paging moves
 * startRecord forward until a page is short or the reported total is reached. A bad status on any
 * page throws, so no partial list is returned.
 */
package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import static kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants.OFD;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.api.BankReceiptDownRequestImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * PROCESSING stage: asks the bank for the receipts of the account on the task's date (DLEDCQRY,
 * pages of CiticbDcConstants.pageSize rows from startRecord) and returns one detail per receipt.
 * The file link keeps account, receipt number and business type for the DLEDCDTD download (see
 * ReceiptDetailUtil); the file name is account_yyyyMMdd_receiptNo_businessType.pdf (or .ofd), the
 * name CiticbDcFileParser reads.
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Action code of the receipt list query.
     */
    public static final String TRANSCODE = "DLEDCQRY";

    /**
     * CiticbDcFileParser.getFileSplit returns this constant, so names built here split there into
     * account, date and receipt number.
     */
    public static final String FILE_SPLIT = "_";

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status is declined instead of compared.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        return status == TaskStatus.PROCESSING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // The task date must be set; formatting a null date throws.
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        CITICBDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, request.getBankLoginId());
        // ".ofd" only when the setting names OFD, otherwise ".pdf", matching the fileType code
        // sent in the request.
        String suffix = Objects.equals(OFD, config.getReceiptFileType()) ? ".ofd" : ".pdf";
        // The page size is kept as a string because it is also sent as pageNumber; it must parse
        // as an int.
        int pageSize = Integer.parseInt(CiticbDcConstants.pageSize);

        List<DownloadListDetail> result = new ArrayList<>(16);
        // Records are counted from 1.
        int startRecord = 1;
        while (true) {
            String requestStr = getListRequest(accNo, transDate, startRecord, config);
            BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).requestStr(requestStr).build();
            IBankReceipt iBankReceipt = new BankReceiptDownRequestImpl();
            String response = (String) iBankReceipt.doBiz(receiptRequest).getData();
            // The reply is read as GBK XML, and its status is checked before any row is read, so
            // an error reply never yields details.
            Element root = JDomExtUtils.str2DocGBK(response).getRootElement();
            checkStatus(root);
            List<Element> rows = getRows(root);
            for (Element row : rows) {
                String receiptNo = JDomExtUtils.getChildText(row, "brSeqNo");
                // A row without receipt number cannot be downloaded.
                if (EBGStringUtils.isEmpty(receiptNo)) {
                    continue;
                }
                // A missing billType becomes "", so the name ends "_.pdf"; e.g. account 123, day
                // 20240501, receipt R9, type 01 gives 123_20240501_R9_01.pdf.
                String busiType = Strings.nullToEmpty(JDomExtUtils.getChildText(row, "billType"));
                DownloadListDetail detail = new DownloadListDetail();
                detail.setFileName(accNo + FILE_SPLIT + transDateStr + FILE_SPLIT + receiptNo + FILE_SPLIT + busiType + suffix);
                // The link keeps account, receipt number and type as JSON for the later DLEDCDTD
                // download.
                detail.setFileLink(ReceiptDetailUtil.buildFileLink(accNo, receiptNo, busiType));
                detail.setReceiptJson(getReceiptJson(accNo, transDateStr, receiptNo));
                result.add(detail);
            }
            // A missing or non-numeric total gives -1, so only a short page can end the loop.
            int total = parseInt(JDomExtUtils.getChildText(root, "totalRecords"), -1);
            // Skipped rows still count, as the bank numbers records by row. With a page size of 20
            // and a total of 45: pages start at 1, 21 and 41, received reaches 20 and 40, and the
            // third page of 5 rows ends the loop.
            int received = startRecord - 1 + rows.size();
            logger.info("中信银行回单列表-账号：{}-日期：{}-起始记录：{}-本页：{}-总数：{}", accNo, transDateStr, startRecord, rows.size(), total);
            // The last page is the one that is short, empty, or reaches the total.
            if (rows.size() < pageSize || (total >= 0 && received >= total)) {
                break;
            }
            startRecord = received + 1;
        }
        logger.info("中信银行回单列表-账号：{}-日期：{}-回单数：{}", accNo, transDateStr, result.size());
        // An empty list is still a success when the bank lists no receipts.
        return BankReceiptHandleResponseEB.success(result);
    }

    private String getListRequest(String accNo, LocalDate transDate, int startRecord, CITICBDCCommConfig config) {
        Element root = JDomExtUtils.createRoot("stream");
        JDomUtils.addChild(root, "action", TRANSCODE);
        JDomUtils.addChild(root, "userName", config.getReceipFitchList_userId());
        JDomUtils.addChild(root, "bankId", config.getReceipFitchList_clientId());
        // The server clock decides whether the task date is today.
        String now = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String tDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // "1" asks for today's receipts and "2" for a past day, as in the download request.
        JDomUtils.addChild(root, "isCurrDay", now.equals(tDate) ? "1" : "2");
        JDomUtils.addChild(root, "accNo", accNo);
        JDomUtils.addChild(root, "startDate", tDate);
        JDomUtils.addChild(root, "endDate", tDate);
        // "2" asks for OFD files and "1" for PDF, as in the download request.
        JDomUtils.addChild(root, "fileType", Objects.equals(config.getReceiptFileType(), OFD) ? "2" : "1");
        // The start record and page size drive the paging in doBiz; pageNumber carries the page
        // size.
        JDomUtils.addChild(root, "startRecord", String.valueOf(startRecord));
        JDomUtils.addChild(root, "pageNumber", CiticbDcConstants.pageSize);
        return JDomExtUtils.doc2StrGBK(new Document(root));
    }

    /**
     * Any status but the success code throws with the bank's code and text.
     */
    private void checkStatus(Element root) {
        // A missing status is null, which never equals the success code, so a reply without status
        // throws too.
        String status = JDomExtUtils.getChildText(root, CiticbDcConstants.STATUS);
        String statusText = JDomExtUtils.getChildText(root, "statusText");
        if (!CiticbDcConstants.SUCCESS.equalsIgnoreCase(status)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("调用%1$s接口获取到银行返回的错误报文，银行返回码[%2$s]：%3$s。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]), TRANSCODE, status, statusText));
        }
    }

    /**
     * The rows of the reply's list (named downloadList); none when the reply has no list.
     */
    private List<Element> getRows(Element root) {
        // Lists with no name or named DOWNLOAD_LIST are accepted and their rows are joined in
        // order; other lists are ignored.
        List<Element> rows = new ArrayList<>(16);
        for (Element list : root.getChildren("list")) {
            String name = list.getAttributeValue("name");
            if (EBGStringUtils.isEmpty(name) || CiticbDcConstants.DOWNLOAD_LIST.equals(name)) {
                rows.addAll(list.getChildren("row"));
            }
        }
        return rows;
    }

    /**
     * Match fields of the receipt, named as the match rule parts (see CiticDcMetaDataImpl).
     */
    private String getReceiptJson(String accNo, String transDateStr, String receiptNo) {
        // An ordered JSONObject keeps accNo, transDate and serialNo in that order in the text.
        JSONObject json = new JSONObject(true);
        json.put("accNo", accNo);
        json.put("transDate", transDateStr);
        json.put("serialNo", receiptNo);
        return json.toJSONString();
    }

    /**
     * Text is trimmed before parsing; empty or non-numeric text gives the default instead of
     * throwing.
     */
    private static int parseInt(String text, int defaultValue) {
        if (EBGStringUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Code of this handle, distinct from the request handle's CITIC_DC_BankReceiptRequest.
        return "CITIC_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        // Description text loaded from the resource key BankReceiptFetchListImpl_1.
        return ResManager.loadKDString("中信银行直连版获取回单文件列表", "BankReceiptFetchListImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]);
    }
}
