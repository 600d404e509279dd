/*
 * Stand-in for the CCB cash-management (CCIP) bank front end as bank module 006_receipt speaks to it in
 * pull mode (port 18060); protocol and data folder in the class comment. Push mode needs no bank side:
 * its day zips lie in the SFTP stand-in's folder (data folder sftp/ccb).
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

/**
 * Stand-in for the CCB cash-management (CCIP) front end (bank module 006_receipt), HTTP on localhost port
 * 18060, any path. Request: XML (encoding from its declaration, the answer uses the same)
 * {@code TX{REQUEST_SN, CUST_ID, USER_ID, PASSWORD, TX_CODE, LANGUAGE, TX_INFO}}; answer
 * {@code TX{REQUEST_SN, CUST_ID, TX_CODE, RETURN_CODE, RETURN_MSG, TX_INFO}}. RETURN_CODE 000000 = success,
 * E0001 customer/operator/password wrong, E1001 unknown account, E1002 no such receipt file, E1003 bad date,
 * E9001 bad message or unknown TX_CODE.
 * <ul>
 * <li>CCIP01 (ACC_NO, START_DATE, END_DATE yyyyMMdd, PAGE from 1): TOTAL_PAGE, PAGE, LIST/RECEIPT*{RECEIPT_NO,
 * TRAN_DATE, AMOUNT, DC_FLAG, OPP_ACC_NO}, pages of pageSize receipts.</li>
 * <li>CCIP02 (ACC_NO, LIST/RECEIPT*{RECEIPT_NO}): LIST/FILE*{RECEIPT_NO, FILE_NAME} for the receipts known
 * for the account; the bank's file name is HD_&lt;RECEIPT_NO&gt;.pdf.</li>
 * <li>CCIP11 (CST_ACCNO, ST_DT, ED_DT, PAGE): TOTAL_PAGE, PAGE, LIST/DETAIL*{LOG_NO, TRADE_DETAIL_ID,
 * DBT_CR_DRC_CD (1 debit, 2 credit), AMOUNT, OPP_ACC_NO, TRAN_DATE}.</li>
 * <li>CCIP12 (CST_ID = the customer, CST_ACCNO, LIST/DETAIL*{LOG_NO, TRADE_DETAIL_ID}): LIST/FILE*{LOG_NO,
 * TRADE_DETAIL_ID, FILE_NAME}; file name EL_&lt;LOG_NO&gt;_&lt;TRADE_DETAIL_ID&gt;.pdf.</li>
 * <li>CCIP03 (ACC_NO, FILE_NAME = one of the names above): FILE_NAME, FILE_CONTENT (Base64 of the PDF).</li>
 * </ul>
 * Data folder banks/006: bank.properties (cstId, userId, userPwd, pageSize), accounts.txt (one account per
 * line), receipts.txt (accNo|TRAN_DATE yyyyMMdd|RECEIPT_NO|LOG_NO|TRADE_DETAIL_ID|D or C|AMOUNT|OPP_ACC_NO|file),
 * files/ (the PDFs).
 */
public class Bank006StandIn extends StandInSupport {

    public static final int PORT = 18060;

    private static final String[] COLUMNS = {"accNo", "date", "receiptNo", "logNo", "tradeDetailId", "dc", "amount",
            "oppAccNo", "file"};

    public Bank006StandIn() {
        super("006");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        String encoding = xmlEncoding(request, "UTF-8");
        Element reply = new Element("TX");
        Element rsInfo = new Element("TX_INFO");
        String code = "000000";
        String msg = "交易成功";
        String sn = "";
        String custId = "";
        String txCode = "";
        try {
            Element tx = parse(request, "E9001", "报文不是合法的XML");
            sn = childText(tx, "REQUEST_SN");
            custId = childText(tx, "CUST_ID");
            txCode = childText(tx, "TX_CODE");
            Element txInfo = tx.getChild("TX_INFO");
            if (!"TX".equals(tx.getName()) || txInfo == null) {
                throw new BankError("E9001", "缺少TX_INFO节点");
            }
            Properties props = properties();
            if (!props.getProperty("cstId", "").equals(custId)
                    || !props.getProperty("userId", "").equals(tx.getChildTextTrim("USER_ID"))
                    || !props.getProperty("userPwd", "").equals(tx.getChildTextTrim("PASSWORD"))) {
                throw new BankError("E0001", "客户号、操作员号或密码错误");
            }
            int pageSize = Integer.parseInt(props.getProperty("pageSize", "10").trim());
            switch (txCode) {
                case "CCIP01":
                    index(txInfo, rsInfo, "ACC_NO", "START_DATE", "END_DATE", pageSize, false);
                    break;
                case "CCIP11":
                    index(txInfo, rsInfo, "CST_ACCNO", "ST_DT", "ED_DT", pageSize, true);
                    break;
                case "CCIP02":
                    fileInfo(txInfo, rsInfo, false);
                    break;
                case "CCIP12":
                    if (!custId.equals(txInfo.getChildTextTrim("CST_ID"))) {
                        throw new BankError("E0001", "客户号不符：" + txInfo.getChildTextTrim("CST_ID"));
                    }
                    fileInfo(txInfo, rsInfo, true);
                    break;
                case "CCIP03":
                    download(txInfo, rsInfo);
                    break;
                default:
                    throw new BankError("E9001", "不支持的交易：" + txCode);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            rsInfo.removeContent();
        } catch (Exception e) {
            code = "E9999";
            msg = "系统错误：" + e;
            rsInfo.removeContent();
        }
        add(reply, "REQUEST_SN", sn, "CUST_ID", custId, "TX_CODE", txCode, "RETURN_CODE", code, "RETURN_MSG", msg);
        reply.addContent(rsInfo);
        byte[] data = oneLine(reply, encoding).getBytes(Charset.forName(encoding));
        send(exchange, 200, "text/xml; charset=" + encoding, data);
    }

    /** One page of the account's receipts between the dates, old (RECEIPT) or new (DETAIL) layout. */
    private void index(Element txInfo, Element rsInfo, String accTag, String startTag, String endTag, int pageSize,
                       boolean newApi) throws Exception {
        String accNo = account(txInfo.getChildTextTrim(accTag));
        LocalDate start = date(txInfo.getChildTextTrim(startTag), BASIC, "E1003", "日期格式错误：");
        LocalDate end = date(txInfo.getChildTextTrim(endTag), BASIC, "E1003", "日期格式错误：");
        int page;
        try {
            page = Integer.parseInt(childText(txInfo, "PAGE"));
        } catch (NumberFormatException e) {
            throw new BankError("E9001", "页码错误：" + txInfo.getChildTextTrim("PAGE"));
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : table("receipts.txt", COLUMNS)) {
            if (r.get("accNo").equals(accNo) && within(LocalDate.parse(r.get("date"), BASIC), start, end)) {
                found.add(r);
            }
        }
        int totalPage = Math.max(1, (found.size() + pageSize - 1) / pageSize);
        if (page < 1 || page > totalPage) {
            throw new BankError("E9001", "页码超出范围：" + page);
        }
        rsInfo.addContent(text("TOTAL_PAGE", String.valueOf(totalPage)));
        rsInfo.addContent(text("PAGE", String.valueOf(page)));
        Element list = new Element("LIST");
        rsInfo.addContent(list);
        for (Map<String, String> r : found.subList((page - 1) * pageSize, Math.min(found.size(), page * pageSize))) {
            if (newApi) {
                Element detail = new Element("DETAIL");
                add(detail, "LOG_NO", r.get("logNo"), "TRADE_DETAIL_ID", r.get("tradeDetailId"),
                        "DBT_CR_DRC_CD", "D".equals(r.get("dc")) ? "1" : "2", "AMOUNT", r.get("amount"),
                        "OPP_ACC_NO", r.get("oppAccNo"), "TRAN_DATE", r.get("date"));
                list.addContent(detail);
            } else {
                Element receipt = new Element("RECEIPT");
                add(receipt, "RECEIPT_NO", r.get("receiptNo"), "TRAN_DATE", r.get("date"), "AMOUNT", r.get("amount"),
                        "DC_FLAG", r.get("dc"), "OPP_ACC_NO", r.get("oppAccNo"));
                list.addContent(receipt);
            }
        }
    }

    /** The bank's file name for each asked receipt of the account that has a file. */
    private void fileInfo(Element txInfo, Element rsInfo, boolean newApi) throws Exception {
        String accNo = account(txInfo.getChildTextTrim(newApi ? "CST_ACCNO" : "ACC_NO"));
        Element askedList = txInfo.getChild("LIST");
        if (askedList == null) {
            throw new BankError("E9001", "缺少LIST节点");
        }
        Element list = new Element("LIST");
        rsInfo.addContent(list);
        List<Map<String, String>> receipts = table("receipts.txt", COLUMNS);
        for (Element asked : askedList.getChildren(newApi ? "DETAIL" : "RECEIPT")) {
            for (Map<String, String> r : receipts) {
                if (!r.get("accNo").equals(accNo) || !file(r.get("file")).isFile()) {
                    continue;
                }
                if (newApi && r.get("logNo").equals(asked.getChildTextTrim("LOG_NO"))
                        && r.get("tradeDetailId").equals(asked.getChildTextTrim("TRADE_DETAIL_ID"))) {
                    Element file = new Element("FILE");
                    add(file, "LOG_NO", r.get("logNo"), "TRADE_DETAIL_ID", r.get("tradeDetailId"),
                            "FILE_NAME", newFileName(r));
                    list.addContent(file);
                } else if (!newApi && r.get("receiptNo").equals(asked.getChildTextTrim("RECEIPT_NO"))) {
                    Element file = new Element("FILE");
                    file.addContent(text("RECEIPT_NO", r.get("receiptNo")));
                    file.addContent(text("FILE_NAME", oldFileName(r)));
                    list.addContent(file);
                }
            }
        }
    }

    private void download(Element txInfo, Element rsInfo) throws Exception {
        String accNo = account(txInfo.getChildTextTrim("ACC_NO"));
        String fileName = childText(txInfo, "FILE_NAME");
        for (Map<String, String> r : table("receipts.txt", COLUMNS)) {
            if (r.get("accNo").equals(accNo) && (fileName.equals(oldFileName(r)) || fileName.equals(newFileName(r)))) {
                File file = file(r.get("file"));
                if (file.isFile()) {
                    rsInfo.addContent(text("FILE_NAME", fileName));
                    rsInfo.addContent(text("FILE_CONTENT", base64(file)));
                    return;
                }
            }
        }
        throw new BankError("E1002", "回单文件不存在：" + fileName);
    }

    private static String oldFileName(Map<String, String> r) {
        return "HD_" + r.get("receiptNo") + ".pdf";
    }

    private static String newFileName(Map<String, String> r) {
        return "EL_" + r.get("logNo") + "_" + r.get("tradeDetailId") + ".pdf";
    }

    private String account(String accNo) throws Exception {
        String acc = nullToEmpty(accNo);
        if (acc.isEmpty() || !lines("accounts.txt").contains(acc)) {
            throw new BankError("E1001", "账号不存在：" + acc);
        }
        return acc;
    }
}
