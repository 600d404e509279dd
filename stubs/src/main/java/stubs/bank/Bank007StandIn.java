/*
 * Stand-in for the CDB cash-management bank side as bank module 007_service reaches it through the
 * customer's front machine (exchange port 18070, file port 18071); protocol and data folder in the class comment.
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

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
public class Bank007StandIn implements StandIn {

    public static final int PORT = 18070;
    public static final int FILE_PORT = 18071;

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");

    private File dir;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Set<String> signedIn = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void start(File dataDir) throws Exception {
        dir = new File(dataDir, "banks" + File.separator + "007");
        servers.add(serve(PORT, true));
        servers.add(serve(FILE_PORT, false));
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private HttpServer serve(int port, final boolean exchangePort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, exchangePort));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank007-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange, boolean exchangePort) throws IOException {
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            request = readAll(in);
        }
        String encoding = encoding(request);
        Element header = new Element("header");
        String code = "0000";
        String msg = "成功";
        String body = "";
        try {
            Element root;
            try {
                SAXBuilder builder = new SAXBuilder();
                builder.setExpandEntities(false);
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = builder.build(new ByteArrayInputStream(request)).getRootElement();
            } catch (Exception e) {
                throw new Fault("9001", "报文格式错误");
            }
            if (exchangePort) {
                if (!"Transaction".equals(root.getName()) || root.getChild("Transaction_Header") == null) {
                    throw new Fault("9001", "不是银行交易报文");
                }
                header.addContent(text("sequnce", root.getChild("Transaction_Header").getChildTextTrim("SYS_EVT_TRACE_ID")));
                header.addContent(text("type", "exchange"));
                body = toXml(bank(root), encoding);
            } else {
                Element reqHeader = root.getChild("header");
                Element reqBody = root.getChild("body");
                if (!"frontProxyRequst".equals(root.getName()) || reqHeader == null || reqBody == null) {
                    throw new Fault("9001", "不是前置机请求报文");
                }
                header.addContent(text("sequnce", reqHeader.getChildTextTrim("sequnce")));
                header.addContent(text("type", reqHeader.getChildTextTrim("type")));
                if (!"download".equals(reqHeader.getChildTextTrim("type"))
                        || !"receiptDownload".equals(reqBody.getChildTextTrim("bankFile"))) {
                    throw new Fault("9002", "未知的请求类型：" + reqHeader.getChildTextTrim("type") + "/" + reqBody.getChildTextTrim("bankFile"));
                }
                body = Base64.getEncoder().encodeToString(Files.readAllBytes(frontFile(reqBody.getChildText("fileName")).toPath()));
            }
        } catch (Fault e) {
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
        byte[] data = toXml(reply, encoding).getBytes(Charset.forName(encoding));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + encoding);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The file the front machine holds under front/, refusing names that leave that folder. */
    private File frontFile(String fileName) throws Exception {
        File front = new File(dir, "front").getCanonicalFile();
        File file = new File(front, fileName == null ? "" : fileName.trim()).getCanonicalFile();
        if (!file.getPath().startsWith(front.getPath() + File.separator) || !file.isFile()) {
            throw new Fault("9003", "文件不存在：" + fileName);
        }
        return file;
    }

    // ------------------------------------------------------------------ bank side

    private Element bank(Element request) throws Exception {
        Element head = request.getChild("Transaction_Header");
        String txCode = nullToEmpty(head.getChildTextTrim("SYS_TX_CODE"));
        String page = nullToEmpty(head.getChildTextTrim("PAGE_JUMP"));
        String totalPage = "0";
        String code = "000000";
        String desc = "交易成功";
        Element response = new Element("response");
        try {
            String user = nullToEmpty(head.getChildTextTrim("CUST_NO")) + "|" + nullToEmpty(head.getChildTextTrim("USER_NO"));
            Element req = request.getChild("Transaction_Body") == null ? null : request.getChild("Transaction_Body").getChild("request");
            if ("P1OPME001".equals(txCode)) {
                if (!lines("users.txt").contains(user)) {
                    throw new Fault("E10001", "客户号或操作员不存在");
                }
                signedIn.add(user);
            } else if (!"P1CCMS001".equals(txCode) && !"P1CCMS006".equals(txCode) || req == null) {
                throw new Fault("E90001", "不支持的交易：" + txCode);
            } else if (!signedIn.contains(user)) {
                throw new Fault("E10002", "操作员未签到");
            } else if ("P1CCMS001".equals(txCode)) {
                totalPage = receiptList(req, head.getChildTextTrim("CUST_NO"), page, response);
            } else {
                receiptFiles(req, head.getChildTextTrim("CUST_NO"), response);
            }
        } catch (Fault e) {
            code = e.code;
            desc = e.getMessage();
            response.removeContent();
        }
        Element header = new Element("Transaction_Header");
        header.addContent(text("SYS_TX_CODE", txCode));
        header.addContent(text("SYS_EVT_TRACE_ID", head.getChildTextTrim("SYS_EVT_TRACE_ID")));
        header.addContent(text("SYS_RESP_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))));
        header.addContent(text("TOTAL_PAGE", totalPage));
        header.addContent(text("PAGE_JUMP", page));
        header.addContent(text("SYS_RESP_CODE", code));
        header.addContent(text("SYS_RESP_DESC", desc));
        Element root = new Element("Transaction");
        root.addContent(header);
        root.addContent(new Element("Transaction_Body").addContent(response));
        return root;
    }

    /** Fills the page of the account's receipts between the dates; returns the number of pages. */
    private String receiptList(Element req, String custNo, String pageText, Element response) throws Exception {
        String accNo = nullToEmpty(req.getChildTextTrim("Btch_Vchr_Blg_AccNo"));
        if (!lines("accounts.txt").contains(accNo + "|" + custNo)) {
            throw new Fault("E20001", "账号不存在：" + accNo);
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
            throw new Fault("E20003", "页码错误：" + pageText);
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
            String vchId = nullToEmpty(grp.getChildTextTrim("VchID"));
            String[] found = null;
            for (String[] r : receipts()) {
                if (r[3].equals(vchId) && accounts.contains(r[0] + "|" + custNo)) {
                    found = r;
                }
            }
            File source = found == null ? null : new File(new File(dir, "files"), found[7]);
            if (source == null || !source.isFile() || !vchId.matches("[A-Za-z0-9_-]+")) {
                throw new Fault("E30001", "回单不存在：" + vchId);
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

    private static LocalDate day(String text) throws Fault {
        try {
            return LocalDate.parse(nullToEmpty(text).trim(), DAY);
        } catch (Exception e) {
            throw new Fault("E20002", "日期格式错误：" + text);
        }
    }

    private List<String[]> receipts() throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : lines("receipts.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length >= 8) {
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                result.add(parts);
            }
        }
        return result;
    }

    private List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        File file = new File(dir, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (!l.isEmpty() && !l.startsWith("#")) {
                    result.add(l.replaceAll("\\s*\\|\\s*", "|"));
                }
            }
        }
        return result;
    }

    private Properties properties() throws IOException {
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

    private static String encoding(byte[] request) {
        String start = new String(request, 0, Math.min(request.length, 200), StandardCharsets.ISO_8859_1);
        Matcher m = ENCODING.matcher(start.trim());
        if (m.find() && Charset.isSupported(m.group(1))) {
            return m.group(1);
        }
        return "UTF-8";
    }

    private static String toXml(Element root, String encoding) {
        Format format = Format.getCompactFormat().setEncoding(encoding).setLineSeparator(LineSeparator.NONE);
        return new XMLOutputter(format).outputString(new Document(root));
    }

    private static Element text(String name, String value) {
        return new Element(name).setText(nullToEmpty(value));
    }

    private static Element cdata(String name, String value) {
        return new Element(name).addContent(new CDATA(nullToEmpty(value)));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
