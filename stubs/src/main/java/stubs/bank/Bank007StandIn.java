/*
 * Stand-in for the CDB cash-management bank side as bank module 007_service reaches it through the
 * customer's front machine (exchange port 18070, file port 18071); protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.CDATA;
import org.jdom2.Element;

/**
 * Stand-in for the CDB cash-management bank (bank module 007_service) together with the customer's front machine,
 * HTTP on localhost, any path; replies in the encoding of the request's XML declaration (UTF-8 without one).
 * <p>
 * Front layer (both ports): reply {@code frontProxyResponse{header{sequnce, type, code, msg}, body}}, code 0000 =
 * success, 9001 unreadable message, 9002 unknown request type, 9003 file not found on the front machine.
 * <p>
 * Port 18070 (exchange): the request is the bank message {@code Transaction{Transaction_Header{SYS_TX_CODE,
 * SYS_REQ_TIME, SYS_EVT_TRACE_ID, CUST_NO, USER_NO[, TOTAL_PAGE, PAGE_JUMP]}, Transaction_Body/request{...}}}; the
 * front forwards it and puts the bank's reply (escaped text) in body: {@code Transaction{Transaction_Header{SYS_TX_CODE,
 * SYS_EVT_TRACE_ID, SYS_RESP_TIME, TOTAL_PAGE, PAGE_JUMP, SYS_RESP_CODE, SYS_RESP_DESC}, Transaction_Body/response}}.
 * SYS_RESP_CODE 000000 = success, E10001 unknown customer/operator, E10002 not signed in, E20001 account not of this
 * customer, E20002 bad date, E20003 bad page, E30001 no such receipt, E90001 unsupported transaction.
 * <ul>
 * <li>P1OPME001 sign-in: the CUST_NO/USER_NO pair must be in users.txt; signs the pair in for the stand-in's life.</li>
 * <li>P1CCMS001 receipt list (Btch_Vchr_Blg_AccNo, Enqr_StDt, Enqr_CODt yyyyMMdd; page PAGE_JUMP of pageSize):
 * response{Rvl_Rcrd_Num (all records), Hd_Grp*{Cmpt_TrcNo, VchID, DbtCrDrcCd, Dep_TxnAmt, Pym_AccNo,
 * Btch_Vchr_Blg_AccNo}}, TOTAL_PAGE = pages of records (0 when none). Pym_AccNo is the payer, Btch_Vchr_Blg_AccNo the
 * payee.</li>
 * <li>P1CCMS006 receipt files (Hd_Prt_Grp*{VchID}): the bank puts each receipt's PDF on the front machine as
 * front/&lt;yyyyMMdd&gt;/&lt;VchID&gt;.pdf of the data folder and answers response/FILE_LIST_PACK{FILE_NUM,
 * FILE_INFO*{FILE_NAME = &lt;yyyyMMdd&gt;/&lt;VchID&gt;.pdf}}.</li>
 * </ul>
 * Port 18071 (front file port): {@code frontProxyRequst{header{sequnce, type=download}, body{fileName,
 * bankFile=receiptDownload}}} -> body = Base64 of front/&lt;fileName&gt;.
 * <p>
 * Data folder banks/007: bank.properties (pageSize), users.txt (custNo|userNo), accounts.txt (accNo|custNo),
 * receipts.txt (accNo|date yyyyMMdd|Cmpt_TrcNo|VchID|DbtCrDrcCd 借/贷|amount|oppAccNo|file), files/ (the PDFs).
 */
public class Bank007StandIn extends StandInSupport {

    public static final int PORT = 18070;
    public static final int FILE_PORT = 18071;

    private final Set<String> signedIn = Collections.synchronizedSet(new HashSet<String>());

    public Bank007StandIn() {
        super("007");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/", ex -> handle(ex, true));
        http(FILE_PORT).createContext("/", ex -> handle(ex, false));
    }

    private void handle(HttpExchange exchange, boolean exchangePort) throws IOException {
        byte[] request = body(exchange);
        String encoding = xmlEncoding(request, "UTF-8");
        Element header = new Element("header");
        String code = "0000";
        String msg = "成功";
        String body = "";
        try {
            Element root = parse(request, "9001", "报文格式错误");
            if (exchangePort) {
                if (!"Transaction".equals(root.getName()) || root.getChild("Transaction_Header") == null) {
                    throw new BankError("9001", "不是银行交易报文");
                }
                header.addContent(text("sequnce", root.getChild("Transaction_Header").getChildTextTrim("SYS_EVT_TRACE_ID")));
                header.addContent(text("type", "exchange"));
                body = oneLine(bank(root), encoding);
            } else {
                Element reqHeader = root.getChild("header");
                Element reqBody = root.getChild("body");
                if (!"frontProxyRequst".equals(root.getName()) || reqHeader == null || reqBody == null) {
                    throw new BankError("9001", "不是前置机请求报文");
                }
                header.addContent(text("sequnce", reqHeader.getChildTextTrim("sequnce")));
                header.addContent(text("type", reqHeader.getChildTextTrim("type")));
                if (!"download".equals(reqHeader.getChildTextTrim("type"))
                        || !"receiptDownload".equals(reqBody.getChildTextTrim("bankFile"))) {
                    throw new BankError("9002", "未知的请求类型：" + reqHeader.getChildTextTrim("type") + "/" + reqBody.getChildTextTrim("bankFile"));
                }
                body = base64(frontFile(reqBody.getChildText("fileName")));
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            body = "";
        } catch (Exception e) {
            code = "9999";
            msg = "前置机系统错误：" + e;
            body = "";
        }
        header.addContent(text("code", code));
        header.addContent(text("msg", msg));
        Element reply = new Element("frontProxyResponse");
        reply.addContent(header);
        reply.addContent(text("body", body));
        byte[] data = oneLine(reply, encoding).getBytes(Charset.forName(encoding));
        send(exchange, 200, "text/xml; charset=" + encoding, data);
    }

    /** The file the front machine holds under front/. */
    private File frontFile(String fileName) throws Exception {
        File file = new File(new File(dir, "front"), nullToEmpty(fileName).trim());
        if (!file.isFile()) {
            throw new BankError("9003", "文件不存在：" + fileName);
        }
        return file;
    }

    // ------------------------------------------------------------------ bank side

    private Element bank(Element request) throws Exception {
        Element head = request.getChild("Transaction_Header");
        String txCode = childText(head, "SYS_TX_CODE");
        String page = childText(head, "PAGE_JUMP");
        String totalPage = "0";
        String code = "000000";
        String desc = "交易成功";
        Element response = new Element("response");
        try {
            String user = childText(head, "CUST_NO") + "|" + childText(head, "USER_NO");
            Element req = request.getChild("Transaction_Body") == null ? null : request.getChild("Transaction_Body").getChild("request");
            if ("P1OPME001".equals(txCode)) {
                if (!lines("users.txt").contains(user)) {
                    throw new BankError("E10001", "客户号或操作员不存在");
                }
                signedIn.add(user);
            } else if (!"P1CCMS001".equals(txCode) && !"P1CCMS006".equals(txCode) || req == null) {
                throw new BankError("E90001", "不支持的交易：" + txCode);
            } else if (!signedIn.contains(user)) {
                throw new BankError("E10002", "操作员未签到");
            } else if ("P1CCMS001".equals(txCode)) {
                totalPage = receiptList(req, head.getChildTextTrim("CUST_NO"), page, response);
            } else {
                receiptFiles(req, head.getChildTextTrim("CUST_NO"), response);
            }
        } catch (BankError e) {
            code = e.code;
            desc = e.getMessage();
            response.removeContent();
        }
        Element header = new Element("Transaction_Header");
        add(header, "SYS_TX_CODE", txCode, "SYS_EVT_TRACE_ID", head.getChildTextTrim("SYS_EVT_TRACE_ID"),
                "SYS_RESP_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")),
                "TOTAL_PAGE", totalPage, "PAGE_JUMP", page, "SYS_RESP_CODE", code, "SYS_RESP_DESC", desc);
        Element root = new Element("Transaction");
        root.addContent(header);
        root.addContent(new Element("Transaction_Body").addContent(response));
        return root;
    }

    /** Fills the page of the account's receipts between the dates; returns the number of pages. */
    private String receiptList(Element req, String custNo, String pageText, Element response) throws Exception {
        String accNo = childText(req, "Btch_Vchr_Blg_AccNo");
        if (!lines("accounts.txt").contains(accNo + "|" + custNo)) {
            throw new BankError("E20001", "账号不存在：" + accNo);
        }
        LocalDate start = day(req.getChildTextTrim("Enqr_StDt"));
        LocalDate end = day(req.getChildTextTrim("Enqr_CODt"));
        int page;
        try {
            page = Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            throw new BankError("E20003", "页码错误：" + pageText);
        }
        List<String[]> found = new ArrayList<>();
        for (String[] r : receipts()) {
            LocalDate date = day(r[1]);
            if (r[0].equals(accNo) && !date.isBefore(start) && !date.isAfter(end)) {
                found.add(r);
            }
        }
        int pageSize = Math.max(1, Integer.parseInt(properties().getProperty("pageSize", "10").trim()));
        response.addContent(cdata("Rvl_Rcrd_Num", String.valueOf(found.size())));
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            String[] r = found.get(i);
            boolean debit = "借".equals(r[4]);
            Element grp = new Element("Hd_Grp");
            grp.addContent(cdata("Cmpt_TrcNo", r[2]));
            grp.addContent(cdata("VchID", r[3]));
            grp.addContent(cdata("DbtCrDrcCd", r[4]));
            grp.addContent(cdata("Dep_TxnAmt", r[5]));
            grp.addContent(cdata("Pym_AccNo", debit ? r[0] : r[6]));
            grp.addContent(cdata("Btch_Vchr_Blg_AccNo", debit ? r[6] : r[0]));
            response.addContent(grp);
        }
        return String.valueOf((found.size() + pageSize - 1) / pageSize);
    }

    /** Puts each asked receipt's PDF on the front machine and lists the file names. */
    private void receiptFiles(Element req, String custNo, Element response) throws Exception {
        List<String> accounts = lines("accounts.txt");
        Element pack = new Element("FILE_LIST_PACK");
        int count = 0;
        for (Element grp : req.getChildren("Hd_Prt_Grp")) {
            String vchId = childText(grp, "VchID");
            String[] found = null;
            for (String[] r : receipts()) {
                if (r[3].equals(vchId) && accounts.contains(r[0] + "|" + custNo)) {
                    found = r;
                }
            }
            File source = found == null ? null : file(found[7]);
            if (source == null || !source.isFile()) {
                throw new BankError("E30001", "回单不存在：" + vchId);
            }
            String fileName = found[1] + "/" + vchId + ".pdf";
            File target = new File(new File(dir, "front"), fileName.replace('/', File.separatorChar));
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pack.addContent(new Element("FILE_INFO").addContent(cdata("FILE_NAME", fileName)));
            count++;
        }
        pack.addContent(0, cdata("FILE_NUM", String.valueOf(count)));
        response.addContent(pack);
    }

    private static LocalDate day(String text) throws BankError {
        return date(text, BASIC, "E20002", "日期格式错误：");
    }

    private List<String[]> receipts() throws IOException {
        return rows("receipts.txt", 8);
    }

    /** The lines with the blanks around "|" taken out. */
    @Override
    List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : super.lines(name)) {
            result.add(line.replaceAll("\\s*\\|\\s*", "|"));
        }
        return result;
    }

    // ------------------------------------------------------------------ helpers

    private static Element cdata(String name, String value) {
        return new Element(name).addContent(new CDATA(nullToEmpty(value)));
    }
}
