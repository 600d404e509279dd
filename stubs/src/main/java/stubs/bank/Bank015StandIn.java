/*
 * Stand-in for the GZRCB (Guangzhou rural commercial bank) direct-link front end (bank module 015_dc, TCP port
 * 18150); protocol and data folder in the class comment.
 */
package stubs.bank;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom2.Element;
import org.jdom2.output.Format;

/**
 * Stand-in for the GZRCB direct-link front end (bank module 015_dc), plain TCP on localhost port 18150, one
 * request per connection, texts in the charset of bank.properties (GBK by default, like the login).
 * <ul>
 * <li>Request: 6 digits total length in characters (prefix included), 5-character trade code, the 20
 * characters {@code 000000000000000AAAA#}, then {@code <msg><comm_head>{ver_no, ..., chnl_dt, chnl_tm, chnl_seq,
 * ...}</comm_head><main_data>...</main_data></msg>}. The client half-closes after the request.</li>
 * <li>YQ401 receipt information: main_data{USERID, ACNO, CUR_CODE, TR_DATE yyyyMMdd, SERIAL_NO, SPECIES}. The
 * receipt of the account, date and serial number is looked up in receipts.txt; its file must lie in the bank's
 * SFTP folder (sftpDir below the data folder sftp/); it is also handed to the front machine (copied to proxyDir
 * below the data folder proxy/) and its name answered in main_data/FILE_NAME.</li>
 * <li>Reply (no prefix): {@code <msg><comm_head>{the request's fields, host_dt, host_tm, host_seq, rsp_no,
 * rsp_msg}</comm_head><main_data>...</main_data></msg>}; rsp_no SUCCESS, or E0001 bad message / unknown trade,
 * E1001 unknown user, E2001 unknown account, E2002 currency not held, E3001 no receipt for the serial number,
 * E3002 receipt file not produced, E9999 other.</li>
 * </ul>
 * Data folder banks/015: bank.properties (userNo, charset, sftpDir, proxyDir), accounts.txt (accNo|currency
 * codes), receipts.txt (accNo|TR_DATE yyyyMMdd|SERIAL_NO|FILE_NAME). The receipt files lie in sftp/&lt;sftpDir&gt;.
 */
public class Bank015StandIn extends StandInSupport {

    public static final int PORT = 18150;

    static final int PREFIX_LENGTH = 31;
    static final String PREFIX_TAIL = "000000000000000AAAA#";

    private final AtomicLong hostSeq = new AtomicLong(System.currentTimeMillis() % 1000000L);

    public Bank015StandIn() {
        super("015");
    }

    @Override
    void serve() throws Exception {
        tcp(PORT, this::serve);
    }

    private void serve(Socket s) throws Exception {
        s.setSoTimeout(30000);
        Properties props = properties();
        Charset charset = Charset.forName(props.getProperty("charset", "GBK").trim());
        String request = readRequest(s.getInputStream(), charset);
        String reply = answer(request, props, charset);
        OutputStream out = s.getOutputStream();
        out.write(reply.getBytes(charset));
        out.flush();
    }

    /**
     * Reads the 6-digit length, then until that many characters have come or the client has half-closed.
     */
    static String readRequest(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int expected = -1;
        while (true) {
            int n;
            try {
                n = in.read(chunk);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            buffer.write(chunk, 0, n);
            String text = new String(buffer.toByteArray(), charset);
            if (expected < 0 && text.length() >= 6 && text.substring(0, 6).matches("\\d{6}")) {
                expected = Integer.parseInt(text.substring(0, 6));
            }
            if (expected >= 0 && text.length() >= expected) {
                break;
            }
        }
        return new String(buffer.toByteArray(), charset);
    }

    String answer(String request, Properties props, Charset charset) {
        Element reqHead = null;
        Element mainData = new Element("main_data");
        String code = "SUCCESS";
        String msg = "交易成功";
        try {
            if (request.length() < PREFIX_LENGTH || !request.substring(0, 6).matches("\\d{6}")) {
                throw new BankError("E0001", "报文头格式错误");
            }
            int length = Integer.parseInt(request.substring(0, 6));
            if (length != request.length()) {
                throw new BankError("E0001", "报文长度不符：" + length + "/" + request.length());
            }
            String tranCode = request.substring(6, 11);
            if (!PREFIX_TAIL.equals(request.substring(11, PREFIX_LENGTH))) {
                throw new BankError("E0001", "报文头格式错误");
            }
            Element msgElement = parse(request.substring(PREFIX_LENGTH), "E0001", "报文不是合法的XML");
            reqHead = msgElement.getChild("comm_head");
            Element reqData = msgElement.getChild("main_data");
            if (!"msg".equals(msgElement.getName()) || reqHead == null || reqData == null) {
                throw new BankError("E0001", "缺少comm_head或main_data节点");
            }
            if (!"YQ401".equals(tranCode)) {
                throw new BankError("E0001", "不支持的交易：" + tranCode);
            }
            mainData.addContent(text("FILE_NAME", receiptFile(reqData, props)));
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
            mainData.removeContent();
        } catch (Exception e) {
            code = "E9999";
            msg = "系统错误：" + e;
            mainData.removeContent();
        }
        LocalDateTime now = LocalDateTime.now();
        Element head = new Element("comm_head");
        for (String field : new String[]{"ver_no", "reserve", "reserve1", "reserve2", "ext_txn_no", "chnl_dt",
                "chnl_tm", "chnl_seq"}) {
            head.addContent(text(field, reqHead == null ? "" : reqHead.getChildText(field)));
        }
        add(head, "host_dt", now.format(DateTimeFormatter.BASIC_ISO_DATE),
                "host_tm", now.format(DateTimeFormatter.ofPattern("HHmmss")),
                "host_seq", String.format("%012d", hostSeq.incrementAndGet()), "rsp_no", code, "rsp_msg", msg);
        Element root = new Element("msg");
        root.addContent(head);
        root.addContent(mainData);
        return toXml(root, Format.getRawFormat(), charset.name());
    }

    /** Name of the receipt file of the account, date and serial number, handed to the front machine too. */
    private String receiptFile(Element data, Properties props) throws Exception {
        String userNo = props.getProperty("userNo", "").trim();
        if (!userNo.equals(childText(data, "USERID"))) {
            throw new BankError("E1001", "用户号不存在：" + data.getChildTextTrim("USERID"));
        }
        String accNo = childText(data, "ACNO");
        List<String> currencies = currencies(accNo);
        if (currencies == null) {
            throw new BankError("E2001", "账号不存在：" + accNo);
        }
        String curCode = childText(data, "CUR_CODE");
        if (!currencies.contains(curCode)) {
            throw new BankError("E2002", "账户无此币种：" + curCode);
        }
        String trDate = childText(data, "TR_DATE");
        try {
            LocalDate.parse(trDate, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            throw new BankError("E0001", "交易日期格式错误：" + trDate);
        }
        String serialNo = childText(data, "SERIAL_NO");
        String fileName = null;
        for (String[] parts : rows("receipts.txt", 4)) {
            if (parts[0].equals(accNo) && parts[1].equals(trDate) && parts[2].equals(serialNo)) {
                fileName = parts[3];
            }
        }
        if (fileName == null || serialNo.isEmpty()) {
            throw new BankError("E3001", "无此流水号的回单：" + serialNo);
        }
        File source = new File(folder("sftp", props.getProperty("sftpDir", "/gzrcb")), fileName);
        if (!source.isFile()) {
            throw new BankError("E3002", "回单文件未生成：" + fileName);
        }
        String proxyDir = props.getProperty("proxyDir", "");
        if (!isEmpty(proxyDir)) {
            publish(source, "proxy", proxyDir, fileName);
        }
        return fileName;
    }
}
