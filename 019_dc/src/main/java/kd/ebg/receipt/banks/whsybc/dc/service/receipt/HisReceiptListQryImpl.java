/*
 * Fetches a day's receipt list for one account, page by page. process calls doBiz until lastPage
 * is true, and the loop relies on parse to update that flag. parse sets lastPage true for each
 * page and clears it only when the bank reports more results. In that case it also writes lastSeq
 * back into the request, and pack sends that value as StartSeq. lastPage is instance state shared
 * by process and parse, so process is synchronized and changes the caller's request object.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.PackerHelper;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

public class HisReceiptListQryImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "HisReceiptListQry";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    /**
     * True once the latest parsed page was the last; read by process and written by parse.
     */
    private boolean lastPage = false;

    /**
     * Returns the rows of all pages in bank order; the given request's requestStr ends up holding
     * the last continuation sequence.
     */
    public synchronized List<Map<String, Object>> process(BankReceiptRequest bankReceiptRequest) {
        List<Map<String, Object>> res = new ArrayList<>(8);
        // Reset so that an instance reused after an earlier run does not stop before the first
        // request.
        lastPage = false;
        while (!lastPage) {
            BankReceiptResponseEB bankReceiptResponseEB = doBiz(bankReceiptRequest);
            List<Map<String, Object>> data = (List<Map<String, Object>>) bankReceiptResponseEB.getData();
            res.addAll(data);
        }
        return res;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // BASIC_ISO_DATE gives yyyyMMdd, and the same value fills both the start and end date, so
        // exactly one day is queried.
        String transDateStr = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> map = new HashMap<>(4);
        map.put("accountNo", bankReceiptRequest.getAccNo());
        map.put("startIntcDate", transDateStr);
        map.put("endIntcDate", transDateStr);
        // "1" on the first page, then the lastSeq written by parse for each page that follows.
        map.put("StartSeq", bankReceiptRequest.getRequestStr());
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {
        // Defaults to last page; only a moreResult of Y below reopens the loop.
        lastPage = true;
        // The first 56 characters are dropped and only the rest is parsed as GBK XML; a shorter
        // response throws StringIndexOutOfBoundsException.
        Element root = JDomUtils.string2Root(response.substring(56),"GBK");
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        ParserHelper.parserRep(opRep);
        Element RepParam = JDomUtils.getChildElement(opRep, "RepParam");
        String moreResult = JDomUtils.getUnNullChildElement(RepParam, "moreResult").getTextTrim();
        String lastSeq = JDomUtils.getUnNullChildElement(RepParam, "lastSeq").getTextTrim();
        Element list = JDomUtils.getChildElement(RepParam, "list");
        // No row elements yield an empty page, which adds nothing to the result.
        List<Element> rows = list.getChildren("row");
        List<Map<String, Object>> ret = new ArrayList<>(8);
        for (Element row : rows) {
            String tranDate = JDomUtils.getUnNullChildElement(row, "tranDate").getTextTrim();
            String transferFlowNo = JDomUtils.getUnNullChildElement(row, "transferFlowNo").getTextTrim();
            String amount = JDomUtils.getUnNullChildElement(row, "amount").getTextTrim();
            String PrintNum = JDomUtils.getUnNullChildElement(row, "PrintNum").getTextTrim();
            String dbusLogNum = JDomUtils.getUnNullChildElement(row, "dbusLogNum").getTextTrim();
            String receiptType = JDomUtils.getUnNullChildElement(row, "receiptType").getTextTrim();
            String templetNo = JDomUtils.getUnNullChildElement(row, "templetNo").getTextTrim();
            String diskPartition = JDomUtils.getUnNullChildElement(row, "diskPartition").getTextTrim();
            String cmchannelType = JDomUtils.getUnNullChildElement(row, "cmchannelType").getTextTrim();

            // Nine string fields are stored under their XML element names; HisReceiptUrlGetImpl
            // sends these keys back unchanged as request fields.
            Map<String, Object> re = new HashMap<>(12);
            re.put("amount", amount);
            re.put("tranDate", tranDate);
            re.put("transferFlowNo", transferFlowNo);
            re.put("PrintNum", PrintNum);
            re.put("dbusLogNum", dbusLogNum);
            re.put("receiptType", receiptType);
            re.put("templetNo", templetNo);
            re.put("diskPartition", diskPartition);
            re.put("cmchannelType", cmchannelType);
            ret.add(re);
        }
        // Compared ignoring case; for example moreResult "y" with lastSeq "20" makes the next
        // request carry StartSeq "20", and any other value ends paging.
        if (moreResult.equalsIgnoreCase("Y")) {
            lastPage = false;
            bankReceiptRequest.setRequestStr(lastSeq);
        }
        return BankReceiptResponseEB.success(ret);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/yqbank/APIReqServlet");
    }
}
