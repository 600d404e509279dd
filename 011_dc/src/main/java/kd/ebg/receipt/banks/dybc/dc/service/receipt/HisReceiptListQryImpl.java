/*
 * Runs the bank's historical receipt list query for one account and day, page by page. pack sends
 * the account, the same start and end date, and the StartSeq taken from the request string. parse
 * checks the reply header and return code and turns each row into a map of String fields. When
 * more pages remain, parse writes lastSeq back into the request and clears lastPage, so the next
 * doBiz call in process's loop fetches the following page. Paging state therefore lives both in
 * the lastPage field and in the caller's request object.
 */
package kd.ebg.receipt.banks.dybc.dc.service.receipt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.dybc.dc.service.utils.PackerHelper;
import kd.ebg.receipt.banks.dybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

/**
 * 历史回单列表查询（HisReceiptListQry）：一个账号一天的回单，起止日期都取交易日期。
 * process 按 StartSeq 翻页，直到 moreResult 不为 Y，合并所有页的记录。
 */
public class HisReceiptListQryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    /**
     * 每条记录取回的字段，回单下载地址查询原样带回这些字段。
     */
    public static final String[] ROW_FIELDS = {"tranDate", "transferFlowNo", "amount", "PrintNum", "dbusLogNum",
            "receiptType", "templetNo", "diskPartition", "cmchannelType"};

    /**
     * process 与 parse 之间共享的翻页状态，所以 process 加锁。
     */
    private boolean lastPage = false;

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Operation code passed to PackerHelper.packXML as the message type.
        return "HisReceiptListQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史回单列表查询", "HisReceiptListQryImpl_0", "ebg-receipt-banks-dybc-dc", new Object[0]);
    }

    /**
     * 请求串为首页的 StartSeq（通常为 "1"），翻页时被改写为上一页的 lastSeq。
     */
    public synchronized List<Map<String, Object>> process(BankReceiptRequest bankReceiptRequest) {
        List<Map<String, Object>> res = new ArrayList<>(8);
        // Reset so a reused instance pages again from the start.
        lastPage = false;
        // The loop ends when parse leaves lastPage true, which happens on any page whose
        // moreResult is not "Y".
        while (!lastPage) {
            BankReceiptResponseEB bankReceiptResponseEB = doBiz(bankReceiptRequest);
            // parse returns a List of row maps as its data.
            List<Map<String, Object>> data = (List<Map<String, Object>>) bankReceiptResponseEB.getData();
            // Pages are appended in the order the bank returns them.
            res.addAll(data);
        }
        return res;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // BASIC_ISO_DATE gives yyyyMMdd, e.g. 20240501.
        String transDateStr = bankReceiptRequest.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> map = new HashMap<>(4);
        map.put("accountNo", bankReceiptRequest.getAccNo());
        map.put("startIntcDate", transDateStr);
        map.put("endIntcDate", transDateStr);
        // "1" on the first page, then the lastSeq of the previous reply.
        map.put("StartSeq", bankReceiptRequest.getRequestStr());
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {
        // 出错时也结束翻页
        lastPage = true;
        Element root = ParserHelper.parseBankData(response);
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        // Throws unless retCode is "0", so an error reply produces no rows.
        ParserHelper.parserRep(opRep);
        Element repParam = JDomUtils.getUnNullChildElement(opRep, "RepParam");
        String moreResult = JDomUtils.getUnNullChildElement(repParam, "moreResult").getTextTrim();
        String lastSeq = JDomUtils.getUnNullChildElement(repParam, "lastSeq").getTextTrim();
        List<Map<String, Object>> ret = new ArrayList<>(8);
        // A reply without a list element yields an empty page.
        Element list = JDomUtils.getChildElement(repParam, "list");
        if (list != null) {
            for (Element row : list.getChildren("row")) {
                Map<String, Object> re = new HashMap<>(12);
                for (String field : ROW_FIELDS) {
                    // 下载地址查询会把这些值强转为 String 发回银行，所以都存 String
                    re.put(field, JDomUtils.getUnNullChildElement(row, field).getTextTrim());
                }
                ret.add(re);
            }
        }
        // Compared ignoring case; any other value, including an empty one, ends paging.
        if ("Y".equalsIgnoreCase(moreResult)) {
            lastPage = false;
            // Mutates the caller's request so the next pack sends this sequence.
            bankReceiptRequest.setRequestStr(lastSeq);
        }
        return BankReceiptResponseEB.success(ret);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Both queries in this package post to the address returned by PackerHelper.addUrl.
        factory.setUri(PackerHelper.addUrl());
    }
}
