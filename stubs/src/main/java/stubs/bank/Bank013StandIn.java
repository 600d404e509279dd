/*
 * Stand-in for the GSB bank's direct-link front end (bank module 013_dc, port 18130); protocol and data
 * folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;

import stubs.StandIn;

/**
 * Stand-in for the GSB bank's direct-link front end (bank module 013_dc), HTTP on localhost port 18130,
 * UTF-8 XML {@code Message{Head{TrsCode, ERPJnlNo, ERPTrsTimestamp}, Body}} posted to
 * {@code /eweb/<TrsCode>.do?userPassword=..&SIGDATA=0}. Reply {@code Message{Head{TrsCode, ERPJnlNo, ReturnCode,
 * ReturnMsg}, Body}}; ReturnCode 000000 = success, E10001 wrong password, E20001 unknown account, E20002 currency
 * not held, E20003 no such receipt, E90001 bad message.
 * <ul>
 * <li>B2EBillQry (AcNo, Currency, BeginDate, EndDate yyyy-MM-dd): Body/List/Map{ReturnCode, ReturnMsg,
 * List/Map*{TrsJnlNo, TrsDate, Amount, DCFlag, PeerAcNo, PeerAcName}} for the account's bills in the range.</li>
 * <li>B2EBillQryDload (the same plus TrsJnlNo, INTFLAG): places the bill's PDF as HD_&lt;TrsJnlNo&gt;.pdf under
 * &lt;filePath&gt;/&lt;yyyyMMdd&gt; of the SFTP root (data folder sftp/) for INTFLAG=Y, else of the front-machine
 * proxy root (data folder proxy/), and answers Body/List/Map/List/Map{FilePath, FileName}.</li>
 * </ul>
 * Data folder banks/013: bank.properties (userPassword, filePath), accounts.txt (accNo|currency codes),
 * bills.txt (accNo|TrsDate yyyyMMdd|TrsJnlNo|Amount|DCFlag|PeerAcNo|PeerAcName|file), files/ (the PDFs).
 */
public class Bank013StandIn implements StandIn {

    public static final int PORT = 18130;

    private static final String[] BILL_FIELDS = {"TrsJnlNo", "TrsDate", "Amount", "DCFlag", "PeerAcNo", "PeerAcName"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private File dataDir;
    private File dir;
    private HttpServer server;

    @Override
    public void start(File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.dir = new File(dataDir, "banks" + File.separator + "013");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/eweb/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bank013-http");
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
            request = Bank011StandIn.readAll(in);
        }
        String path = exchange.getRequestURI().getPath();
        String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        String jnlNo = "";
        String code = "000000";
        String msg = "交易成功";
        Element body = new Element("Body");
        try {
            Element message;
            try {
                message = Bank011StandIn.parse(request);
            } catch (Exception e) {
                throw new BankError("E90001", "报文不是合法的XML");
            }
            Element head = message.getChild("Head");
            Element reqBody = message.getChild("Body");
            if (head == null || reqBody == null) {
                throw new BankError("E90001", "缺少Head或Body节点");
            }
            jnlNo = Bank011StandIn.nullToEmpty(head.getChildTextTrim("ERPJnlNo"));
            if (!trsCode.equals(head.getChildTextTrim("TrsCode"))) {
                throw new BankError("E90001", "交易码与请求地址不符");
            }
            Properties props = loadProperties();
            Map<String, String> query = Bank011StandIn.query(exchange.getRequestURI().getRawQuery());
            if (!props.getProperty("userPassword", "").equals(query.get("userPassword"))) {
                throw new BankError("E10001", "通讯密码错误");
            }
            String accNo = Bank011StandIn.nullToEmpty(reqBody.getChildTextTrim("AcNo"));
            List<String> currencies = account(accNo);
            if (currencies == null) {
                throw new BankError("E20001", "账号不存在：" + accNo);
            }
            String currency = Bank011StandIn.nullToEmpty(reqBody.getChildTextTrim("Currency"));
            if (!currencies.contains(currency)) {
                throw new BankError("E20002", "账户无此币种：" + currency);
            }
            LocalDate begin = date(reqBody.getChildTextTrim("BeginDate"));
            LocalDate end = date(reqBody.getChildTextTrim("EndDate"));
            if ("B2EBillQry".equals(trsCode)) {
                body.addContent(billList(accNo, begin, end));
            } else if ("B2EBillQryDload".equals(trsCode)) {
                String trsJnlNo = Bank011StandIn.nullToEmpty(reqBody.getChildTextTrim("TrsJnlNo"));
                boolean internet = "Y".equalsIgnoreCase(reqBody.getChildTextTrim("INTFLAG"));
                body.addContent(billFile(accNo, begin, end, trsJnlNo, internet, props));
            } else {
                throw new BankError("E90001", "不支持的交易：" + trsCode);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            body.removeContent();
        } catch (Exception e) {
            code = "E99999";
            msg = "系统错误：" + e;
            body.removeContent();
        }
        Element root = new Element("Message");
        Element head = new Element("Head");
        root.addContent(head);
        head.addContent(Bank011StandIn.text("TrsCode", trsCode));
        head.addContent(Bank011StandIn.text("ERPJnlNo", jnlNo));
        head.addContent(Bank011StandIn.text("ReturnCode", code));
        head.addContent(Bank011StandIn.text("ReturnMsg", msg));
        root.addContent(body);
        byte[] reply = Bank011StandIn.toXml(new Document(root), "UTF-8").getBytes(StandardCharsets.UTF_8);
        Bank011StandIn.send(exchange, 200, "text/xml; charset=UTF-8", reply);
    }

    /** Body/List/Map{ReturnCode, ReturnMsg, List/Map*} of the account's bills between the dates. */
    private Element billList(String accNo, LocalDate begin, LocalDate end) throws IOException {
        Element records = new Element("List");
        for (Map<String, String> bill : bills()) {
            LocalDate trsDate = LocalDate.parse(bill.get("TrsDate"), DateTimeFormatter.BASIC_ISO_DATE);
            if (bill.get("AcNo").equals(accNo) && !trsDate.isBefore(begin) && !trsDate.isAfter(end)) {
                Element map = new Element("Map");
                for (String field : BILL_FIELDS) {
                    map.addContent(Bank011StandIn.text(field, bill.get(field)));
                }
                records.addContent(map);
            }
        }
        return wrap(records);
    }

    /** Copies the bill's PDF to the file server and answers where it lies. */
    private Element billFile(String accNo, LocalDate begin, LocalDate end, String trsJnlNo, boolean internet,
                             Properties props) throws Exception {
        Map<String, String> found = null;
        for (Map<String, String> bill : bills()) {
            LocalDate trsDate = LocalDate.parse(bill.get("TrsDate"), DateTimeFormatter.BASIC_ISO_DATE);
            if (bill.get("AcNo").equals(accNo) && bill.get("TrsJnlNo").equals(trsJnlNo)
                    && !trsDate.isBefore(begin) && !trsDate.isAfter(end)) {
                found = bill;
            }
        }
        File source = found == null ? null : new File(new File(dir, "files"), found.get("file"));
        if (source == null || !source.isFile()) {
            throw new BankError("E20003", "回单不存在：" + trsJnlNo);
        }
        String filePath = props.getProperty("filePath", "/gsb").trim() + "/" + found.get("TrsDate");
        String fileName = "HD_" + trsJnlNo + ".pdf";
        File root = new File(dataDir, internet ? "sftp" : "proxy");
        File targetDir = new File(root, filePath.replace('/', File.separatorChar));
        targetDir.mkdirs();
        Files.copy(source.toPath(), new File(targetDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Element file = new Element("Map");
        file.addContent(Bank011StandIn.text("FilePath", filePath));
        file.addContent(Bank011StandIn.text("FileName", fileName));
        Element files = new Element("List");
        files.addContent(file);
        return wrap(files);
    }

    private static Element wrap(Element innerList) {
        Element map = new Element("Map");
        map.addContent(Bank011StandIn.text("ReturnCode", "000000"));
        map.addContent(Bank011StandIn.text("ReturnMsg", "交易成功"));
        map.addContent(innerList);
        Element list = new Element("List");
        list.addContent(map);
        return list;
    }

    private static LocalDate date(String value) throws BankError {
        try {
            return LocalDate.parse(Bank011StandIn.nullToEmpty(value), ISO);
        } catch (Exception e) {
            throw new BankError("E90001", "日期格式错误：" + value);
        }
    }

    private List<String> account(String accNo) throws IOException {
        for (String line : lines("accounts.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts[0].trim().equals(accNo)) {
                List<String> currencies = new ArrayList<>();
                if (parts.length > 1) {
                    for (String c : Arrays.asList(parts[1].split(","))) {
                        currencies.add(c.trim());
                    }
                }
                return currencies;
            }
        }
        return null;
    }

    private List<Map<String, String>> bills() throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (String line : lines("bills.txt")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length < 8) {
                continue;
            }
            Map<String, String> bill = new HashMap<>();
            String[] columns = {"AcNo", "TrsDate", "TrsJnlNo", "Amount", "DCFlag", "PeerAcNo", "PeerAcName", "file"};
            for (int i = 0; i < columns.length; i++) {
                bill.put(columns[i], parts[i].trim());
            }
            result.add(bill);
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
}
