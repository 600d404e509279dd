/*
 * Stand-in for the ZZB (Bank of Zhengzhou) direct-connect front machine, as module 021_receipt speaks
 * to it: HTTP on 127.0.0.1:18210 (login exchangePort), POST /eb2e/<trade>.do?userPassword=..&SIGDATA=0,
 * UTF-8 XML Message{Head{TrsCode, ERPTrsTimestamp, ERPJnlNo}, Body}; the reply Message{Head{TrsCode,
 * ERPJnlNo, ReturnCode, ReturnMsg, TimeStamp}, Body}.
 *  - B2EActTrsQry: transactions of Body/AcNo between BeginDate and EndDate, page PageNo of PageCount
 *    (Body TotalNum, List/Map*{JnlNo, TransDate, Amount, DcFlag, PayeeAcNo, PayeeAcName, Remark}).
 *  - B2EDigitalReceiptInfoQuery: Body/List/Map{QueryJnlNo, Amount, AcNo, QueryDate} -> the bank's
 *    receipt file name (Body/List/Map{QueryJnlNo, FileName}).
 *  - B2EDigitalReceiptDownload: no body; address parameters fileName and ERPJNLNO. Puts that receipt
 *    file into the front machine's receipt folder (<data>/sftp/<frontFolder> and
 *    <data>/proxy/<frontFolder>, served by the SFTP and front-proxy stand-ins).
 * Answers come from <data>/banks/021/ (bank.properties, accounts.txt, transactions.txt, files/).
 * ReturnCode: 000000 success, E0001 bad request / unknown trade, E0002 wrong communication password,
 * E1001 unknown account, E2001 no such receipt, E2002 the file could not be put on the front machine.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

public class Bank021StandIn implements StandIn {

    public static final int PORT = 18210;

    private File dataDir;
    private File bankDir;

    @Override
    public void start(File dataDir) throws Exception {
        this.dataDir = dataDir.getCanonicalFile();
        this.bankDir = new File(this.dataDir, "banks/021");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Element reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            reply = answer(null, null, "E0001", "报文处理失败: " + e.getMessage());
        }
        Format format = Format.getCompactFormat();
        format.setEncoding("UTF-8");
        byte[] out = new XMLOutputter(format).outputString(new Document(reply)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Element dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String trade = path.substring(path.lastIndexOf('/') + 1);
        if (trade.endsWith(".do")) {
            trade = trade.substring(0, trade.length() - 3);
        }
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        Element request = text.isEmpty() ? null : parse(text);
        Element head = request == null ? null : request.getChild("Head");
        Element body = request == null ? null : request.getChild("Body");
        Properties bank = properties();
        if (!bank.getProperty("userPassword", "").equals(params.get("userPassword"))) {
            return answer(trade, head, "E0002", "通讯密码错误");
        }
        if ("B2EDigitalReceiptDownload".equals(trade)) {
            return download(trade, params);
        }
        if (head == null || body == null) {
            return answer(trade, head, "E0001", "缺少报文头或报文体");
        }
        if (!trade.equals(head.getChildTextTrim("TrsCode"))) {
            return answer(trade, head, "E0001", "交易码与地址不符: " + head.getChildTextTrim("TrsCode"));
        }
        if ("B2EActTrsQry".equals(trade)) {
            return transactions(trade, head, body);
        }
        if ("B2EDigitalReceiptInfoQuery".equals(trade)) {
            return receiptInfo(trade, head, body);
        }
        return answer(trade, head, "E0001", "未知交易: " + trade);
    }

    Element transactions(String trade, Element head, Element body) throws IOException {
        String accNo = body.getChildTextTrim("AcNo");
        if (!lines("accounts.txt").contains(accNo)) {
            return answer(trade, head, "E1001", "账号不存在: " + accNo);
        }
        String begin = body.getChildTextTrim("BeginDate");
        String end = body.getChildTextTrim("EndDate");
        if (isEmpty(begin) || isEmpty(end)) {
            return answer(trade, head, "E0001", "起止日期不能为空");
        }
        int pageNo = parseInt(body.getChildTextTrim("PageNo"), 1);
        int pageCount = parseInt(body.getChildTextTrim("PageCount"), 50);
        List<String[]> rows = new ArrayList<>();
        for (String[] row : rows()) {
            if (row[0].equals(accNo) && row[1].compareTo(begin) >= 0 && row[1].compareTo(end) <= 0) {
                rows.add(row);
            }
        }
        int total = rows.size();
        int from = Math.min(total, Math.max(0, (pageNo - 1) * pageCount));
        Element reply = answer(trade, head, "000000", "交易成功");
        Element replyBody = reply.getChild("Body");
        add(replyBody, "TotalNum", String.valueOf(total));
        Element list = new Element("List");
        for (String[] row : rows.subList(from, Math.min(total, from + pageCount))) {
            Element map = new Element("Map");
            add(map, "JnlNo", row[2]);
            add(map, "TransDate", row[1]);
            add(map, "Amount", row[3]);
            add(map, "DcFlag", row[4]);
            add(map, "PayeeAcNo", row[5]);
            add(map, "PayeeAcName", row[6]);
            add(map, "Remark", row[7]);
            list.addContent(map);
        }
        replyBody.addContent(list);
        return reply;
    }

    Element receiptInfo(String trade, Element head, Element body) throws IOException {
        Element list = body.getChild("List");
        Element map = list == null ? null : list.getChild("Map");
        if (map == null) {
            return answer(trade, head, "E0001", "缺少查询条件");
        }
        String accNo = map.getChildTextTrim("AcNo");
        String jnlNo = map.getChildTextTrim("QueryJnlNo");
        String date = map.getChildTextTrim("QueryDate");
        if (!lines("accounts.txt").contains(accNo)) {
            return answer(trade, head, "E1001", "账号不存在: " + accNo);
        }
        for (String[] row : rows()) {
            if (row[0].equals(accNo) && row[2].equals(jnlNo) && (isEmpty(date) || row[1].equals(date))) {
                Element reply = answer(trade, head, "000000", "交易成功");
                Element replyList = new Element("List");
                Element replyMap = new Element("Map");
                add(replyMap, "QueryJnlNo", jnlNo);
                add(replyMap, "FileName", row[8]);
                replyList.addContent(replyMap);
                reply.getChild("Body").addContent(replyList);
                return reply;
            }
        }
        return answer(trade, head, "E2001", "回单不存在: " + jnlNo);
    }

    Element download(String trade, Map<String, String> params) throws IOException {
        String fileName = params.get("fileName");
        Element echo = new Element("Head");
        add(echo, "ERPJnlNo", params.get("ERPJNLNO"));
        if (isEmpty(fileName) || isEmpty(params.get("ERPJNLNO"))) {
            return answer(trade, echo, "E0001", "fileName和ERPJNLNO不能为空");
        }
        for (String[] row : rows()) {
            if (row[8].equals(fileName)) {
                File source = new File(bankDir, "files/" + row[9]);
                if (!source.isFile()) {
                    break;
                }
                try {
                    String folder = properties().getProperty("frontFolder", "zzb");
                    for (String served : new String[] {"sftp", "proxy"}) {
                        File dir = new File(dataDir, served + "/" + folder);
                        Files.createDirectories(dir.toPath());
                        Files.copy(source.toPath(), new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    return answer(trade, echo, "E2002", "回单文件推送失败: " + e.getMessage());
                }
                Element reply = answer(trade, echo, "000000", "交易成功");
                add(reply.getChild("Body"), "FileName", fileName);
                return reply;
            }
        }
        return answer(trade, echo, "E2001", "回单不存在: " + fileName);
    }

    Element answer(String trade, Element requestHead, String code, String msg) {
        Element root = new Element("Message");
        Element head = new Element("Head");
        add(head, "TrsCode", trade);
        add(head, "ERPJnlNo", requestHead == null ? "" : requestHead.getChildTextTrim("ERPJnlNo"));
        add(head, "ReturnCode", code);
        add(head, "ReturnMsg", msg);
        add(head, "TimeStamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        root.addContent(head);
        root.addContent(new Element("Body"));
        return root;
    }

    // ------------------------------------------------------------------ helpers and data

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    static void add(Element parent, String name, String value) {
        parent.addContent(new Element(name).setText(value == null ? "" : value));
    }

    static Element parse(String xml) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setExpandEntities(false);
        return builder.build(new StringReader(xml)).getRootElement();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    Properties properties() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(bankDir, "bank.properties"))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** accNo|transDate|JnlNo|amount|dcFlag|payeeAcNo|payeeAcName|remark|bank file name|file */
    List<String[]> rows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines("transactions.txt")) {
            String[] row = line.split("\\|", -1);
            if (row.length >= 10) {
                rows.add(row);
            }
        }
        return rows;
    }

    List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(bankDir, name).toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("#")) {
                lines.add(t);
            }
        }
        return lines;
    }
}
