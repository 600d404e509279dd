/*
 * Stand-in for the GDNXS (Guangdong rural credit) direct-link front end (bank module 012_service, port 18120);
 * protocol and data folder in the class comment.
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
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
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

/**
 * Stand-in for the GDNXS direct-link front end (bank module 012_service), HTTP on localhost port 18120,
 * requests posted to {@code /eweb/<TrsCode>.do?userPassword=..&SIGDATA=0}. Every reply is
 * {@code Message{Head{TrsCode, ERPJnlNo, ReturnCode, ReturnMsg}, ...}}; ReturnCode 000000 = success,
 * E10001 wrong password, E20001 unknown account, E20003 no such receipt, E90001 bad message, E99999 other.
 * <ul>
 * <li>B2EGroupActTrsQry: XML {@code Message{Head{TrsCode, ERPJnlNo, ERPTrsTimestamp}, Body{AcNo, BeginDate,
 * EndDate (yyyy-MM-dd), BeginNo (1-based first record), RecordNum (page size)}}} -> {@code Body{TotalCount,
 * RecordCount, List{Map*{HostJnlNo, TransDate, Amount, DCFlag, PeerAcNo, PeerAcName}}}}: the account's
 * transactions in the range (by date, then journal number), records BeginNo .. BeginNo+RecordNum-1.</li>
 * <li>B2EGroupActTrsdownloadFile: URL parameter {@code fileName=<account>_<HostJnlNo>_<yyyy-MM-dd>.pdf} (the body
 * repeats the address): copies the transaction's PDF under that name into the file folders of
 * bank.properties (sftpDir below the SFTP root = data folder sftp/, proxyDir below the front-machine proxy
 * root = data folder proxy/) and answers {@code Message{Head, success=<file name>}}; on an error the reply
 * has no success element.</li>
 * </ul>
 * Data folder banks/012: bank.properties (userPassword, sftpDir, proxyDir, charset of the replies),
 * accounts.txt (accNo per line), transactions.txt (accNo|TransDate yyyyMMdd|HostJnlNo|Amount|DCFlag|PeerAcNo|
 * PeerAcName|file), files/ (the PDFs).
 */
public class Bank012StandIn implements StandIn {

    public static final int PORT = 18120;

    static final String QUERY = "B2EGroupActTrsQry";
    static final String DOWNLOAD = "B2EGroupActTrsdownloadFile";

    private static final String[] COLUMNS = {"AcNo", "TransDate", "HostJnlNo", "Amount", "DCFlag", "PeerAcNo",
            "PeerAcName", "file"};
    private static final String[] RECORD_FIELDS = {"HostJnlNo", "TransDate", "Amount", "DCFlag", "PeerAcNo",
            "PeerAcName"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private File dataDir;
    private File dir;
    private HttpServer server;

    @Override
    public void start(File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.dir = new File(dataDir, "banks" + File.separator + "012");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/eweb/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank012-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static class BankError extends Exception {
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            request = readAll(in);
        }
        String path = exchange.getRequestURI().getPath();
        String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        Properties props = loadProperties();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String jnlNo = "";
        String code = "000000";
        String msg = "交易成功";
        List<Element> content = new ArrayList<>();
        try {
            if (!props.getProperty("userPassword", "").equals(query.get("userPassword"))) {
                throw new BankError("E10001", "通讯密码错误");
            }
            if (QUERY.equals(trsCode)) {
                Element message;
                try {
                    message = new SAXBuilder().build(new ByteArrayInputStream(request)).getRootElement();
                } catch (Exception e) {
                    throw new BankError("E90001", "报文不是合法的XML");
                }
                Element head = message.getChild("Head");
                Element body = message.getChild("Body");
                if (head == null || body == null) {
                    throw new BankError("E90001", "缺少Head或Body节点");
                }
                jnlNo = nullToEmpty(head.getChildTextTrim("ERPJnlNo"));
                if (!trsCode.equals(head.getChildTextTrim("TrsCode"))) {
                    throw new BankError("E90001", "交易码与请求地址不符");
                }
                content.add(transactions(body));
            } else if (DOWNLOAD.equals(trsCode)) {
                if (query.containsKey("transCode") && !trsCode.equals(query.get("transCode"))) {
                    throw new BankError("E90001", "交易码与请求地址不符");
                }
                content.add(text("success", receiptFile(nullToEmpty(query.get("fileName")), props)));
            } else {
                throw new BankError("E90001", "不支持的交易：" + trsCode);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            content.clear();
        } catch (Exception e) {
            code = "E99999";
            msg = "系统错误：" + e;
            content.clear();
        }
        Element root = new Element("Message");
        Element head = new Element("Head");
        root.addContent(head);
        head.addContent(text("TrsCode", trsCode));
        head.addContent(text("ERPJnlNo", jnlNo));
        head.addContent(text("ReturnCode", code));
        head.addContent(text("ReturnMsg", msg));
        for (Element element : content) {
            root.addContent(element);
        }
        String charset = props.getProperty("charset", "UTF-8").trim();
        Format format = Format.getPrettyFormat();
        format.setEncoding(charset);
        byte[] reply = new XMLOutputter(format).outputString(new Document(root)).getBytes(Charset.forName(charset));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + charset);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Body{TotalCount, RecordCount, List{Map*}} of one page of the account's transactions. */
    private Element transactions(Element body) throws Exception {
        String accNo = nullToEmpty(body.getChildTextTrim("AcNo"));
        if (!accounts().contains(accNo)) {
            throw new BankError("E20001", "账号不存在：" + accNo);
        }
        LocalDate begin = date(body.getChildTextTrim("BeginDate"));
        LocalDate end = date(body.getChildTextTrim("EndDate"));
        int beginNo = number(body.getChildTextTrim("BeginNo"), "BeginNo");
        int recordNum = number(body.getChildTextTrim("RecordNum"), "RecordNum");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows()) {
            LocalDate transDate = LocalDate.parse(row.get("TransDate"), DateTimeFormatter.BASIC_ISO_DATE);
            if (row.get("AcNo").equals(accNo) && !transDate.isBefore(begin) && !transDate.isAfter(end)) {
                found.add(row);
            }
        }
        found.sort(Comparator.comparing((Map<String, String> r) -> r.get("TransDate")).thenComparing(r -> r.get("HostJnlNo")));
        Element list = new Element("List");
        int count = 0;
        for (int i = beginNo - 1; i >= 0 && i < found.size() && count < recordNum; i++, count++) {
            Map<String, String> row = found.get(i);
            Element map = new Element("Map");
            for (String field : RECORD_FIELDS) {
                String value = row.get(field);
                if ("TransDate".equals(field)) {
                    value = LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).format(ISO);
                }
                map.addContent(text(field, value));
            }
            list.addContent(map);
        }
        Element result = new Element("Body");
        result.addContent(text("TotalCount", String.valueOf(found.size())));
        result.addContent(text("RecordCount", String.valueOf(count)));
        result.addContent(list);
        return result;
    }

    /** Publishes the receipt of account_journal_yyyy-MM-dd.pdf to the file folders; returns its name. */
    private String receiptFile(String fileName, Properties props) throws Exception {
        if (!fileName.matches("[^_/\\\\]+_[^/\\\\]+_\\d{4}-\\d{2}-\\d{2}\\.pdf")) {
            throw new BankError("E90001", "回单文件名格式错误：" + fileName);
        }
        String stem = fileName.substring(0, fileName.length() - ".pdf".length());
        String accNo = stem.substring(0, stem.indexOf('_'));
        String date = stem.substring(stem.lastIndexOf('_') + 1);
        String jnlNo = stem.substring(stem.indexOf('_') + 1, stem.lastIndexOf('_'));
        if (!accounts().contains(accNo)) {
            throw new BankError("E20001", "账号不存在：" + accNo);
        }
        String transDate = date(date).format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> found = null;
        for (Map<String, String> row : rows()) {
            if (row.get("AcNo").equals(accNo) && row.get("HostJnlNo").equals(jnlNo) && row.get("TransDate").equals(transDate)) {
                found = row;
            }
        }
        File source = found == null ? null : new File(new File(dir, "files"), found.get("file"));
        if (source == null || !source.isFile()) {
            throw new BankError("E20003", "回单不存在：" + fileName);
        }
        publish(source, "sftp", props.getProperty("sftpDir", ""), fileName);
        publish(source, "proxy", props.getProperty("proxyDir", ""), fileName);
        return fileName;
    }

    private void publish(File source, String root, String folder, String fileName) throws IOException {
        if (folder == null || folder.trim().isEmpty()) {
            return;
        }
        File target = new File(new File(dataDir, root), folder.trim().replace('/', File.separatorChar));
        target.mkdirs();
        Files.copy(source.toPath(), new File(target, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static LocalDate date(String value) throws BankError {
        try {
            return LocalDate.parse(nullToEmpty(value), ISO);
        } catch (Exception e) {
            throw new BankError("E90001", "日期格式错误：" + value);
        }
    }

    private static int number(String value, String name) throws BankError {
        try {
            int n = Integer.parseInt(nullToEmpty(value));
            if (n < 1) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new BankError("E90001", name + "格式错误：" + value);
        }
    }

    private List<String> accounts() throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : lines("accounts.txt")) {
            result.add(line.split("\\|", -1)[0].trim());
        }
        return result;
    }

    private List<Map<String, String>> rows() throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (String line : lines("transactions.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length < COLUMNS.length) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                row.put(COLUMNS[i], parts[i].trim());
            }
            result.add(row);
        }
        return result;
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

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Element text(String name, String value) {
        return new Element(name).setText(value == null ? "" : value);
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
