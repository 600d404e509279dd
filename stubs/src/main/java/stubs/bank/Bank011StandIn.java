/*
 * Stand-in for the DYBC bank's direct-link front end (bank module 011_dc, ports 18110 bank / 18111 signing)
 * and the customer's signing service; protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

/**
 * Stand-in for the DYBC bank's direct-link front end (bank module 011_dc) and for the customer's
 * signing service in front of it. WHSYBC (019_dc) speaks the same protocol, see {@link Bank019StandIn}.
 * <p>
 * Signing service (port base+1, HTTP POST or raw TCP): a {@code msg} document whose
 * {@code msg_body/origin_data} holds an {@code opReq}; replies {@code msg/msg_body/signed_data} =
 * Base64 SHA256withRSA over the opReq's leaf elements ({@code name=text} lines, document order), with a
 * key pair made at start. Without origin_data the reply carries {@code error_no} and no signed_data.
 * <p>
 * Bank (port base, HTTP POST /yqbank/APIReqServlet, GBK): serial + op name left-padded with '0' to 25 +
 * XML byte length left-padded to 8 + {@code BankData{Sign{SignedData, PubKey}, opReq{opname, cstNo, serialNo,
 * userId, userNo, reqTime, ReqParam}}}. Reply: serial (left-padded/cut to 23) + op name (25) + length (8) +
 * {@code BankData/opRep{opName, serialNo, retCode, errMsg, RepParam}}. retCode 0 = success; E9001 bad message,
 * E9002 bad signature, E9003 unknown operation, E1003 customer mismatch, E1001 unknown account, E1002 no such
 * receipt. HisReceiptListQry (accountNo, startIntcDate, endIntcDate yyyyMMdd, StartSeq from 1) answers
 * pageSize rows with moreResult Y|N and lastSeq = the next StartSeq; HisReceiptUrlGet (accountNo, tranDate,
 * transferFlowNo, dbusLogNum) answers downloadURL = Base64 (GBK) of an http URL on this server
 * (GET /yqbank/receiptFile) that serves the receipt's PDF.
 * <p>
 * Data folder banks/NNN: bank.properties (cstNo, userId, userNo, pageSize), accounts.txt (one account a
 * line), receipts.txt (accNo|tranDate|transferFlowNo|amount|PrintNum|dbusLogNum|receiptType|templetNo|
 * diskPartition|cmchannelType|file), files/ (the PDFs). Files are read on every request.
 */
public class Bank011StandIn implements StandIn {

    static final Charset GBK = Charset.forName("GBK");

    static final String[] ROW_FIELDS = {"tranDate", "transferFlowNo", "amount", "PrintNum", "dbusLogNum",
            "receiptType", "templetNo", "diskPartition", "cmchannelType"};

    private final String bankNo;
    private final int basePort;
    private File dir;
    private KeyPair keyPair;
    private HttpServer bankServer;
    private ServerSocket signServer;

    public Bank011StandIn() {
        this("011", 18110);
    }

    protected Bank011StandIn(String bankNo, int basePort) {
        this.bankNo = bankNo;
        this.basePort = basePort;
    }

    public int getBankPort() {
        return basePort;
    }

    public int getSignPort() {
        return basePort + 1;
    }

    @Override
    public void start(File dataDir) throws Exception {
        dir = new File(dataDir, "banks" + File.separator + bankNo);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        signServer = new ServerSocket(getSignPort(), 50, loopback);
        Thread signThread = new Thread(this::acceptSign, "bank" + bankNo + "-sign");
        signThread.setDaemon(true);
        signThread.start();

        bankServer = HttpServer.create(new InetSocketAddress(loopback, getBankPort()), 0);
        bankServer.createContext("/yqbank/APIReqServlet", this::handleBank);
        bankServer.createContext("/yqbank/receiptFile", this::handleFile);
        bankServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank" + bankNo + "-http");
            t.setDaemon(true);
            return t;
        }));
        bankServer.start();
    }

    public void stop() throws IOException {
        if (bankServer != null) {
            bankServer.stop(0);
        }
        if (signServer != null) {
            signServer.close();
        }
    }

    // ------------------------------------------------------------------ signing service

    private void acceptSign() {
        while (!signServer.isClosed()) {
            try {
                Socket socket = signServer.accept();
                Thread t = new Thread(() -> serveSign(socket), "bank" + bankNo + "-sign-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!signServer.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads an HTTP request (by Content-Length) or a raw message (up to {@code </msg>} or the end of
     * the stream), signs it and answers in the same form, then closes.
     */
    private void serveSign(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while (head.size() < 5 && (b = in.read()) != -1) {
                head.write(b);
            }
            String start = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            boolean http = start.startsWith("POST ") || start.startsWith("GET ") || start.startsWith("PUT ");
            byte[] body;
            if (http) {
                ByteArrayOutputStream headers = new ByteArrayOutputStream();
                headers.write(head.toByteArray());
                while (!new String(headers.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")
                        && (b = in.read()) != -1) {
                    headers.write(b);
                }
                int length = 0;
                for (String line : new String(headers.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                body = readN(in, length);
            } else {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(head.toByteArray());
                while (!new String(all.toByteArray(), StandardCharsets.ISO_8859_1).contains("</msg>")
                        && (b = in.read()) != -1) {
                    all.write(b);
                }
                body = all.toByteArray();
            }
            byte[] reply = signReply(body).getBytes(GBK);
            OutputStream out = s.getOutputStream();
            if (http) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=GBK\r\nContent-Length: " + reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readN(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return data;
    }

    String signReply(byte[] request) {
        Element msg = new Element("msg");
        Element msgHead = new Element("msg_head");
        msg.addContent(msgHead);
        msgHead.addContent(text("msg_type", "0"));
        msgHead.addContent(text("msg_id", "1005"));
        msgHead.addContent(text("msg_sn", "0"));
        msgHead.addContent(text("version", "1"));
        Element msgBody = new Element("msg_body");
        msg.addContent(msgBody);
        try {
            Element origin = originData(parse(request));
            msgBody.addContent(text("signed_data", sign(canonical(origin))));
        } catch (Exception e) {
            msgBody.addContent(text("error_no", "S0001"));
            msgBody.addContent(text("error_msg", "cannot sign: " + e.getMessage()));
        }
        return toXml(new Document(msg), "GBK");
    }

    /** The element to sign: the first child of msg/msg_body/origin_data, or its text parsed as XML. */
    private static Element originData(Element msg) throws Exception {
        Element body = msg.getChild("msg_body");
        Element originData = body == null ? null : body.getChild("origin_data");
        if (originData == null) {
            throw new IllegalArgumentException("no msg_body/origin_data");
        }
        if (!originData.getChildren().isEmpty()) {
            return originData.getChildren().get(0);
        }
        String text = originData.getTextTrim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty origin_data");
        }
        return parse(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Leaf elements as name=text lines in document order; independent of how the XML was written. */
    static String canonical(Element element) {
        StringBuilder sb = new StringBuilder();
        canonical(element, sb);
        return sb.toString();
    }

    private static void canonical(Element element, StringBuilder sb) {
        if (element.getChildren().isEmpty()) {
            sb.append(element.getName()).append('=').append(element.getTextTrim()).append('\n');
            return;
        }
        for (Element child : element.getChildren()) {
            canonical(child, sb);
        }
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private boolean verify(String data, String signed) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keyPair.getPublic());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signed.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ bank front end

    /** A bank error: code and message for opRep. */
    static class BankError extends Exception {
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handleBank(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = readAll(in);
        }
        String serial = "";
        String opName = "";
        Element repParam = null;
        String retCode = "0";
        String errMsg = "交易成功";
        try {
            String text = new String(body, GBK);
            int xmlStart = text.indexOf("<?xml");
            if (xmlStart < 0) {
                xmlStart = text.indexOf("<BankData");
            }
            if (xmlStart < 33) {
                throw new BankError("E9001", "报文头不完整");
            }
            // the header is ASCII, so its character and byte positions agree
            String header = text.substring(0, xmlStart);
            serial = header.substring(0, header.length() - 33);
            opName = stripZeros(header.substring(header.length() - 33, header.length() - 8));
            int declared;
            try {
                declared = Integer.parseInt(header.substring(header.length() - 8));
            } catch (NumberFormatException e) {
                throw new BankError("E9001", "报文长度字段不是数字");
            }
            byte[] xml = new byte[body.length - xmlStart];
            System.arraycopy(body, xmlStart, xml, 0, xml.length);
            if (declared != xml.length) {
                throw new BankError("E9001", "报文长度不符：声明" + declared + "，实际" + xml.length);
            }
            Element bankData;
            try {
                bankData = parse(xml);
            } catch (Exception e) {
                throw new BankError("E9001", "报文不是合法的XML");
            }
            Element opReq = bankData.getChild("opReq");
            Element sign = bankData.getChild("Sign");
            if (opReq == null || sign == null) {
                throw new BankError("E9001", "缺少opReq或Sign节点");
            }
            if (!opName.equals(opReq.getChildTextTrim("opname"))) {
                throw new BankError("E9001", "报文头操作码与opname不符");
            }
            if (!serial.equals(opReq.getChildTextTrim("serialNo"))) {
                throw new BankError("E9001", "报文头流水号与serialNo不符");
            }
            if (!verify(canonical(opReq), nullToEmpty(sign.getChildTextTrim("SignedData")))) {
                throw new BankError("E9002", "签名验证失败");
            }
            Properties props = loadProperties();
            for (String key : new String[]{"cstNo", "userId", "userNo"}) {
                if (!props.getProperty(key, "").equals(nullToEmpty(opReq.getChildTextTrim(key)))) {
                    throw new BankError("E1003", "客户信息不符：" + key);
                }
            }
            Element reqParam = opReq.getChild("ReqParam");
            if (reqParam == null) {
                throw new BankError("E9001", "缺少ReqParam节点");
            }
            if ("HisReceiptListQry".equals(opName)) {
                repParam = receiptList(reqParam, props);
            } else if ("HisReceiptUrlGet".equals(opName)) {
                repParam = receiptUrl(reqParam);
            } else {
                throw new BankError("E9003", "不支持的交易：" + opName);
            }
        } catch (BankError e) {
            retCode = e.code;
            errMsg = e.getMessage();
        } catch (Exception e) {
            retCode = "E9999";
            errMsg = "系统错误：" + e;
        }
        Element root = new Element("BankData");
        Element opRep = new Element("opRep");
        root.addContent(opRep);
        opRep.addContent(text("opName", opName));
        opRep.addContent(text("serialNo", serial));
        opRep.addContent(text("retCode", retCode));
        opRep.addContent(text("errMsg", errMsg));
        if (repParam != null) {
            opRep.addContent(repParam);
        }
        byte[] xml = toXml(new Document(root), "GBK").getBytes(GBK);
        String head = leftPad(serial, 23) + leftPad(opName, 25) + leftPad(String.valueOf(xml.length), 8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(head.getBytes(GBK));
        reply.write(xml);
        send(exchange, 200, "text/xml; charset=GBK", reply.toByteArray());
    }

    private Element receiptList(Element reqParam, Properties props) throws Exception {
        String accNo = requireAccount(reqParam.getChildTextTrim("accountNo"));
        LocalDate start = date(reqParam.getChildTextTrim("startIntcDate"), "startIntcDate");
        LocalDate end = date(reqParam.getChildTextTrim("endIntcDate"), "endIntcDate");
        int startSeq;
        try {
            startSeq = Integer.parseInt(nullToEmpty(reqParam.getChildTextTrim("StartSeq")));
        } catch (NumberFormatException e) {
            throw new BankError("E9001", "StartSeq不是数字");
        }
        if (startSeq < 1) {
            throw new BankError("E9001", "StartSeq须从1开始");
        }
        int pageSize = Integer.parseInt(props.getProperty("pageSize", "10").trim());
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : receipts()) {
            LocalDate tranDate = LocalDate.parse(row.get("tranDate"), DateTimeFormatter.BASIC_ISO_DATE);
            if (row.get("accNo").equals(accNo) && !tranDate.isBefore(start) && !tranDate.isAfter(end)) {
                rows.add(row);
            }
        }
        int from = Math.min(startSeq - 1, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        Element repParam = new Element("RepParam");
        repParam.addContent(text("totalNum", String.valueOf(rows.size())));
        repParam.addContent(text("moreResult", to < rows.size() ? "Y" : "N"));
        repParam.addContent(text("lastSeq", String.valueOf(to + 1)));
        Element list = new Element("list");
        repParam.addContent(list);
        for (Map<String, String> row : rows.subList(from, to)) {
            Element r = new Element("row");
            for (String field : ROW_FIELDS) {
                r.addContent(text(field, row.get(field)));
            }
            list.addContent(r);
        }
        return repParam;
    }

    private Element receiptUrl(Element reqParam) throws Exception {
        String accNo = requireAccount(reqParam.getChildTextTrim("accountNo"));
        String tranDate = nullToEmpty(reqParam.getChildTextTrim("tranDate"));
        String flowNo = nullToEmpty(reqParam.getChildTextTrim("transferFlowNo"));
        String logNum = reqParam.getChildTextTrim("dbusLogNum");
        Map<String, String> row = findReceipt(accNo, tranDate, flowNo);
        if (row == null || (logNum != null && !logNum.isEmpty() && !logNum.equals(row.get("dbusLogNum")))) {
            throw new BankError("E1002", "回单不存在：" + flowNo);
        }
        String url = "http://127.0.0.1:" + getBankPort() + "/yqbank/receiptFile?accountNo=" + enc(accNo)
                + "&tranDate=" + enc(tranDate) + "&transferFlowNo=" + enc(flowNo);
        Element repParam = new Element("RepParam");
        repParam.addContent(text("downloadURL", Base64.getEncoder().encodeToString(url.getBytes(GBK))));
        return repParam;
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, String> row;
        try {
            row = findReceipt(nullToEmpty(query.get("accountNo")), nullToEmpty(query.get("tranDate")),
                    nullToEmpty(query.get("transferFlowNo")));
        } catch (IOException e) {
            row = null;
        }
        File file = row == null ? null : new File(new File(dir, "files"), row.get("file"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", "receipt not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/pdf", Files.readAllBytes(file.toPath()));
    }

    private Map<String, String> findReceipt(String accNo, String tranDate, String flowNo) throws IOException {
        for (Map<String, String> row : receipts()) {
            if (row.get("accNo").equals(accNo) && row.get("tranDate").equals(tranDate)
                    && row.get("transferFlowNo").equals(flowNo)) {
                return row;
            }
        }
        return null;
    }

    private String requireAccount(String accNo) throws Exception {
        if (accNo == null || accNo.isEmpty() || !lines("accounts.txt").contains(accNo)) {
            throw new BankError("E1001", "账号不存在：" + accNo);
        }
        return accNo;
    }

    private static LocalDate date(String value, String name) throws BankError {
        try {
            return LocalDate.parse(nullToEmpty(value), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            throw new BankError("E9001", name + "日期格式错误：" + value);
        }
    }

    private List<Map<String, String>> receipts() throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines("receipts.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length < 11) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            row.put("accNo", parts[0].trim());
            for (int i = 0; i < ROW_FIELDS.length; i++) {
                row.put(ROW_FIELDS[i], parts[i + 1].trim());
            }
            row.put("file", parts[10].trim());
            rows.add(row);
        }
        return rows;
    }

    private List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        File file = new File(dir, name);
        if (!file.isFile()) {
            return result;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                result.add(l);
            }
        }
        return result;
    }

    private Properties loadProperties() throws IOException {
        Properties props = new Properties();
        File file = new File(dir, "bank.properties");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(in);
            }
        }
        return props;
    }

    // ------------------------------------------------------------------ helpers

    static Element parse(byte[] xml) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return builder.build(new ByteArrayInputStream(xml)).getRootElement();
    }

    static String toXml(Document doc, String encoding) {
        Format format = Format.getCompactFormat().setEncoding(encoding).setLineSeparator(LineSeparator.NONE);
        return new XMLOutputter(format).outputString(doc);
    }

    static Element text(String name, String value) {
        return new Element(name).setText(value == null ? "" : value);
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    static String stripZeros(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }

    /** Left-pads with '0' to the width; a longer value keeps its last {@code width} characters. */
    static String leftPad(String s, int width) {
        String v = nullToEmpty(s);
        if (v.length() >= width) {
            return v.substring(v.length() - width);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = v.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(v).toString();
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
