/*
 * Stand-in for the CITIC bank's direct-link front machine as bank module 009_dc (CITIC_DC) speaks to it
 * for receipts (port 18090); protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Element;

/**
 * Stand-in for the CITIC bank's direct-link front machine (bank module 009_dc), HTTP POST on localhost
 * port 18090 (any path). Request and reply are a {@code stream} XML document in the charset named by the
 * request's Content-Type (GBK when none); the reply uses the same charset.
 * <ul>
 * <li>{@code DLEDCQRY} receipt list: {@code userName, bankId, isCurrDay (1 today | 2 past), accNo,
 * startDate, endDate (yyyyMMdd), fileType (1 PDF | 2 OFD), startRecord (from 1), pageNumber}. Reply
 * {@code status, statusText, totalRecords, returnRecords, list name="downloadList"/row*{brSeqNo, billType,
 * accNo, tranDate, tranAmt, cdFlag, oppAccNo, oppAccName}}: the account's receipts in the date range that
 * have a file of the asked type, rows startRecord .. startRecord+pageNumber-1.</li>
 * <li>{@code DLEDCDTD} receipt download: {@code userName, bankId, isCurrDay, accNo, fileType,
 * list name="userDataList"/row{brSeqNo, billType}}. Reply {@code status, statusText,
 * list name="userDataList"/row*{pdfName}, fileName (<brSeqNo>.zip), fileConTent (Base64 of the zip of the
 * receipt's files of the asked type), size (zip bytes)}.</li>
 * </ul>
 * status AAAAAAA = success; errors: DLE0001 bad message, DLE0002 user or client not allowed, DLE0003 unknown
 * action, DLE0101 unknown account, DLE0102 no such receipt (account, number, type and the isCurrDay day
 * must fit), DLE0103 no file of the asked type.
 * <p>
 * Data folder banks/009: bank.properties (userName, bankId), accounts.txt (accNo|name), receipts.txt
 * (accNo|tranDate yyyyMMdd|brSeqNo|billType|tranAmt|cdFlag|oppAccNo|oppAccName|files comma-separated under
 * files/). Read on every request.
 */
public class Bank009StandIn extends StandInSupport {

    public static final int PORT = 18090;

    static final String SUCCESS = "AAAAAAA";
    static final String[] ROW_FIELDS = {"brSeqNo", "billType", "accNo", "tranDate", "tranAmt", "cdFlag", "oppAccNo", "oppAccName"};
    private static final String[] COLUMNS = {"accNo", "tranDate", "brSeqNo", "billType", "tranAmt", "cdFlag", "oppAccNo",
            "oppAccName", "files"};

    public Bank009StandIn() {
        super("009");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Charset charset = contentTypeCharset(exchange.getRequestHeaders().getFirst("Content-Type"), GBK);
        byte[] body = body(exchange);
        Element reply = new Element("stream");
        String action = "";
        try {
            Element req = parse(new String(body, charset), "DLE0001", "报文格式错误");
            if (!"stream".equals(req.getName())) {
                throw new BankError("DLE0001", "报文根节点应为stream");
            }
            action = childText(req, "action");
            Properties props = properties();
            if (!props.getProperty("userName", "").equals(childText(req, "userName"))
                    || !props.getProperty("bankId", "").equals(childText(req, "bankId"))) {
                throw new BankError("DLE0002", "用户" + childText(req, "userName") + "无权访问客户" + childText(req, "bankId"));
            }
            String accNo = childText(req, "accNo");
            if (accountLine(accNo) == null) {
                throw new BankError("DLE0101", "账号不存在或未开通电子回单：" + accNo);
            }
            String suffix = "2".equals(childText(req, "fileType")) ? ".ofd" : ".pdf";
            if ("DLEDCQRY".equals(action)) {
                list(req, accNo, suffix, reply);
            } else if ("DLEDCDTD".equals(action)) {
                download(req, accNo, suffix, reply);
            } else {
                throw new BankError("DLE0003", "不支持的交易：" + action);
            }
            reply.addContent(0, text("statusText", "交易成功"));
            reply.addContent(0, text("status", SUCCESS));
        } catch (BankError e) {
            reply.removeContent();
            reply.addContent(text("status", e.code));
            reply.addContent(text("statusText", e.getMessage()));
        } catch (Exception e) {
            reply.removeContent();
            reply.addContent(text("status", "DLE9999"));
            reply.addContent(text("statusText", "系统错误：" + e));
        }
        byte[] data = toXml(reply, charset.name()).getBytes(charset);
        send(exchange, 200, "application/xml;charset=" + charset.name(), data);
    }

    /** One page of the account's receipts between startDate and endDate. */
    private void list(Element req, String accNo, String suffix, Element reply) throws Exception {
        LocalDate start = date(childText(req, "startDate"), BASIC, "DLE0001", "日期格式错误：");
        LocalDate end = date(childText(req, "endDate"), BASIC, "DLE0001", "日期格式错误：");
        checkDay(req, start, end);
        int startRecord = number(childText(req, "startRecord"), 1);
        int pageNumber = number(childText(req, "pageNumber"), 10);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> receipt : table("receipts.txt", COLUMNS)) {
            if (receipt.get("accNo").equals(accNo)
                    && within(LocalDate.parse(receipt.get("tranDate"), BASIC), start, end)
                    && !files(receipt, suffix).isEmpty()) {
                found.add(receipt);
            }
        }
        Element list = new Element("list");
        list.setAttribute("name", "downloadList");
        int returned = 0;
        for (int i = startRecord - 1; i >= 0 && i < found.size() && returned < pageNumber; i++) {
            Element row = new Element("row");
            for (String field : ROW_FIELDS) {
                row.addContent(text(field, found.get(i).get(field)));
            }
            list.addContent(row);
            returned++;
        }
        reply.addContent(text("totalRecords", String.valueOf(found.size())));
        reply.addContent(text("returnRecords", String.valueOf(returned)));
        reply.addContent(list);
    }

    /** The zip of one receipt's files. */
    private void download(Element req, String accNo, String suffix, Element reply) throws Exception {
        Element list = req.getChild("list");
        Element row = list == null ? null : list.getChild("row");
        String brSeqNo = row == null ? "" : childText(row, "brSeqNo");
        String billType = row == null ? "" : childText(row, "billType");
        Map<String, String> found = null;
        for (Map<String, String> receipt : table("receipts.txt", COLUMNS)) {
            if (receipt.get("accNo").equals(accNo) && receipt.get("brSeqNo").equals(brSeqNo)
                    && (billType.isEmpty() || receipt.get("billType").equals(billType))) {
                found = receipt;
            }
        }
        if (found != null) {
            LocalDate tranDate = LocalDate.parse(found.get("tranDate"), BASIC);
            try {
                checkDay(req, tranDate, tranDate);
            } catch (BankError e) {
                found = null;
            }
        }
        if (found == null) {
            throw new BankError("DLE0102", "回单不存在：" + brSeqNo);
        }
        List<File> files = files(found, suffix);
        if (files.isEmpty()) {
            throw new BankError("DLE0103", "回单" + brSeqNo + "没有" + suffix.substring(1).toUpperCase(Locale.ROOT) + "文件");
        }
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        Element names = new Element("list");
        names.setAttribute("name", "userDataList");
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (File file : files) {
                String entry = brSeqNo + "_" + file.getName();
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
                Element nameRow = new Element("row");
                nameRow.addContent(text("pdfName", entry));
                names.addContent(nameRow);
            }
        }
        byte[] zip = zipBytes.toByteArray();
        reply.addContent(names);
        add(reply, "fileName", brSeqNo + ".zip", "fileConTent", Base64.getEncoder().encodeToString(zip),
                "size", String.valueOf(zip.length));
    }

    /** isCurrDay 1 asks for today only, 2 for days before today. */
    private static void checkDay(Element req, LocalDate start, LocalDate end) throws BankError {
        String isCurrDay = childText(req, "isCurrDay");
        LocalDate today = LocalDate.now();
        if ("1".equals(isCurrDay) && (!start.equals(today) || !end.equals(today))) {
            throw new BankError("DLE0001", "当日回单查询的日期须为当天");
        }
        if ("2".equals(isCurrDay) && !end.isBefore(today)) {
            throw new BankError("DLE0001", "历史回单查询的日期须早于当天");
        }
        if (!"1".equals(isCurrDay) && !"2".equals(isCurrDay)) {
            throw new BankError("DLE0001", "isCurrDay取值错误：" + isCurrDay);
        }
    }

    private List<File> files(Map<String, String> receipt, String suffix) {
        List<File> result = new ArrayList<>();
        for (String name : receipt.get("files").split(",")) {
            File file = file(name.trim());
            if (!name.trim().isEmpty() && file.isFile() && name.trim().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                result.add(file);
            }
        }
        return result;
    }

    private static int number(String value, int defaultValue) throws BankError {
        if (value.isEmpty()) {
            return defaultValue;
        }
        try {
            int n = Integer.parseInt(value);
            if (n < 1) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new BankError("DLE0001", "数值格式错误：" + value);
        }
    }
}
