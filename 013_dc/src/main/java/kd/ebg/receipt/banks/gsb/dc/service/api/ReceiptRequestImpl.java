/*
 * Asks the bank, with B2EBillQryDload, where the receipt file for one transaction is and returns
 * its path and name. pack sends the account, the currency, the transaction date as both begin and
 * end date, the request string as TrsJnlNo, and an INTFLAG chosen from the intflag bank setting.
 * parse reads the outer result code through Parser and, on success, hands back FilePath and
 * FileName in a map for the download step.
 */
package kd.ebg.receipt.banks.gsb.dc.service.api;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.gsb.dc.utils.Packer;
import kd.ebg.receipt.banks.gsb.dc.utils.Parser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

public class ReceiptRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptRequestImpl.class);


    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String acctNo = bankReceiptRequest.getAcnt().getAccNo();
        Element head = Packer.buildHead("B2EBillQryDload", null);
        Element body = JDomUtils.getChildElement(head, "Body");
        JDomUtils.addChild(body, "AcNo", acctNo);
        JDomUtils.addChild(body, "Currency", bankReceiptRequest.getAcnt().getCurrency());
        // Begin and end are the same transaction date, so the query covers exactly one day.
        JDomUtils.addChild(body, "BeginDate", bankReceiptRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "EndDate", bankReceiptRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // The request string is sent as the journal number TrsJnlNo, the same field DetailImpl
        // stores as each detail's unique sequence.
        JDomUtils.addChild(body, "TrsJnlNo", bankReceiptRequest.getRequestStr());
        // Reads the setting that GsbMetaDataImpl.INTFLAG registers. hlw in any letter case sends
        // Y, while zx, a missing value or anything else sends an empty INTFLAG element.
        String int_flag = RequestContextUtils.getBankParameterValue("intflag");
        if ("hlw".equalsIgnoreCase(int_flag)) {
            JDomUtils.addChild(body, "INTFLAG", "Y");
        }else {
            JDomUtils.addChild(body, "INTFLAG", "");
        }
        String charset = RequestContextUtils.getCharset();
        return JDomUtils.root2String(head, charset);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the same B2EBillQryDload code as pack and getBizCode, so the connection and the
        // request agree.
        Packer.configFactory(factory, "B2EBillQryDload");
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        String charset = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, charset);
        BankResponse response = Parser.parser(root);
        // On success the path Body/List/Map/List/Map is read, a missing level is reported as a
        // service error, and only the first Map at each level is used, giving one file per request.
        if ("000000".equals(response.getResponseCode())) {
            Element body = root.getChild("Body");
            Element list = body == null ? null : body.getChild("List");
            Element map = list == null ? null : list.getChild("Map");
            list = map == null ? null : map.getChild("List");
            map = list == null ? null : list.getChild("Map");
            if (map == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单下载出现异常，错误信息：%s", "ReceiptRequestImpl_0", "ebg-receipt-banks-gsb-dc"), response.getResponseMessage()));
            }
            // getChildTextTrim yields null when FilePath or FileName is absent, so the map can
            // hold null values even on success.
            String filePath = map.getChildTextTrim("FilePath");
            String fileName = map.getChildTextTrim("FileName");
            Map<String, String> re = new HashMap<>(2);
            re.put("FilePath", filePath);
            re.put("FileName", fileName);
            return BankReceiptResponseEB.success(re);
        } else {
            // Any outer code other than 000000 fails with the bank's message, and no partial
            // result is returned.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("回单下载出现异常，错误信息：%s", "ReceiptRequestImpl_0", "ebg-receipt-banks-gsb-dc"), response.getResponseMessage()));
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EBillQryDload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银企直联电子回单查询下载", "ReceiptRequestImpl_1", "ebg-receipt-banks-gsb-dc");
    }
}
