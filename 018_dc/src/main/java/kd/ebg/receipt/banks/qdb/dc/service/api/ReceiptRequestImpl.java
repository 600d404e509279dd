/*
 * Builds and reads the ReceiptPdfQry exchange for one receipt of QDB_DC. pack needs a ReceiptInfo
 * object under the paramsMap key "receiptInfo" and fills the body from it and from the request.
 * Packer supplies the head and the GB18030 framing, and configFactory points the connection at
 * Packer's URI with the matching content type. parse goes through Parser, so any RetCode other
 * than 000000 is thrown. An empty fileContent is also thrown, and otherwise the Base64 text is
 * returned as the response data.
 */
package kd.ebg.receipt.banks.qdb.dc.service.api;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.qdb.dc.service.util.Packer;
import kd.ebg.receipt.banks.qdb.dc.service.util.Parser;
import kd.ebg.receipt.banks.qdb.dc.service.util.ReceiptInfo;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom2.Element;

/**
 * Electronic receipt query (ReceiptPdfQry) of one receipt, named by the ReceiptInfo under
 * paramsMap key "receiptInfo". Request body{AcctNo, Currency, TransDate (yyyyMMdd), receiptNo,
 * orderFlowNo, SUBSEQ1, tellerID}; reply body{receiptNo, fileName, fileContent (Base64 PDF)}. The
 * response data is the Base64 text.
 */
public class ReceiptRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    /**
     * One logger shared by all instances, also used to log the reply's length.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptRequestImpl.class);

    /**
     * Used both as the head's TransCode and as the business code.
     */
    public static final String TRANS_CODE = "ReceiptPdfQry";

    @Override
    public String pack(BankReceiptRequest request) {
        // The value must be a ReceiptInfo object: a String under this key fails the cast with
        // ClassCastException.
        ReceiptInfo receiptInfo = (ReceiptInfo) request.getParamsMap().get("receiptInfo");
        // A missing key, or a null value, is a service error raised before any message is built.
        if (receiptInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("缺少回单查询信息。",
                    "ReceiptRequestImpl_0", "ebg-receipt-banks-qdb-dc"));
        }
        // A request with no header leaves acnt null, and Currency is then sent as an empty
        // element.
        BankAcnt acnt = request.getHeader() == null ? null : request.getHeader().getAcnt();
        // An empty transDate in the ReceiptInfo falls back to the request's trans date formatted
        // as yyyyMMdd.
        String transDate = StringUtils.isNotEmpty(receiptInfo.getTransDate()) ? receiptInfo.getTransDate()
                : request.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Packer.createRoot throws when the CifNo login parameter is empty, so no request is built
        // without it.
        Element root = Packer.createRoot(TRANS_CODE);
        Element body = root.getChild("body");
        // The account comes from the request, not from the header's account.
        JDomUtils.addChild(body, "AcctNo", request.getAccNo());// 账号
        JDomUtils.addChild(body, "Currency", acnt == null ? "" : acnt.getCurrency());// 币种
        JDomUtils.addChild(body, "TransDate", transDate);// 交易日期
        JDomUtils.addChild(body, "receiptNo", receiptInfo.getReceiptNo());// 回单编号
        JDomUtils.addChild(body, "orderFlowNo", receiptInfo.getOrderFlowNo());// 银行流水号
        JDomUtils.addChild(body, "SUBSEQ1", receiptInfo.getSubSeq1());// 子序号
        JDomUtils.addChild(body, "tellerID", receiptInfo.getTellerID());// 柜员号
        // Serialized in GB18030, the charset that Parser and configFactory also use.
        return Packer.root2String(root);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String response) {
        // Throws with the bank's code and message when RetCode is not 000000.
        Element body = Parser.parseBody(response);
        String fileContent = JDomUtils.getChildTextTrim(body, "fileContent");
        // A successful reply with no PDF content is treated as an error, and the bank's receiptNo
        // is put in the message.
        if (StringUtils.isEmpty(fileContent)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单%s的文件内容为空。",
                    "ReceiptRequestImpl_1", "ebg-receipt-banks-qdb-dc"), JDomUtils.getChildTextTrim(body, "receiptNo")));
        }
        logger.info("青岛银行回单：{}，文件：{}", JDomUtils.getChildTextTrim(body, "receiptNo"),
                JDomUtils.getChildTextTrim(body, "fileName"));
        // Returns the Base64 text as it was received, without decoding it.
        return BankReceiptResponseEB.success(fileContent);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The parent's setup runs first, then the bank's URI and the GB18030 content type are set
        // on the factory.
        super.configFactory(connectionFactory);
        Packer.configFactory(connectionFactory);
    }

    /**
     * A null response is logged as length 0.
     */
    @Override
    public void writeResponseLogger(String response) {
        // The reply holds a whole PDF in Base64; only its length is logged.
        logger.info("青岛银行回单查询响应报文长度：{}", response == null ? 0 : response.length());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The business code is the same as the bank transaction code, ReceiptPdfQry.
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        // Description text loaded from the resource bundle under key ReceiptRequestImpl_2.
        return ResManager.loadKDString("获取回单文件", "ReceiptRequestImpl_2", "ebg-receipt-banks-qdb-dc");
    }
}
