/*
 * Stand-in for the BOSH bank's direct-link front end (bank module 004_dc, port 18040) and the customer's
 * signing tool in front of it (port 18041); protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

/**
 * Stand-in for the BOSH bank's direct-link front end (bank module 004_dc) and the signing tool on the
 * customer's front machine. All text is GBK.
 * <p>
 * <b>Signing tool</b> (port 18041). Signatures are an attached-signature envelope made by this class:
 * Base64 of {@code "BOSHSIG1|" + certId + "|" + hex HMAC-SHA256(certKey, original bytes) + "|"} followed by
 * the original bytes; the bank verifies it with the same certificate data.
 * <ul>
 * <li>Raw TCP: {@code msg{msg_head{msg_type, msg_id 1005, msg_sn, version}, msg_body{origin_data_len,
 * origin_data}}}, origin_data holding the original text as markup or in CDATA; read up to {@code </msg>}.
 * Reply {@code msg{msg_head, msg_body{signed_data}}}, or {@code msg_body{error_no, error_msg}}: S001
 * unknown msg_id, S002 no origin_data, S003 origin_data_len is not the original's GBK byte length. The
 * connection is closed after the reply.</li>
 * <li>CFCA mode, HTTP POST (headers Content-Type-CFCA: CFCA_SIGN/1.0, Sign-Type: P7_ATTACH), the body is
 * the original; reply {@code msg{head{retCode 0}, body{sign}}}, HTTP 400 with retCode S004 otherwise.</li>
 * </ul>
 * <b>Bank</b> (port 18040, HTTP).
 * <ul>
 * <li>Logon {@code /CM/APISessionReqServlet?opName=CebankUserLogon1_1Op&reqData=<URL-encoded signature>}
 * (the same pairs may come in the body) whose original is {@code BOSEBankData/opReq{serialNo, reqTime}}:
 * reply = 40-character session id, a line break, then {@code BOSEBankData/opRep{serialNo, retCode 0,
 * errMsg}}. A failed logon answers the XML alone: EBLN0001 bad signature, EBLN0003 bad logon message,
 * EBOP0001 unknown operation.</li>
 * <li>Queries, POST {@code /CM/APIReqServlet} body {@code dse_sessionId=..&opName=..&reqData=<GBK XML
 * BOSEBankData/opReq{serialNo, reqTime, ReqParam}>}. Reply {@code BOSEBankData/opRep{serialNo, retCode,
 * errMsg[, opResult{...}, opResultSet/opResult*]}}; retCode 0 success, EBLN0002 no or expired session,
 * EBOP0001 unknown operation, EBFM0001 bad message, EBAC0001 account unknown or not the certificate
 * holder's, EBPG0001 unknown query serial.
 * <ul>
 * <li>MCAcctTxnRcrdQry1_1Op: ReqParam{AcctNo, BeginDate, EndDate (yyyyMMdd), CurrentIndex (first record,
 * from 1), PageSize (empty = all)}; opResult{TotalCount}, records {TxnDate, ApsNo, VchrNo, DbCrdtFlg, Amount,
 * Balance, OppAcctNo, OppAcctName}.</li>
 * <li>MCAcctTxnRcrdPageQry1_1Op: ReqParam{AcctNo, BeginDate, EndDate, QryTp P(n), CrnPgNo, TotLineNum,
 * LclTotLineNum, QrySrlNo (empty on page 1, then the serial this server gave)}; opResult{TotLineNum,
 * LclTotLineNum (records on this page), QrySrlNo, CrnPgNo}, records as above with CoreTxnSrlNo for
 * VchrNo.</li>
 * </ul></li>
 * <li>Receipt PDF, GET {@code /CM/APINewReceiptPdfDownLoadServlet?dse_sessionId&serialNo&ApsNo}: the
 * PDF of the session holder's transaction with that ApsNo; 401 without session, 404 unknown ApsNo.</li>
 * </ul>
 * Data folder banks/004: bank.properties (signCertId, signCertKey, sessionMinutes), accounts.txt
 * (accNo|certId of the holder|name), transactions.txt (accNo|date yyyyMMdd|ApsNo|VchrNo|CoreTxnSrlNo|
 * DbCrdtFlg|Amount|Balance|OppAcctNo|OppAcctName|file), files/ (the PDFs). Read on every request.
 */
public class Bank004StandIn extends StandInSupport {

    public static final int BANK_PORT = 18040;
    public static final int SIGN_PORT = 18041;

    private static final String[] TXN_COLUMNS = {"accNo", "date", "ApsNo", "VchrNo", "CoreTxnSrlNo", "DbCrdtFlg",
            "Amount", "Balance", "OppAcctNo", "OppAcctName", "file"};
    private static final String[] ACCOUNT_COLUMNS = {"accNo", "certId", "name"};
    private static final String SIG_PREFIX = "BOSHSIG1";
    private static final Pattern PAGE_MODE = Pattern.compile("P\\((\\d+)\\)");
    private static final char[] ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong querySerial = new AtomicLong();
    /** session id -> [certId, expiry millis] */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** query serial -> accNo|begin|end of the paged query it belongs to */
    private final Map<String, String> pagedQueries = new ConcurrentHashMap<>();

    public Bank004StandIn() {
        super("004");
    }

    @Override
    void serve() throws Exception {
        HttpServer server = http(BANK_PORT);
        server.createContext("/CM/APISessionReqServlet", this::logon);
        server.createContext("/CM/APIReqServlet", this::query);
        server.createContext("/CM/APINewReceiptPdfDownLoadServlet", this::pdf);
        tcp(SIGN_PORT, this::sign);
    }

    // ------------------------------------------------------------------ signing tool

    private void sign(Socket socket) throws Exception {
        SocketRequest request = readHttpOrMsg(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        if (request.headers != null) {
            cfcaSign(request, out);
        } else {
            out.write(toolSign(new String(request.body, GBK)).getBytes(GBK));
            out.flush();
        }
    }

    /** Raw tool request: msg/msg_body/origin_data signed. */
    private String toolSign(String request) throws Exception {
        Element head = new Element("msg_head");
        add(head, "msg_type", "0", "msg_id", "1005", "msg_sn", trimmed(tag(request, "msg_sn")), "version", "1");
        Element body = new Element("msg_body");
        try {
            if (!"1005".equals(trimmed(tag(request, "msg_id")))) {
                throw new BankError("S001", "不支持的消息类型：" + tag(request, "msg_id"));
            }
            int start = request.indexOf("<origin_data>");
            int end = request.lastIndexOf("</origin_data>");
            if (start < 0 || end < start) {
                throw new BankError("S002", "缺少签名原文origin_data");
            }
            String origin = request.substring(start + "<origin_data>".length(), end);
            if (origin.startsWith("<![CDATA[") && origin.endsWith("]]>")) {
                origin = origin.substring("<![CDATA[".length(), origin.length() - 3);
            } else {
                origin = origin.replace("&amp;", "&");
            }
            byte[] originBytes = origin.getBytes(GBK);
            String declared = trimmed(tag(request, "origin_data_len"));
            if (!declared.equals(String.valueOf(originBytes.length))) {
                throw new BankError("S003", "原文长度不符：origin_data_len=" + declared + "，实际" + originBytes.length);
            }
            body.addContent(text("signed_data", signature(originBytes)));
        } catch (BankError e) {
            body.removeContent();
            body.addContent(text("error_no", e.code));
            body.addContent(text("error_msg", e.getMessage()));
        }
        Element msg = new Element("msg");
        msg.addContent(head);
        msg.addContent(body);
        return toXml(msg, "GBK");
    }

    /** CFCA mode: HTTP request whose body is the original. */
    private void cfcaSign(SocketRequest request, OutputStream out) throws Exception {
        byte[] bodyBytes = request.body;
        String contentTypeCfca = request.header("Content-Type-CFCA");
        String signType = request.header("Sign-Type");
        Element msg = new Element("msg");
        Element head = new Element("head");
        msg.addContent(head);
        int status = 200;
        if (!"CFCA_SIGN/1.0".equals(contentTypeCfca) || !"P7_ATTACH".equals(signType) || bodyBytes.length == 0) {
            status = 400;
            head.addContent(text("retCode", "S004"));
            head.addContent(text("retMsg", "签名请求不符合CFCA_SIGN/1.0 P7_ATTACH或原文为空"));
        } else {
            head.addContent(text("retCode", "0"));
            head.addContent(text("retMsg", "签名成功"));
            Element body = new Element("body");
            body.addContent(text("sign", signature(bodyBytes)));
            msg.addContent(body);
        }
        byte[] reply = toXml(msg, "GBK").getBytes(GBK);
        writeHttp(out, status == 200 ? "200 OK" : "400 Bad Request", "application/xml;charset=GBK", reply);
    }

    private static String tag(String text, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The signature envelope of the original bytes (see the class comment). */
    private String signature(byte[] origin) throws Exception {
        Properties props = properties();
        String certId = props.getProperty("signCertId", "").trim();
        String head = SIG_PREFIX + "|" + certId + "|" + mac(props.getProperty("signCertKey", ""), origin) + "|";
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        envelope.write(head.getBytes(StandardCharsets.US_ASCII));
        envelope.write(origin);
        return Base64.getEncoder().encodeToString(envelope.toByteArray());
    }

    private static String mac(String key, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : hmacSha256(key.trim(), data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Verifies a signature envelope; returns {certId, original text} or throws EBLN0001. */
    private String[] verify(String signed) throws Exception {
        byte[] envelope;
        try {
            envelope = Base64.getMimeDecoder().decode(trimmed(signed));
        } catch (IllegalArgumentException e) {
            throw new BankError("EBLN0001", "签名数据不是合法的Base64");
        }
        int bars = 0;
        int end = -1;
        for (int i = 0; i < envelope.length && i < 256; i++) {
            if (envelope[i] == '|' && ++bars == 3) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new BankError("EBLN0001", "签名数据格式错误");
        }
        String[] head = new String(envelope, 0, end, StandardCharsets.US_ASCII).split("\\|");
        byte[] origin = new byte[envelope.length - end - 1];
        System.arraycopy(envelope, end + 1, origin, 0, origin.length);
        Properties props = properties();
        if (!SIG_PREFIX.equals(head[0]) || !props.getProperty("signCertId", "").trim().equals(head[1])
                || !MessageDigest.isEqual(mac(props.getProperty("signCertKey", ""), origin).getBytes(StandardCharsets.US_ASCII),
                head[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new BankError("EBLN0001", "签名验证失败");
        }
        return new String[]{head[1], new String(origin, GBK)};
    }

    // ------------------------------------------------------------------ bank: logon

    private void logon(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        String serialNo = "";
        String reply;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery(), GBK);
            if (!params.containsKey("reqData")) {
                params = form(new String(body, GBK).trim(), GBK);
            }
            if (!"CebankUserLogon1_1Op".equals(params.get("opName"))) {
                throw new BankError("EBOP0001", "不支持的交易：" + params.get("opName"));
            }
            String[] signed = verify(params.get("reqData"));
            Element opReq = parse(signed[1], "EBLN0003", "登录报文不是合法的XML").getChild("opReq");
            serialNo = opReq == null ? "" : childText(opReq, "serialNo");
            if (serialNo.isEmpty()) {
                throw new BankError("EBLN0003", "登录报文缺少opReq/serialNo");
            }
            String session = newSessionId();
            long minutes = parseInt(properties().getProperty("sessionMinutes"), 30);
            sessions.put(session, new String[]{signed[0], String.valueOf(System.currentTimeMillis() + minutes * 60000L)});
            reply = session + "\n" + opRep(serialNo, "0", "登录成功", null, null);
        } catch (BankError e) {
            reply = opRep(serialNo, e.code, e.getMessage(), null, null);
        } catch (Exception e) {
            reply = opRep(serialNo, "EBSY0001", "系统错误：" + e, null, null);
        }
        send(exchange, 200, "text/plain;charset=GBK", reply.getBytes(GBK));
    }

    private String newSessionId() {
        char[] id = new char[40];
        for (int i = 0; i < id.length; i++) {
            id[i] = ALNUM[random.nextInt(ALNUM.length)];
        }
        return new String(id);
    }

    /** certId of a live session, or null. */
    private String sessionHolder(String sessionId) {
        String[] session = sessionId == null ? null : sessions.get(sessionId.trim());
        if (session == null) {
            return null;
        }
        if (Long.parseLong(session[1]) < System.currentTimeMillis()) {
            sessions.remove(sessionId.trim());
            return null;
        }
        return session[0];
    }

    // ------------------------------------------------------------------ bank: queries

    private void query(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        String serialNo = "";
        String reply;
        try {
            String text = new String(body, GBK).trim();
            int s = text.indexOf("dse_sessionId=");
            int o = text.indexOf("&opName=");
            int r = text.indexOf("&reqData=");
            if (s != 0 || o < s || r < o) {
                throw new BankError("EBFM0001", "请求应为dse_sessionId=..&opName=..&reqData=..");
            }
            String sessionId = text.substring("dse_sessionId=".length(), o);
            String opName = text.substring(o + "&opName=".length(), r);
            String reqData = text.substring(r + "&reqData=".length());
            if (!reqData.startsWith("<")) {
                reqData = URLDecoder.decode(reqData, GBK.name());
            }
            Element opReq = parse(reqData, "EBFM0001", "reqData不是合法的XML").getChild("opReq");
            if (opReq == null || opReq.getChild("ReqParam") == null) {
                throw new BankError("EBFM0001", "reqData缺少opReq/ReqParam");
            }
            serialNo = childText(opReq, "serialNo");
            String holder = sessionHolder(sessionId);
            if (holder == null) {
                throw new BankError("EBLN0002", "会话不存在或已超时，请重新登录");
            }
            Element param = opReq.getChild("ReqParam");
            if ("MCAcctTxnRcrdQry1_1Op".equals(opName)) {
                reply = oldQuery(serialNo, holder, param);
            } else if ("MCAcctTxnRcrdPageQry1_1Op".equals(opName)) {
                reply = pageQuery(serialNo, holder, param);
            } else {
                throw new BankError("EBOP0001", "不支持的交易：" + opName);
            }
        } catch (BankError e) {
            reply = opRep(serialNo, e.code, e.getMessage(), null, null);
        } catch (Exception e) {
            reply = opRep(serialNo, "EBSY0001", "系统错误：" + e, null, null);
        }
        send(exchange, 200, "text/xml;charset=GBK", reply.getBytes(GBK));
    }

    /** MCAcctTxnRcrdQry1_1Op: records from CurrentIndex, PageSize of them (all when empty). */
    private String oldQuery(String serialNo, String holder, Element param) throws Exception {
        List<Map<String, String>> records = records(holder, param);
        int first = Math.max(1, parseInt(param.getChildTextTrim("CurrentIndex"), 1));
        int size = parseInt(param.getChildTextTrim("PageSize"), 0);
        int to = size > 0 ? Math.min(records.size(), first - 1 + size) : records.size();
        Element opResult = new Element("opResult");
        opResult.addContent(text("TotalCount", String.valueOf(records.size())));
        Element set = new Element("opResultSet");
        for (int i = first - 1; i < to; i++) {
            set.addContent(record(records.get(i), "VchrNo", records.get(i).get("VchrNo")));
        }
        return opRep(serialNo, "0", "交易成功", opResult, set);
    }

    /** MCAcctTxnRcrdPageQry1_1Op: page CrnPgNo of n records (QryTp P(n)) under one query serial. */
    private String pageQuery(String serialNo, String holder, Element param) throws Exception {
        Matcher mode = PAGE_MODE.matcher(childText(param, "QryTp"));
        if (!mode.matches() || Integer.parseInt(mode.group(1)) <= 0) {
            throw new BankError("EBFM0001", "查询模式QryTp应为P(每页笔数)");
        }
        int size = Integer.parseInt(mode.group(1));
        int page = Math.max(1, parseInt(param.getChildTextTrim("CrnPgNo"), 1));
        List<Map<String, String>> records = records(holder, param);
        String key = childText(param, "AcctNo") + "|" + childText(param, "BeginDate")
                + "|" + childText(param, "EndDate");
        String qrySrlNo = childText(param, "QrySrlNo");
        if (qrySrlNo.isEmpty()) {
            if (page != 1) {
                throw new BankError("EBPG0001", "翻页查询须上送首页返回的查询流水号QrySrlNo");
            }
            qrySrlNo = "Q" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    + String.format("%06d", querySerial.incrementAndGet() % 1000000);
            pagedQueries.put(qrySrlNo, key);
        } else if (!key.equals(pagedQueries.get(qrySrlNo))) {
            throw new BankError("EBPG0001", "查询流水号不存在或与查询条件不符：" + qrySrlNo);
        }
        int from = Math.min(records.size(), (page - 1) * size);
        int to = Math.min(records.size(), from + size);
        Element opResult = new Element("opResult");
        add(opResult, "TotLineNum", String.valueOf(records.size()), "LclTotLineNum", String.valueOf(to - from),
                "QrySrlNo", qrySrlNo, "CrnPgNo", String.valueOf(page));
        Element set = new Element("opResultSet");
        for (int i = from; i < to; i++) {
            set.addContent(record(records.get(i), "CoreTxnSrlNo", records.get(i).get("CoreTxnSrlNo")));
        }
        return opRep(serialNo, "0", "交易成功", opResult, set);
    }

    /** The holder's account's transactions between BeginDate and EndDate, in file order. */
    private List<Map<String, String>> records(String holder, Element param) throws Exception {
        String accNo = childText(param, "AcctNo");
        boolean held = false;
        for (Map<String, String> account : table("accounts.txt", ACCOUNT_COLUMNS)) {
            if (account.get("accNo").equals(accNo) && account.get("certId").equals(holder)) {
                held = true;
            }
        }
        if (!held) {
            throw new BankError("EBAC0001", "账号不存在或未开通银企直连：" + accNo);
        }
        String begin = childText(param, "BeginDate");
        String end = childText(param, "EndDate");
        if (!begin.matches("\\d{8}") || !end.matches("\\d{8}")) {
            throw new BankError("EBFM0001", "日期格式应为yyyyMMdd");
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> txn : table("transactions.txt", TXN_COLUMNS)) {
            String date = txn.get("date");
            if (txn.get("accNo").equals(accNo) && date.compareTo(begin) >= 0 && date.compareTo(end) <= 0) {
                result.add(txn);
            }
        }
        return result;
    }

    private static Element record(Map<String, String> txn, String serialName, String serial) {
        Element e = new Element("opResult");
        add(e, "TxnDate", txn.get("date"), "ApsNo", txn.get("ApsNo"), serialName, serial,
                "DbCrdtFlg", txn.get("DbCrdtFlg"), "Amount", txn.get("Amount"), "Balance", txn.get("Balance"),
                "OppAcctNo", txn.get("OppAcctNo"), "OppAcctName", txn.get("OppAcctName"));
        return e;
    }

    private static String opRep(String serialNo, String retCode, String errMsg, Element opResult, Element opResultSet) {
        Element root = new Element("BOSEBankData");
        Element opRep = new Element("opRep");
        root.addContent(opRep);
        add(opRep, "serialNo", serialNo, "retCode", retCode, "errMsg", errMsg);
        if (opResult != null) {
            opRep.addContent(opResult);
        }
        if (opResultSet != null) {
            opRep.addContent(opResultSet);
        }
        return toXml(root, "GBK");
    }

    // ------------------------------------------------------------------ bank: receipt PDF

    private void pdf(HttpExchange exchange) throws IOException {
        body(exchange);
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery(), GBK);
            String holder = sessionHolder(params.get("dse_sessionId"));
            if (holder == null) {
                send(exchange, 401, "text/xml;charset=GBK",
                        opRep(trimmed(params.get("serialNo")), "EBLN0002", "会话不存在或已超时", null, null).getBytes(GBK));
                return;
            }
            String apsNo = trimmed(params.get("ApsNo"));
            File file = null;
            List<Map<String, String>> accounts = table("accounts.txt", ACCOUNT_COLUMNS);
            for (Map<String, String> txn : table("transactions.txt", TXN_COLUMNS)) {
                if (!apsNo.isEmpty() && txn.get("ApsNo").equals(apsNo)) {
                    for (Map<String, String> account : accounts) {
                        if (account.get("accNo").equals(txn.get("accNo")) && account.get("certId").equals(holder)) {
                            file = file(txn.get("file"));
                        }
                    }
                }
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/xml;charset=GBK",
                        opRep(trimmed(params.get("serialNo")), "EBRC0001", "回单不存在：" + apsNo, null, null).getBytes(GBK));
                return;
            }
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=" + apsNo.toLowerCase(Locale.ROOT) + ".pdf");
            send(exchange, 200, "application/pdf", Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            send(exchange, 500, "text/plain;charset=UTF-8", ("系统错误：" + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Trimmed, "" for null. */
    private static String trimmed(String s) {
        return nullToEmpty(s).trim();
    }
}
