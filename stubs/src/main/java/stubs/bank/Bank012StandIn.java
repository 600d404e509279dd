/*
 * Stand-in for the GDNXS (Guangdong rural credit) direct-link front end (bank module 012_service, port 18120);
 * protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;
import org.jdom2.output.Format;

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
public class Bank012StandIn extends StandInSupport {

    public static final int PORT = 18120;

    static final String QUERY = "B2EGroupActTrsQry";
    static final String DOWNLOAD = "B2EGroupActTrsdownloadFile";

    private static final String[] COLUMNS = {"AcNo", "TransDate", "HostJnlNo", "Amount", "DCFlag", "PeerAcNo",
            "PeerAcName", "file"};
    private static final String[] RECORD_FIELDS = {"HostJnlNo", "TransDate", "Amount", "DCFlag", "PeerAcNo",
            "PeerAcName"};

    public Bank012StandIn() {
        super("012");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/eweb/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        String path = exchange.getRequestURI().getPath();
        String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        Properties props = properties();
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
                Element message = parse(request, "E90001", "报文不是合法的XML");
                Element head = message.getChild("Head");
                Element body = message.getChild("Body");
                if (head == null || body == null) {
                    throw new BankError("E90001", "缺少Head或Body节点");
                }
                jnlNo = childText(head, "ERPJnlNo");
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
        add(head, "TrsCode", trsCode, "ERPJnlNo", jnlNo, "ReturnCode", code, "ReturnMsg", msg);
        for (Element element : content) {
            root.addContent(element);
        }
        String charset = props.getProperty("charset", "UTF-8").trim();
        byte[] reply = toXml(root, Format.getPrettyFormat(), charset).getBytes(Charset.forName(charset));
        send(exchange, 200, "text/xml; charset=" + charset, reply);
    }

    /** Body{TotalCount, RecordCount, List{Map*}} of one page of the account's transactions. */
    private Element transactions(Element body) throws Exception {
        String accNo = childText(body, "AcNo");
        if (accountLine(accNo) == null) {
            throw new BankError("E20001", "账号不存在：" + accNo);
        }
        LocalDate begin = date(body.getChildTextTrim("BeginDate"), ISO, "E90001", "日期格式错误：");
        LocalDate end = date(body.getChildTextTrim("EndDate"), ISO, "E90001", "日期格式错误：");
        int beginNo = number(body.getChildTextTrim("BeginNo"), "BeginNo");
        int recordNum = number(body.getChildTextTrim("RecordNum"), "RecordNum");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table("transactions.txt", COLUMNS)) {
            if (row.get("AcNo").equals(accNo) && within(LocalDate.parse(row.get("TransDate"), BASIC), begin, end)) {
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
                    value = LocalDate.parse(value, BASIC).format(ISO);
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
        if (accountLine(accNo) == null) {
            throw new BankError("E20001", "账号不存在：" + accNo);
        }
        String transDate = date(date, ISO, "E90001", "日期格式错误：").format(BASIC);
        Map<String, String> found = null;
        for (Map<String, String> row : table("transactions.txt", COLUMNS)) {
            if (row.get("AcNo").equals(accNo) && row.get("HostJnlNo").equals(jnlNo) && row.get("TransDate").equals(transDate)) {
                found = row;
            }
        }
        File source = found == null ? null : file(found.get("file"));
        if (source == null || !source.isFile()) {
            throw new BankError("E20003", "回单不存在：" + fileName);
        }
        for (String root : new String[] {"sftp", "proxy"}) {
            String folder = props.getProperty(root + "Dir", "");
            if (!isEmpty(folder)) {
                publish(source, root, folder, fileName);
            }
        }
        return fileName;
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
}
