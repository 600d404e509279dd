/*
 * Stand-in for the CIB bank's direct-link front end as bank module 008_receipt speaks to it: the FOX receipt
 * messages (port 18080) and the receipt file service (port 18081); protocol and data folder in the class
 * comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Element;

/**
 * Stand-in for the CIB direct-link front end (bank module 008_receipt).
 * <p>
 * Port 18080, HTTP POST (any path) of GBK XML {@code FOX{SIGNONMSGSRQV1/SONRQ{CID, USERID, USERPASS, ...},
 * SECURITIES_MSGSRQV1/<X>TRNRQ{TRNUID, RQBODY}}}; answer (GBK, application/x-fox)
 * {@code FOX{SIGNONMSGSRSV1/SONRS{STATUS{CODE, SEVERITY, MESSAGE}, DTSERVER}, SECURITIES_MSGSRSV1/<X>TRNRS{TRNUID,
 * STATUS{CODE, SEVERITY, MESSAGE}, RSBODY}}}. CODE 0 = success; EL0001 sign-on refused (CID/USERID/USERPASS),
 * EAC001 unknown account, EDT001 bad date (today on the history interface, another day on the intraday one,
 * start and end not the same day), EBN001 batch already submitted (MESSAGE "批次号已存在:" + batch number),
 * EBN002 unknown batch number, ETK001 batch still in preparation (MESSAGE starting "该任务正在处理中"), EFX001 bad
 * message or unknown transaction.
 * <ul>
 * <li>ELECTRONICRECEIPTTRNRQ (RQBODY ACCTID, STARTDATE = ENDDATE yyyy-MM-dd, a past day) and
 * DAYELECTRONICRECEIPTTRNRQ (ACCTID, RECEIPTDATE = today): a new batch, RSBODY/CLT_REF_NO; the receipts of the
 * batch are ready readySeconds after the submission.</li>
 * <li>ASYNRECEIPTINFOTRNRQ (CLT_REF_NO, PAGE from 1): RSBODY MORE="Y|N" with CONTENT*{FILE_NAME, FILE_ID}, one
 * CONTENT per zip of up to zipSize receipts of the account and day, pageSize CONTENTs per page. FILE_NAME is
 * &lt;acc&gt;_&lt;yyyyMMdd&gt;_&lt;nn&gt;.zip, FILE_ID &lt;acc&gt;-&lt;yyyyMMdd&gt;-&lt;nn&gt;.</li>
 * </ul>
 * Port 18081, {@code GET /download?fileId=..&fileName=..}: the zip (entries
 * &lt;acc&gt;_&lt;yyyyMMdd&gt;_&lt;serialNo&gt;_&lt;amount&gt;_&lt;C|D&gt;.pdf), built from the data; an unknown file id or a
 * file name not of that id: HTTP 404.
 * <p>
 * Data folder banks/008: bank.properties (cid, userId, userPass, zipSize, pageSize, readySeconds), accounts.txt
 * (one account per line), receipts.txt (accNo|date yyyyMMdd|serialNo|amount|C or D|oppAccNo|file), files/ (the
 * PDFs).
 */
public class Bank008StandIn extends StandInSupport {

    public static final int PORT = 18080;
    public static final int DOWNLOAD_PORT = 18081;

    static final String IS_EXIST_BATCH_NO = "批次号已存在:";
    static final String TASK_PROCESS = "该任务正在处理中";

    private final AtomicInteger sequence = new AtomicInteger();
    /** batch number -> batch; account|day -> batch number. */
    private final Map<String, Batch> batches = new ConcurrentHashMap<>();
    private final Map<String, String> batchByDay = new ConcurrentHashMap<>();

    static class Batch {
        final String accNo;
        final LocalDate day;
        final long readyAt;

        Batch(String accNo, LocalDate day, long readyAt) {
            this.accNo = accNo;
            this.day = day;
            this.readyAt = readyAt;
        }
    }

    public Bank008StandIn() {
        super("008");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/", this::handle);
        http(DOWNLOAD_PORT).createContext("/download", this::download);
    }

    // ---------------------------------------------------------------- FOX messages

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        String trnName = "";
        String trnUid = "";
        String code = "0";
        String msg = "交易成功";
        String signOnCode = "0";
        Element rsBody = new Element("RSBODY");
        try {
            Element fox = parse(request, "EFX001", "报文不是合法的XML");
            Element trn = null;
            Element sec = fox.getChild("SECURITIES_MSGSRQV1");
            if (sec != null && !sec.getChildren().isEmpty()) {
                trn = sec.getChildren().get(0);
                trnName = trn.getName();
                trnUid = childText(trn, "TRNUID");
            }
            Element sonrq = fox.getChild("SIGNONMSGSRQV1") == null ? null : fox.getChild("SIGNONMSGSRQV1").getChild("SONRQ");
            Properties props = properties();
            if (sonrq == null || !props.getProperty("cid", "").equals(sonrq.getChildTextTrim("CID"))
                    || !props.getProperty("userId", "").equals(sonrq.getChildTextTrim("USERID"))
                    || !props.getProperty("userPass", "").equals(sonrq.getChildTextTrim("USERPASS"))) {
                signOnCode = "EL0001";
                throw new BankError("EL0001", "签到失败：客户号、用户名或密码错误");
            }
            if (trn == null || trn.getChild("RQBODY") == null) {
                throw new BankError("EFX001", "缺少交易请求节点");
            }
            Element rq = trn.getChild("RQBODY");
            if ("ELECTRONICRECEIPTTRNRQ".equals(trnName)) {
                LocalDate start = date(rq.getChildTextTrim("STARTDATE"), ISO, "EDT001", "日期格式错误：");
                LocalDate end = date(rq.getChildTextTrim("ENDDATE"), ISO, "EDT001", "日期格式错误：");
                if (!start.equals(end) || !start.isBefore(LocalDate.now())) {
                    throw new BankError("EDT001", "历史回单只能查询今天以前的单日：" + start + "~" + end);
                }
                submit(rq.getChildTextTrim("ACCTID"), start, props, rsBody);
            } else if ("DAYELECTRONICRECEIPTTRNRQ".equals(trnName)) {
                LocalDate day = date(rq.getChildTextTrim("RECEIPTDATE"), ISO, "EDT001", "日期格式错误：");
                if (!day.equals(LocalDate.now())) {
                    throw new BankError("EDT001", "当日回单只能查询今天：" + day);
                }
                submit(rq.getChildTextTrim("ACCTID"), day, props, rsBody);
            } else if ("ASYNRECEIPTINFOTRNRQ".equals(trnName)) {
                fileList(rq, props, rsBody);
            } else {
                throw new BankError("EFX001", "不支持的交易：" + trnName);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            rsBody.removeContent();
            rsBody.getAttributes().clear();
        } catch (Exception e) {
            code = "EFX999";
            msg = "系统错误：" + e;
            rsBody.removeContent();
            rsBody.getAttributes().clear();
        }
        Element fox = new Element("FOX");
        Element sonrs = new Element("SONRS");
        fox.addContent(new Element("SIGNONMSGSRSV1").addContent(sonrs));
        sonrs.addContent(status(signOnCode, "0".equals(signOnCode) ? "签到成功" : msg));
        sonrs.addContent(text("DTSERVER", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        Element trnRs = new Element(trnName.endsWith("TRNRQ") ? trnName.substring(0, trnName.length() - 2) + "RS" : "TRNRS");
        fox.addContent(new Element("SECURITIES_MSGSRSV1").addContent(trnRs));
        trnRs.addContent(text("TRNUID", trnUid));
        trnRs.addContent(status(code, msg));
        if ("0".equals(code)) {
            trnRs.addContent(rsBody);
        }
        byte[] data = oneLine(fox, "GBK").getBytes(GBK);
        send(exchange, 200, "application/x-fox; charset=GBK", data);
    }

    private static Element status(String code, String msg) {
        Element status = new Element("STATUS");
        add(status, "CODE", code, "SEVERITY", "0".equals(code) ? "INFO" : "ERROR", "MESSAGE", msg);
        return status;
    }

    private void submit(String accNo, LocalDate day, Properties props, Element rsBody) throws Exception {
        String acc = account(accNo);
        String key = acc + "|" + day.format(BASIC);
        String existing = batchByDay.get(key);
        if (existing != null) {
            throw new BankError("EBN001", IS_EXIST_BATCH_NO + existing);
        }
        String batchNo = "CB" + day.format(BASIC) + acc.substring(Math.max(0, acc.length() - 4))
                + String.format("%04d", sequence.incrementAndGet());
        long readySeconds = Long.parseLong(props.getProperty("readySeconds", "0").trim());
        batches.put(batchNo, new Batch(acc, day, System.currentTimeMillis() + readySeconds * 1000L));
        batchByDay.put(key, batchNo);
        rsBody.addContent(text("CLT_REF_NO", batchNo));
    }

    private void fileList(Element rq, Properties props, Element rsBody) throws Exception {
        String batchNo = childText(rq, "CLT_REF_NO");
        Batch batch = batches.get(batchNo);
        if (batch == null) {
            throw new BankError("EBN002", "批次号不存在：" + batchNo);
        }
        if (System.currentTimeMillis() < batch.readyAt) {
            throw new BankError("ETK001", TASK_PROCESS + "，请稍后查询：" + batchNo);
        }
        int page;
        try {
            page = Integer.parseInt(childText(rq, "PAGE").trim());
        } catch (NumberFormatException e) {
            throw new BankError("EFX001", "页码错误：" + rq.getChildTextTrim("PAGE"));
        }
        int zipSize = Integer.parseInt(props.getProperty("zipSize", "2").trim());
        int pageSize = Integer.parseInt(props.getProperty("pageSize", "1").trim());
        int zips = (receipts(batch.accNo, batch.day).size() + zipSize - 1) / zipSize;
        int pages = Math.max(1, (zips + pageSize - 1) / pageSize);
        if (page < 1 || page > pages) {
            throw new BankError("EFX001", "页码超出范围：" + page);
        }
        for (int n = (page - 1) * pageSize + 1; n <= Math.min(zips, page * pageSize); n++) {
            Element content = new Element("CONTENT");
            content.addContent(text("FILE_NAME", zipName(batch.accNo, batch.day, n)));
            content.addContent(text("FILE_ID", batch.accNo + "-" + batch.day.format(BASIC) + "-" + n));
            rsBody.addContent(content);
        }
        rsBody.setAttribute("MORE", page < pages ? "Y" : "N");
    }

    private static String zipName(String accNo, LocalDate day, int n) {
        return accNo + "_" + day.format(BASIC) + "_" + String.format("%02d", n) + ".zip";
    }

    // ---------------------------------------------------------------- file service

    private void download(HttpExchange exchange) throws IOException {
        body(exchange);
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String fileId = nullToEmpty(query.get("fileId"));
            String[] parts = fileId.split("-");
            if (parts.length != 3) {
                throw new BankError("404", "文件不存在：" + fileId);
            }
            String accNo = parts[0];
            LocalDate day = LocalDate.parse(parts[1], BASIC);
            int n = Integer.parseInt(parts[2]);
            int zipSize = Integer.parseInt(properties().getProperty("zipSize", "2").trim());
            List<Map<String, String>> receipts = receipts(accNo, day);
            if (n < 1 || (n - 1) * zipSize >= receipts.size() || !zipName(accNo, day, n).equals(query.get("fileName"))) {
                throw new BankError("404", "文件不存在：" + fileId + " " + query.get("fileName"));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map<String, String> r : receipts.subList((n - 1) * zipSize, Math.min(receipts.size(), n * zipSize))) {
                    File pdf = file(r.get("file"));
                    if (!pdf.isFile()) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(accNo + "_" + r.get("date") + "_" + r.get("serialNo") + "_"
                            + r.get("amount") + "_" + r.get("dc") + ".pdf"));
                    zip.write(Files.readAllBytes(pdf.toPath()));
                    zip.closeEntry();
                }
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } catch (Exception e) {
            send(exchange, 404, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
    }

    // ---------------------------------------------------------------- data

    private String account(String accNo) throws Exception {
        String acc = nullToEmpty(accNo).trim();
        if (acc.isEmpty() || !lines("accounts.txt").contains(acc)) {
            throw new BankError("EAC001", "账号不存在：" + acc);
        }
        return acc;
    }

    private List<Map<String, String>> receipts(String accNo, LocalDate day) throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : table("receipts.txt", "accNo", "date", "serialNo", "amount", "dc", "oppAccNo", "file")) {
            if (r.get("accNo").equals(accNo) && r.get("date").equals(day.format(BASIC))) {
                result.add(r);
            }
        }
        return result;
    }
}
