/*
 * Stand-in for the DYBC bank's direct-link front end (bank module 011_dc, ports 18110 bank / 18111 signing)
 * and the customer's signing service; protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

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
public class Bank011StandIn extends StandInSupport {

    static final String[] ROW_FIELDS = {"tranDate", "transferFlowNo", "amount", "PrintNum", "dbusLogNum",
            "receiptType", "templetNo", "diskPartition", "cmchannelType"};
    private static final String[] COLUMNS = {"accNo", "tranDate", "transferFlowNo", "amount", "PrintNum", "dbusLogNum",
            "receiptType", "templetNo", "diskPartition", "cmchannelType", "file"};

    private final int basePort;
    private KeyPair keyPair;

    public Bank011StandIn() {
        this("011", 18110);
    }

    protected Bank011StandIn(String bankNo, int basePort) {
        super(bankNo);
        this.basePort = basePort;
    }

    public int getBankPort() {
        return basePort;
    }

    public int getSignPort() {
        return basePort + 1;
    }

    @Override
    void serve() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        tcp(getSignPort(), this::serveSign);
        HttpServer bankServer = http(getBankPort());
        bankServer.createContext("/yqbank/APIReqServlet", this::handleBank);
        bankServer.createContext("/yqbank/receiptFile", this::handleFile);
    }

    // ------------------------------------------------------------------ signing service

    /** Signs an HTTP request or a raw message (see {@link #readHttpOrMsg}) and answers in the same form. */
    private void serveSign(Socket socket) throws Exception {
        SocketRequest request = readHttpOrMsg(socket.getInputStream());
        byte[] reply = signReply(request.body).getBytes(GBK);
        if (request.headers != null) {
            writeHttp(socket.getOutputStream(), "200 OK", "text/xml; charset=GBK", reply);
        } else {
            socket.getOutputStream().write(reply);
            socket.getOutputStream().flush();
        }
    }

    String signReply(byte[] request) {
        Element msg = new Element("msg");
        Element msgHead = new Element("msg_head");
        msg.addContent(msgHead);
        add(msgHead, "msg_type", "0", "msg_id", "1005", "msg_sn", "0", "version", "1");
        Element msgBody = new Element("msg_body");
        msg.addContent(msgBody);
        try {
            Element origin = originData(parse(request));
            msgBody.addContent(text("signed_data", sign(canonical(origin))));
        } catch (Exception e) {
            msgBody.addContent(text("error_no", "S0001"));
            msgBody.addContent(text("error_msg", "cannot sign: " + e.getMessage()));
        }
        return oneLine(msg, "GBK");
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

    private void handleBank(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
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
            Element bankData = parse(xml, "E9001", "报文不是合法的XML");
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
            if (!verify(canonical(opReq), childText(sign, "SignedData"))) {
                throw new BankError("E9002", "签名验证失败");
            }
            Properties props = properties();
            for (String key : new String[]{"cstNo", "userId", "userNo"}) {
                if (!props.getProperty(key, "").equals(childText(opReq, key))) {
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
        add(opRep, "opName", opName, "serialNo", serial, "retCode", retCode, "errMsg", errMsg);
        if (repParam != null) {
            opRep.addContent(repParam);
        }
        byte[] xml = oneLine(root, "GBK").getBytes(GBK);
        String head = leftPad(serial, 23) + leftPad(opName, 25) + leftPad(String.valueOf(xml.length), 8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(head.getBytes(GBK));
        reply.write(xml);
        send(exchange, 200, "text/xml; charset=GBK", reply.toByteArray());
    }

    private Element receiptList(Element reqParam, Properties props) throws Exception {
        String accNo = requireAccount(reqParam.getChildTextTrim("accountNo"));
        LocalDate start = date(reqParam.getChildTextTrim("startIntcDate"), BASIC, "E9001", "startIntcDate日期格式错误：");
        LocalDate end = date(reqParam.getChildTextTrim("endIntcDate"), BASIC, "E9001", "endIntcDate日期格式错误：");
        int startSeq;
        try {
            startSeq = Integer.parseInt(childText(reqParam, "StartSeq"));
        } catch (NumberFormatException e) {
            throw new BankError("E9001", "StartSeq不是数字");
        }
        if (startSeq < 1) {
            throw new BankError("E9001", "StartSeq须从1开始");
        }
        int pageSize = Integer.parseInt(props.getProperty("pageSize", "10").trim());
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table("receipts.txt", COLUMNS)) {
            if (row.get("accNo").equals(accNo) && within(LocalDate.parse(row.get("tranDate"), BASIC), start, end)) {
                rows.add(row);
            }
        }
        int from = Math.min(startSeq - 1, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        Element repParam = new Element("RepParam");
        add(repParam, "totalNum", String.valueOf(rows.size()), "moreResult", to < rows.size() ? "Y" : "N",
                "lastSeq", String.valueOf(to + 1));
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
        String tranDate = childText(reqParam, "tranDate");
        String flowNo = childText(reqParam, "transferFlowNo");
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
        File file = row == null ? null : file(row.get("file"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", "receipt not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/pdf", Files.readAllBytes(file.toPath()));
    }

    private Map<String, String> findReceipt(String accNo, String tranDate, String flowNo) throws IOException {
        for (Map<String, String> row : table("receipts.txt", COLUMNS)) {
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

    // ------------------------------------------------------------------ helpers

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
}
