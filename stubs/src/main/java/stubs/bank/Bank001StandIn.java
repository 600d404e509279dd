/*
 * Stand-in for the BOC-NET (中银NET) B2E front end (bank module 001_service, port 18010); protocol and
 * data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Element;
import org.jdom2.output.Format;

/**
 * Stand-in for the BOC-NET B2E front end (bank module 001_service), HTTP on localhost port 18010, servlet
 * {@code /B2EC/E2BServlet}.
 * <p>POST: an XML message {@code bocb2e{head{termid, trnid, custid, cusopr, trncod, token}, trans{trn-<code>-rq{
 * <code>-rq{...}}}}} (encoding from its XML declaration; the reply uses the same). Reply {@code bocb2e{head{termid,
 * trnid, custid, cusopr, trncod[, token]}, trans{trn-<code>-rs{status{rspcod, rspmsg}, ...}}}}. A message the front
 * end rejects as a whole comes back as {@code trans/trn-b2eerror-rs/status}: B110 token unknown or expired (or of
 * another customer), B301 unreadable message, B999 unknown trncod. Codes inside a transaction: B001 success, B002 no
 * record, B101 wrong customer/operator/password, B201 account unknown, B202 agreement or statement unknown, B203
 * balance feedback without account lines.</p>
 * <ul>
 * <li>b2e0001 login (b2e0001-rq{custdt, oprpwd}): termid, custid, cusopr, oprpwd of bank.properties; the new token in
 * the reply head, valid tokenMinutes.</li>
 * <li>b2e0358 statement list (checkmonth yyyyMM, conagrno, [overdueflag], begnum, recnum): the agreement's statements of
 * that month (only overdueflag 1 when asked), records begnum .. begnum+recnum-1 as b2e0358-rs{cif, stmtnum, conagrno,
 * checkmonth, overdueflag}, with totalnum / backnum; B002 when the month has none.</li>
 * <li>b2e0359 statement file name (stmtnum): b2e0359-rs{stmtnum, filename}.</li>
 * <li>b2e0360 balance feedback (stmtnum, isrestore 1 agree | 0 differ, multidata/confirmdata*{actacn, bokbal, vchnum,
 * amount, moddate, opreason}): outer status B001, inner b2e0360-rs/status B001 (or B202 / B203); each accepted
 * feedback is appended to feedback.txt.</li>
 * <li>b2e0500 receipts (datescope{from, to}, amtscope{minamt, maxamt}, multidata/confirmdata/actacn, [filetype OFD]):
 * b2e0500-rs*{actacn, insid, txndate, amount, cdflag, toactn, toname, filename} of the account's receipts in the
 * range whose amount lies in the bounds (empty bound = open); B002 when none.</li>
 * </ul>
 * <p>GET {@code ?token=..&filename=..}: the file (statement or receipt) from files/ for a valid token; 403 for a bad
 * token, 404 for an unknown file.</p>
 * Data folder banks/001: bank.properties (termid, custid, cusopr, oprpwd, cif, conagrno, tokenMinutes), accounts.txt
 * (accNo), receipts.txt (accNo|txndate yyyyMMdd|insid|amount|cdflag|toactn|toname|file), statements.txt
 * (stmtnum|date yyyyMMdd in the statement month|overdueflag|file), files/. Read on every request.
 */
public class Bank001StandIn extends StandInSupport {

    public static final int PORT = 18010;
    public static final String PATH = "/B2EC/E2BServlet";

    private static final String[] RECEIPT_FIELDS = {"actacn", "txndate", "insid", "amount", "cdflag", "toactn", "toname"};

    private final SecureRandom random = new SecureRandom();
    /** token -> custid|expiry millis */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public Bank001StandIn() {
        super("001");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext(PATH, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                handleFile(exchange);
            } else {
                handleMessage(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------ file fetch

    private void handleFile(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!validToken(query.get("token"), null)) {
            send(exchange, 403, null, "token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = nullToEmpty(query.get("filename"));
        File file = file(name);
        if (!file.isFile()) {
            send(exchange, 404, null, ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, null, Files.readAllBytes(file.toPath()));
    }

    // ------------------------------------------------------------------ XML transactions

    private void handleMessage(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        Charset charset = StandardCharsets.UTF_8;
        Element reqHead = null;
        String trncod = "";
        Element root = new Element("bocb2e");
        root.setAttribute("version", "100");
        root.setAttribute("locale", "zh_CN");
        Element head = new Element("head");
        root.addContent(head);
        Element trans = new Element("trans");
        root.addContent(trans);
        try {
            Element request = parse(body, "B301", "报文格式错误");
            charset = Charset.forName(xmlEncoding(body, "UTF-8"));
            reqHead = request.getChild("head");
            Element reqTrans = request.getChild("trans");
            if (reqHead == null || reqTrans == null) {
                throw new BankError("B301", "缺少head或trans节点");
            }
            trncod = childText(reqHead, "trncod");
            Element rq = reqTrans.getChild("trn-" + trncod + "-rq") == null ? null
                    : reqTrans.getChild("trn-" + trncod + "-rq").getChild(trncod + "-rq");
            Properties props = properties();
            Element trn = new Element("trn-" + trncod + "-rs");
            if ("b2e0001".equals(trncod)) {
                if (rq == null) {
                    throw new BankError("B301", "缺少" + trncod + "-rq节点");
                }
                String token = login(reqHead, rq, props, trn);
                if (token != null) {
                    head.addContent(text("token", token));
                }
            } else {
                if (!"b2e0358".equals(trncod) && !"b2e0359".equals(trncod) && !"b2e0360".equals(trncod)
                        && !"b2e0500".equals(trncod)) {
                    throw new BankError("B999", "不支持的交易：" + trncod);
                }
                if (!validToken(reqHead.getChildTextTrim("token"), reqHead.getChildTextTrim("custid"))) {
                    throw new BankError("B110", "token无效或已过期，请重新签到");
                }
                if (rq == null) {
                    throw new BankError("B301", "缺少" + trncod + "-rq节点");
                }
                try {
                    if ("b2e0358".equals(trncod)) {
                        statementList(rq, props, trn);
                    } else if ("b2e0359".equals(trncod)) {
                        statementFile(rq, trn);
                    } else if ("b2e0360".equals(trncod)) {
                        feedback(rq, trn);
                    } else {
                        receipts(rq, trn);
                    }
                } catch (TxnError e) {
                    // its status is already in trn
                }
            }
            trans.addContent(trn);
        } catch (BankError e) {
            trans.removeContent();
            Element error = new Element("trn-b2eerror-rs");
            error.addContent(status(e.code, e.getMessage()));
            trans.addContent(error);
        }
        String[] names = {"termid", "trnid", "custid", "cusopr"};
        for (int i = 0; i < names.length; i++) {
            head.addContent(i, text(names[i], reqHead == null ? "" : childText(reqHead, names[i])));
        }
        head.addContent(names.length, text("trncod", trncod));
        byte[] out = toXml(root, Format.getPrettyFormat(), charset.name()).getBytes(charset);
        send(exchange, 200, "text/xml; charset=" + charset.name(), out);
    }

    private String login(Element reqHead, Element rq, Properties props, Element trn) {
        boolean ok = props.getProperty("termid", "").equals(reqHead.getChildTextTrim("termid"))
                && props.getProperty("custid", "").equals(reqHead.getChildTextTrim("custid"))
                && props.getProperty("cusopr", "").equals(reqHead.getChildTextTrim("cusopr"))
                && props.getProperty("oprpwd", "").equals(rq.getChildTextTrim("oprpwd"));
        if (!ok) {
            trn.addContent(status("B101", "客户号、操作员或密码错误"));
            return null;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        long minutes = Long.parseLong(props.getProperty("tokenMinutes", "20").trim());
        tokens.put(token.toString(), new String[]{props.getProperty("custid", ""),
                Long.toString(System.currentTimeMillis() + minutes * 60_000L)});
        trn.addContent(status("B001", "签到成功"));
        return token.toString();
    }

    private boolean validToken(String token, String custid) {
        String[] entry = token == null ? null : tokens.get(token);
        if (entry == null) {
            return false;
        }
        if (Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            tokens.remove(token);
            return false;
        }
        return custid == null || entry[0].equals(custid);
    }

    private void statementList(Element rq, Properties props, Element trn) throws IOException, TxnError {
        String conagrno = childText(rq, "conagrno");
        if (!props.getProperty("conagrno", "").equals(conagrno)) {
            throw new TxnError(trn, "B202", "对账协议号不存在：" + conagrno);
        }
        String month = childText(rq, "checkmonth");
        String overdue = rq.getChildTextTrim("overdueflag");
        int begnum = parseInt(rq.getChildTextTrim("begnum"), 0);
        int recnum = Math.min(Math.max(parseInt(rq.getChildTextTrim("recnum"), 35), 1), 35);
        List<String[]> all = new ArrayList<>();
        for (String[] s : rows("statements.txt", 4)) {
            if (s[1].startsWith(month) && month.length() == 6 && (overdue == null || overdue.isEmpty() || overdue.equals(s[2]))) {
                all.add(s);
            }
        }
        trn.addContent(status(all.isEmpty() ? "B002" : "B001", all.isEmpty() ? "无对账单" : "交易成功"));
        int end = Math.min(all.size(), begnum + recnum);
        trn.addContent(text("totalnum", Integer.toString(all.size())));
        trn.addContent(text("backnum", Integer.toString(Math.max(0, end - begnum))));
        for (int i = begnum; i < end; i++) {
            String[] s = all.get(i);
            Element rs = new Element("b2e0358-rs");
            add(rs, "cif", props.getProperty("cif", ""), "stmtnum", s[0], "conagrno", conagrno,
                    "checkmonth", s[1].substring(0, 6), "overdueflag", s[2]);
            trn.addContent(rs);
        }
    }

    private void statementFile(Element rq, Element trn) throws IOException, TxnError {
        String stmtnum = childText(rq, "stmtnum");
        String[] s = statement(stmtnum);
        if (s == null) {
            throw new TxnError(trn, "B202", "对账单不存在：" + stmtnum);
        }
        trn.addContent(status("B001", "交易成功"));
        Element rs = new Element("b2e0359-rs");
        rs.addContent(text("stmtnum", stmtnum));
        rs.addContent(text("filename", s[3]));
        trn.addContent(rs);
    }

    private void feedback(Element rq, Element trn) throws IOException {
        String stmtnum = childText(rq, "stmtnum");
        String isrestore = childText(rq, "isrestore");
        trn.addContent(status("B001", "交易成功"));
        Element rs = new Element("b2e0360-rs");
        trn.addContent(rs);
        StringBuilder lines = new StringBuilder();
        Element multidata = rq.getChild("multidata");
        if (multidata != null) {
            for (Element c : multidata.getChildren("confirmdata")) {
                String actacn = childText(c, "actacn");
                if (!actacn.isEmpty()) {
                    lines.append(';').append(actacn).append(':').append(childText(c, "bokbal"))
                            .append(':').append(childText(c, "amount")).append(':')
                            .append(childText(c, "opreason"));
                }
            }
        }
        if (statement(stmtnum) == null) {
            rs.addContent(status("B202", "对账单不存在：" + stmtnum));
        } else if (!"1".equals(isrestore) && !"0".equals(isrestore)) {
            rs.addContent(status("B301", "一致通知标志错误：" + isrestore));
        } else if ("0".equals(isrestore) && lines.length() == 0) {
            rs.addContent(status("B203", "余额不符时须填写账户余额"));
        } else {
            String line = stmtnum + "|" + isrestore + "|" + (lines.length() == 0 ? "" : lines.substring(1)) + System.lineSeparator();
            synchronized (this) {
                Files.write(new File(dir, "feedback.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            rs.addContent(status("B001", "余额对账反馈成功"));
        }
    }

    private void receipts(Element rq, Element trn) throws IOException, TxnError {
        Element confirm = rq.getChild("multidata") == null ? null : rq.getChild("multidata").getChild("confirmdata");
        String accNo = confirm == null ? "" : childText(confirm, "actacn");
        if (accountLine(accNo) == null) {
            throw new TxnError(trn, "B201", "账号不存在：" + accNo);
        }
        Element dates = rq.getChild("datescope");
        String from = dates == null ? "" : childText(dates, "from");
        String to = dates == null ? "" : childText(dates, "to");
        if (!from.matches("\\d{8}") || !to.matches("\\d{8}")) {
            throw new TxnError(trn, "B301", "查询日期格式错误");
        }
        Element amounts = rq.getChild("amtscope");
        BigDecimal min = amounts == null ? null : decimal(amounts.getChildTextTrim("minamt"));
        BigDecimal max = amounts == null ? null : decimal(amounts.getChildTextTrim("maxamt"));
        boolean ofd = "OFD".equalsIgnoreCase(rq.getChildTextTrim("filetype"));
        List<Element> found = new ArrayList<>();
        for (String[] r : rows("receipts.txt", 8)) {
            BigDecimal amount = new BigDecimal(r[3]);
            if (!r[0].equals(accNo) || r[1].compareTo(from) < 0 || r[1].compareTo(to) > 0
                    || (min != null && amount.compareTo(min) < 0) || (max != null && amount.compareTo(max) > 0)) {
                continue;
            }
            Element rs = new Element("b2e0500-rs");
            for (int i = 0; i < RECEIPT_FIELDS.length; i++) {
                rs.addContent(text(RECEIPT_FIELDS[i], r[i]));
            }
            String file = r[7];
            if (ofd && file.toLowerCase().endsWith(".pdf")) {
                String ofdName = file.substring(0, file.length() - 4) + ".ofd";
                file = file(ofdName).isFile() ? ofdName : file;
            }
            rs.addContent(text("filename", file));
            found.add(rs);
        }
        trn.addContent(status(found.isEmpty() ? "B002" : "B001", found.isEmpty() ? "无回单记录" : "交易成功"));
        trn.addContent(found);
    }

    /** An error of one transaction: written into its own status, not into trn-b2eerror-rs. */
    private static class TxnError extends Exception {
        TxnError(Element trn, String code, String message) {
            super(message);
            trn.addContent(status(code, message));
        }
    }

    // ------------------------------------------------------------------ data and helpers

    private String[] statement(String stmtnum) throws IOException {
        for (String[] s : rows("statements.txt", 4)) {
            if (s[0].equals(stmtnum)) {
                return s;
            }
        }
        return null;
    }

    private static Element status(String code, String message) {
        Element status = new Element("status");
        status.addContent(text("rspcod", code));
        status.addContent(text("rspmsg", message));
        return status;
    }

    private static BigDecimal decimal(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
