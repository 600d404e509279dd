/*
 * Asks the bank for the download address of one receipt. pack builds the request from the account,
 * the day and every field of a list row passed in paramsMap. parse drops the same 56-character
 * prefix as the list query, reads downloadURL and throws ReceiptException when it is empty. The
 * address text is returned unchanged as the response data, and BankReceiptFetchListImpl decodes
 * it.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.PackerHelper;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

public class HisReceiptUrlGetImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "HisReceiptUrlGet";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> map = new HashMap<>(8);
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        map.put("accountNo", bankReceiptRequest.getAccNo());
        map.put("startIntcDate", transDateStr);
        map.put("endIntcDate", transDateStr);
        // Row fields are copied after this line, so a tranDate in paramsMap replaces the
        // request-date value set here.
        map.put("tranDate", transDateStr);
        // paramsMap must be non-null, and each value must be a String or the cast throws
        // ClassCastException; list rows from HisReceiptListQryImpl hold only strings.
        for (Map.Entry<String, Object> param : paramsMap.entrySet()) {
            map.put(param.getKey(), (String) param.getValue());
        }
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {
        // Responses shorter than 56 characters throw StringIndexOutOfBoundsException before any
        // XML is read.
        Element root = JDomUtils.string2Root(response.substring(56),"GBK");
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        ParserHelper.parserRep(opRep);
        Element RepParam = JDomUtils.getChildElement(opRep, "RepParam");
        String downloadURL = JDomUtils.getChildTextTrim(RepParam, "downloadURL");
        // A missing or blank address fails this row's request instead of returning empty data.
        if(StringUtils.isEmpty(downloadURL)) {
            throw new ReceiptException(ResManager.loadKDString("获取回单下载信息异常，downloadURL为空。", "HisReceiptUrlGetImpl_1", "ebg-receipt-banks-whsybc-dc"));
        }
        // The text is passed on as received; Base64 and GBK decoding happen in the caller.
        return BankReceiptResponseEB.success(downloadURL);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/yqbank/APIReqServlet");
    }
}
