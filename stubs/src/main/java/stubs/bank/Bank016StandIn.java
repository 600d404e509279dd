/*
 * Stand-in for the ITBJFCL finance company system's direct-link front end (bank module 016_dc, port 18160);
 * protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import stubs.StandIn;

/**
 * Stand-in for the ITBJFCL finance company system's direct-link front end (bank module 016_dc): HTTP POST
 * on localhost port 18160, URI {@code /FrontEnd/FrontEndServlet}, XML in the charset of the request
 * (Content-Type charset, else the XML declaration, else UTF-8); the reply is in the same charset.
 * <p>
 * Transaction detail query {@code Iss_Itreasury/QueryReq{OperationType (3 inner account, 8 other account),
 * SystemID, SendTime, QueryContent{AccountNo, TransactionTypeCode (empty = all), ExcuteDateStart, ExcuteDateEnd
 * (yyyy-MM-dd), QueryPageNumber (1-based), REVERSE1..5}}}. Reply {@code Iss_Itreasury/QueryRen{ProcessCode,
 * ProcessDesc, TotalCount, CurCount, QueryNextPage, RenContent*{AccountNo, TransNo, ExcuteDate, TransactionTypeCode,
 * Direction, Amount, OppAccountNo, OppAccountName, Abstract, s_toutfo}}}: the account's transactions between the
 * dates, pageSize per page; QueryNextPage is the number of the next page, "0" on the last page. s_toutfo is the
 * path of the transaction's receipt file on the file server: {@code <filePath>/<yyyyMMdd>/<file>}, the same path
 * below the SFTP stand-in's root (data folder sftp/) and the front-machine proxy's root (data folder proxy/).
 * <p>
 * ProcessCode 0000 = success; 1001 unknown account; 1002 account type does not fit the OperationType;
 * 1003 bad page number; 9001 not a QueryReq message; 9002 unknown OperationType; 9003 bad dates.
 * <p>
 * Data folder banks/016: bank.properties (pageSize, filePath), accounts.txt (accNo|inner or other|name),
 * transactions.txt (accNo|ExcuteDate yyyyMMdd|TransNo|TransactionTypeCode|Direction|Amount|OppAccountNo|
 * OppAccountName|Abstract|file name).
 */
public class Bank016StandIn implements StandIn {

    public static final int PORT = 18160;

    static final String OK = "0000";
    static final String UNKNOWN_ACCOUNT = "1001";
    static final String WRONG_ACCOUNT_TYPE = "1002";
    static final String BAD_PAGE = "1003";
    static final String BAD_MESSAGE = "9001";
    static final String BAD_OPERATION = "9002";
    static final String BAD_DATE = "9003";

    private static final String[] TRANSACTION_COLUMNS = {"AccountNo", "ExcuteDate", "TransNo", "TransactionTypeCode",
            "Direction", "Amount", "OppAccountNo", "OppAccountName", "Abstract", "file"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern XML_ENCODING = Pattern.compile("encoding=[\"']([A-Za-z0-9_\\-]+)[\"']");
    private static final Pattern CONTENT_CHARSET = Pattern.compile("charset=\"?([A-Za-z0-9_\\-]+)");

    private File dir;
    private HttpServer server;

    @Override
    public void start(File dataDir) throws Exception {
        this.dir = new File(dataDir, "banks" + File.separator + "016");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/FrontEnd/FrontEndServlet", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank016-http");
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
        Charset charset = charsetOf(exchange.getRequestHeaders().getFirst("Content-Type"), request);
        Element queryRen = new Element("QueryRen");
        try {
            query(new String(request, charset), queryRen);
        } catch (BankError e) {
            queryRen.removeContent();
            queryRen.addContent(text("ProcessCode", e.code));
            queryRen.addContent(text("ProcessDesc", e.getMessage()));
        } catch (Exception e) {
            queryRen.removeContent();
            queryRen.addContent(text("ProcessCode", BAD_MESSAGE));
            queryRen.addContent(text("ProcessDesc", "系统错误：" + e));
        }
        Element root = new Element("Iss_Itreasury");
        root.addContent(queryRen);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XMLOutputter(Format.getRawFormat().setEncoding(charset.name())).output(new Document(root), xml);
        byte[] reply = xml.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=" + charset.name());
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    /** Fills QueryRen with the page of transactions the request asks for; errors are thrown as BankError. */
    void query(String request, Element queryRen) throws Exception {
        Element queryReq;
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setExpandEntities(false);
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = builder.build(new StringReader(request.trim())).getRootElement();
            queryReq = "Iss_Itreasury".equals(root.getName()) ? root.getChild("QueryReq") : null;
        } catch (Exception e) {
            throw new BankError(BAD_MESSAGE, "报文不是合法的XML");
        }
        Element content = queryReq == null ? null : queryReq.getChild("QueryContent");
        if (content == null) {
            throw new BankError(BAD_MESSAGE, "缺少Iss_Itreasury/QueryReq/QueryContent节点");
        }
        String operationType = trim(queryReq.getChildText("OperationType"));
        if (!"3".equals(operationType) && !"8".equals(operationType)) {
            throw new BankError(BAD_OPERATION, "不支持的查询类型：" + operationType);
        }
        String accNo = trim(content.getChildText("AccountNo"));
        String accType = accountType(accNo);
        if (accType == null) {
            throw new BankError(UNKNOWN_ACCOUNT, "账号不存在：" + accNo);
        }
        boolean inner = "inner".equalsIgnoreCase(accType);
        if (inner != "3".equals(operationType)) {
            throw new BankError(WRONG_ACCOUNT_TYPE, "账户类型与查询类型不符：" + accNo + "，查询类型" + operationType);
        }
        LocalDate start = date(content.getChildText("ExcuteDateStart"));
        LocalDate end = date(content.getChildText("ExcuteDateEnd"));
        if (start.isAfter(end)) {
            throw new BankError(BAD_DATE, "开始日期晚于结束日期");
        }
        String typeCode = trim(content.getChildText("TransactionTypeCode"));
        int page;
        try {
            String pageText = trim(content.getChildText("QueryPageNumber"));
            page = pageText.isEmpty() ? 1 : Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            throw new BankError(BAD_PAGE, "页码错误：" + content.getChildText("QueryPageNumber"));
        }
        if (page < 1) {
            throw new BankError(BAD_PAGE, "页码错误：" + page);
        }
        Properties props = loadProperties();
        int pageSize = Math.max(1, Integer.parseInt(props.getProperty("pageSize", "10").trim()));
        String filePath = props.getProperty("filePath", "/itbjfcl").trim();

        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> trans : transactions()) {
            LocalDate day = LocalDate.parse(trans.get("ExcuteDate"), DateTimeFormatter.BASIC_ISO_DATE);
            if (trans.get("AccountNo").equals(accNo) && !day.isBefore(start) && !day.isAfter(end)
                    && (typeCode.isEmpty() || typeCode.equals(trans.get("TransactionTypeCode")))) {
                found.add(trans);
            }
        }
        int from = Math.min((page - 1) * pageSize, found.size());
        int to = Math.min(from + pageSize, found.size());
        queryRen.addContent(text("ProcessCode", OK));
        queryRen.addContent(text("ProcessDesc", "处理成功"));
        queryRen.addContent(text("TotalCount", String.valueOf(found.size())));
        queryRen.addContent(text("CurCount", String.valueOf(to - from)));
        queryRen.addContent(text("QueryNextPage", to < found.size() ? String.valueOf(page + 1) : "0"));
        for (Map<String, String> trans : found.subList(from, to)) {
            Element ren = new Element("RenContent");
            for (String column : TRANSACTION_COLUMNS) {
                if (!"file".equals(column)) {
                    ren.addContent(text(column, trans.get(column)));
                }
            }
            String file = trans.get("file");
            ren.addContent(text("s_toutfo", file.isEmpty() ? "" : filePath + "/" + trans.get("ExcuteDate") + "/" + file));
            queryRen.addContent(ren);
        }
    }

    private static LocalDate date(String value) throws BankError {
        try {
            return LocalDate.parse(trim(value), ISO);
        } catch (Exception e) {
            throw new BankError(BAD_DATE, "日期格式错误：" + value);
        }
    }

    /** "inner" / "other" of a known account, null for an unknown one. */
    private String accountType(String accNo) throws IOException {
        for (String line : lines("accounts.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts[0].trim().equals(accNo) && !accNo.isEmpty()) {
                return parts.length > 1 ? parts[1].trim() : "other";
            }
        }
        return null;
    }

    private List<Map<String, String>> transactions() throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (String line : lines("transactions.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length < TRANSACTION_COLUMNS.length) {
                continue;
            }
            Map<String, String> trans = new LinkedHashMap<>();
            for (int i = 0; i < TRANSACTION_COLUMNS.length; i++) {
                trans.put(TRANSACTION_COLUMNS[i], parts[i].trim());
            }
            result.add(trans);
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

    static Charset charsetOf(String contentType, byte[] body) {
        if (contentType != null) {
            Matcher m = CONTENT_CHARSET.matcher(contentType);
            if (m.find() && Charset.isSupported(m.group(1))) {
                return Charset.forName(m.group(1));
            }
        }
        String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
        Matcher m = XML_ENCODING.matcher(head);
        if (m.find() && Charset.isSupported(m.group(1))) {
            return Charset.forName(m.group(1));
        }
        return StandardCharsets.UTF_8;
    }

    private static Element text(String name, String value) {
        return new Element(name).setText(value == null ? "" : value);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
