/*
 * Stand-in for the QDB bank's direct-link front end (bank module 018_dc, port 18180); protocol and data
 * folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Stand-in for the QDB bank's direct-link front end (bank module 018_dc): HTTP POST of GB18030 XML
 * {@code QDBankData{head{TransCode, CifNo, ReqSeqNo, ReqDate, ReqTime}, body}} to
 * {@code /qdbdirect/B2EServlet} on localhost port 18180. Reply {@code QDBankData{head{TransCode, ReqSeqNo,
 * RetCode, RetMsg}, body}}; RetCode 000000 = success, QD1001 unknown customer number, QD2001 account
 * unknown or not the customer's, QD2002 currency not held, QD2003 bad date or page, QD3001 no such
 * receipt, QD9001 bad message, QD9002 unknown TransCode.
 * <ul>
 * <li>TransDetailQry: body{AcctNo, Currency, BeginDate, EndDate (yyyyMMdd), PageNo (from 1), PageSize
 * (1-100)}; answers body{TotalNum, TotalPage, PageNo, list/row*{transDate, receiptNo, orderFlowNo, SUBSEQ1,
 * ecTran, tellerID, oppositeAccNo, oppositeAccName, transferAmt, onloanFlag, balance, summary}} of that
 * page of the account's transactions in the range.</li>
 * <li>ReceiptPdfQry: body{AcctNo, Currency, TransDate, receiptNo, orderFlowNo, SUBSEQ1, tellerID}; the
 * account's transaction of that date with that receipt number (and, when sent, that orderFlowNo and
 * SUBSEQ1) answers body{receiptNo, fileName, fileContent = Base64 of its PDF}.</li>
 * </ul>
 * Data folder banks/018: accounts.txt (accNo|CifNo|currency codes, comma separated|name),
 * transactions.txt (accNo|transDate yyyyMMdd|receiptNo|orderFlowNo|SUBSEQ1|ecTran|tellerID|oppositeAccNo|
 * oppositeAccName|transferAmt|onloanFlag D/C|balance|summary|file), files/ (the PDFs). Read on every
 * request.
 */
public class Bank018StandIn extends StandInSupport {

    public static final int PORT = 18180;

    static final Charset GB18030 = Charset.forName("GB18030");

    private static final String[] ACCOUNT_COLUMNS = {"accNo", "CifNo", "currencies", "name"};
    private static final String[] TXN_COLUMNS = {"accNo", "transDate", "receiptNo", "orderFlowNo", "SUBSEQ1", "ecTran",
            "tellerID", "oppositeAccNo", "oppositeAccName", "transferAmt", "onloanFlag", "balance", "summary", "file"};
    private static final String[] ROW_FIELDS = {"transDate", "receiptNo", "orderFlowNo", "SUBSEQ1", "ecTran", "tellerID",
            "oppositeAccNo", "oppositeAccName", "transferAmt", "onloanFlag", "balance", "summary"};

    public Bank018StandIn() {
        super("018");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/qdbdirect/B2EServlet", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        String transCode = "";
        String reqSeqNo = "";
        String code = "000000";
        String msg = "交易成功";
        Element body = new Element("body");
        try {
            Element root = parse(new String(request, GB18030), "QD9001", "报文不是合法的XML");
            Element head = root.getChild("head");
            Element reqBody = root.getChild("body");
            if (!"QDBankData".equals(root.getName()) || head == null || reqBody == null) {
                throw new BankError("QD9001", "报文应为QDBankData{head, body}");
            }
            transCode = childText(head, "TransCode");
            reqSeqNo = childText(head, "ReqSeqNo");
            String cifNo = childText(head, "CifNo");
            Map<String, String> account = account(cifNo, childText(reqBody, "AcctNo"),
                    childText(reqBody, "Currency"));
            if ("TransDetailQry".equals(transCode)) {
                detail(account.get("accNo"), reqBody, body);
            } else if ("ReceiptPdfQry".equals(transCode)) {
                receipt(account.get("accNo"), reqBody, body);
            } else {
                throw new BankError("QD9002", "不支持的交易：" + transCode);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            body.removeContent();
        } catch (Exception e) {
            code = "QD9999";
            msg = "系统错误：" + e;
            body.removeContent();
        }
        Element root = new Element("QDBankData");
        Element head = new Element("head");
        root.addContent(head);
        add(head, "TransCode", transCode, "ReqSeqNo", reqSeqNo, "RetCode", code, "RetMsg", msg);
        root.addContent(body);
        send(exchange, 200, "text/xml;charset=GB18030", toXml(root, "GB18030").getBytes(GB18030));
    }

    /** The customer's account holding the currency. */
    private Map<String, String> account(String cifNo, String accNo, String currency) throws Exception {
        List<Map<String, String>> accounts = table("accounts.txt", ACCOUNT_COLUMNS);
        boolean knownCustomer = false;
        for (Map<String, String> account : accounts) {
            if (account.get("CifNo").equals(cifNo)) {
                knownCustomer = true;
                if (account.get("accNo").equals(accNo)) {
                    if (!Arrays.asList(account.get("currencies").split("\\s*,\\s*")).contains(currency)) {
                        throw new BankError("QD2002", "账户无此币种：" + currency);
                    }
                    return account;
                }
            }
        }
        if (!knownCustomer) {
            throw new BankError("QD1001", "客户号不存在：" + cifNo);
        }
        throw new BankError("QD2001", "账号不存在或不属于该客户：" + accNo);
    }

    private void detail(String accNo, Element reqBody, Element body) throws Exception {
        String begin = date(reqBody.getChildTextTrim("BeginDate"));
        String end = date(reqBody.getChildTextTrim("EndDate"));
        int pageNo = parseInt(reqBody.getChildTextTrim("PageNo"), 1);
        int pageSize = parseInt(reqBody.getChildTextTrim("PageSize"), 20);
        if (pageNo < 1 || pageSize < 1 || pageSize > 100) {
            throw new BankError("QD2003", "页码或每页记录数不正确");
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> txn : table("transactions.txt", TXN_COLUMNS)) {
            String d = txn.get("transDate");
            if (txn.get("accNo").equals(accNo) && d.compareTo(begin) >= 0 && d.compareTo(end) <= 0) {
                found.add(txn);
            }
        }
        int totalPage = (found.size() + pageSize - 1) / pageSize;
        add(body, "TotalNum", String.valueOf(found.size()), "TotalPage", String.valueOf(totalPage),
                "PageNo", String.valueOf(pageNo));
        Element list = new Element("list");
        body.addContent(list);
        for (int i = (pageNo - 1) * pageSize; i < Math.min(found.size(), pageNo * pageSize); i++) {
            Element row = new Element("row");
            for (String field : ROW_FIELDS) {
                row.addContent(text(field, found.get(i).get(field)));
            }
            list.addContent(row);
        }
    }

    private void receipt(String accNo, Element reqBody, Element body) throws Exception {
        String transDate = date(reqBody.getChildTextTrim("TransDate"));
        String receiptNo = childText(reqBody, "receiptNo");
        String orderFlowNo = childText(reqBody, "orderFlowNo");
        String subSeq = childText(reqBody, "SUBSEQ1");
        Map<String, String> found = null;
        for (Map<String, String> txn : table("transactions.txt", TXN_COLUMNS)) {
            if (txn.get("accNo").equals(accNo) && txn.get("transDate").equals(transDate)
                    && !receiptNo.isEmpty() && txn.get("receiptNo").equals(receiptNo)
                    && (orderFlowNo.isEmpty() || txn.get("orderFlowNo").equals(orderFlowNo))
                    && (subSeq.isEmpty() || txn.get("SUBSEQ1").equals(subSeq))) {
                found = txn;
            }
        }
        File file = found == null ? null : file(found.get("file"));
        if (file == null || !file.isFile()) {
            throw new BankError("QD3001", "回单不存在：" + receiptNo);
        }
        add(body, "receiptNo", receiptNo, "fileName", receiptNo + ".pdf", "fileContent", base64(file));
    }

    private static String date(String value) throws BankError {
        String d = nullToEmpty(value);
        if (!d.matches("\\d{8}")) {
            throw new BankError("QD2003", "日期格式应为yyyyMMdd：" + d);
        }
        return d;
    }
}
