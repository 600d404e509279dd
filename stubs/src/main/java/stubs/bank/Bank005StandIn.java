/*
 * Stand-in for the CBHB (Bohai Bank) direct-connect front machine, as module 005_dc speaks to it.
 * TCP on 127.0.0.1, every message in both directions an 8-digit count of the GBK bytes that follow,
 * then GBK XML CBHB/{head, body}; one exchange per connection.
 *  - 18050 (login exchangePort): EDSQ01 receipt list of an account and date range (body AccountNo,
 *    BeginDate, EndDate, optional PageNo/NumOfPage) and EDSQ02 receipt of one print task (body
 *    PRINTTASKID, VOUCH_TYPE -> HLOGN, PDFUrl).
 *  - 18051 (login receiptFilePort): the front machine's receipt file service: body/PDFUrl is fetched
 *    into the front machine's receipt folder (<data>/sftp/<frontFolder> and <data>/proxy/<frontFolder>,
 *    served by the SFTP and front-proxy stand-ins) under the URL's last path part.
 * Answers come from <data>/banks/005/ (bank.properties, accounts.txt, receipts.txt
 * accNo|transDate|PRINTTASKID|VOUCH_TYPE|AMOUNT|DCFLAG|HLOGN|OPPACNO|file, files/).
 * head/RespondCode: 000000 success, E00001 bad request / unknown trade, E10001 unknown account,
 * E10002 customer or user not registered, E10003 no such print task, E20001 receipt file missing,
 * 999999 the file could not be fetched.
 */
package stubs.bank;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jdom2.Element;

public class Bank005StandIn extends StandInSupport {

    public static final int QUERY_PORT = 18050;
    public static final int FILE_PORT = 18051;

    public Bank005StandIn() {
        super("005");
    }

    @Override
    void serve() throws Exception {
        tcp(QUERY_PORT, s -> serve(s, false));
        tcp(FILE_PORT, s -> serve(s, true));
    }

    private void serve(Socket socket, boolean fileService) throws Exception {
        byte[] body = readFrame(socket.getInputStream());
        Element reply;
        try {
            Element request = parse(new String(body, GBK));
            reply = fileService ? fileService(request) : query(request);
        } catch (Exception e) {
            reply = answer(null, "E00001", "报文格式错误: " + e.getMessage());
        }
        writeFrame(socket.getOutputStream(), toXml(reply, "GBK").getBytes(GBK));
    }

    // ------------------------------------------------------------------ trades

    Element query(Element request) throws IOException {
        Element head = request.getChild("head");
        Element body = request.getChild("body");
        if (head == null || body == null) {
            return answer(head, "E00001", "缺少报文头或报文体");
        }
        Properties bank = properties();
        if (!bank.getProperty("cifNo", "").equals(head.getChildTextTrim("CifNo"))
                || !bank.getProperty("userId", "").equals(head.getChildTextTrim("UserId"))) {
            return answer(head, "E10002", "客户号或用户号未签约");
        }
        String transCode = head.getChildTextTrim("TransCode");
        if ("EDSQ01".equals(transCode)) {
            return list(head, body);
        }
        if ("EDSQ02".equals(transCode)) {
            return receipt(head, body);
        }
        return answer(head, "E00001", "未知交易码: " + transCode);
    }

    /** EDSQ01: the account's rows with BeginDate <= date <= EndDate, optionally one page of them. */
    Element list(Element head, Element body) throws IOException {
        String accNo = body.getChildTextTrim("AccountNo");
        if (!lines("accounts.txt").contains(accNo)) {
            return answer(head, "E10001", "账号不存在: " + accNo);
        }
        String begin = body.getChildTextTrim("BeginDate");
        String end = body.getChildTextTrim("EndDate");
        if (isEmpty(begin) || isEmpty(end)) {
            return answer(head, "E00001", "起止日期不能为空");
        }
        List<String[]> rows = new ArrayList<>();
        for (String[] row : rows("receipts.txt", 9)) {
            if (row[0].equals(accNo) && row[1].compareTo(begin) >= 0 && row[1].compareTo(end) <= 0) {
                rows.add(row);
            }
        }
        int total = rows.size();
        String pageNo = body.getChildTextTrim("PageNo");
        String numOfPage = body.getChildTextTrim("NumOfPage");
        if (!isEmpty(pageNo) && !isEmpty(numOfPage)) {
            int size = Integer.parseInt(numOfPage);
            int from = Math.min(total, (Integer.parseInt(pageNo) - 1) * size);
            rows = rows.subList(from, Math.min(total, from + size));
        }
        Element reply = answer(head, "000000", "交易成功");
        Element replyHead = reply.getChild("head");
        replyHead.getChild("RecordTotal").setText(String.valueOf(total));
        replyHead.getChild("RecordCount").setText(String.valueOf(rows.size()));
        Element list = new Element("List");
        for (String[] row : rows) {
            Element r = new Element("Row");
            add(r, "PRINTTASKID", row[2], "VOUCH_TYPE", row[3], "AMOUNT", row[4], "DCFLAG", row[5],
                    "TRANSDATE", row[1], "OPPACNO", row[7]);
            list.addContent(r);
        }
        reply.getChild("body").addContent(list);
        return reply;
    }

    /** EDSQ02: the receipt of one print task: the bank journal number and where its file lies. */
    Element receipt(Element head, Element body) throws IOException {
        String printTaskId = body.getChildTextTrim("PRINTTASKID");
        String vouchType = body.getChildTextTrim("VOUCH_TYPE");
        for (String[] row : rows("receipts.txt", 9)) {
            if (row[2].equals(printTaskId) && (isEmpty(vouchType) || row[3].equals(vouchType))) {
                Element reply = answer(head, "000000", "交易成功");
                Element replyBody = reply.getChild("body");
                add(replyBody, "HLOGN", row[6]);
                String ext = row[8].toLowerCase().endsWith(".ofd") ? ".ofd" : ".pdf";
                add(replyBody, "PDFUrl", "-".equals(row[8]) ? "" : "/ebank/receipt/" + row[1] + "/" + row[2] + ext);
                return reply;
            }
        }
        return answer(head, "E10003", "打印任务不存在: " + printTaskId);
    }

    /**
     * The file service: puts the file behind PDFUrl (/ebank/receipt/<date>/<print task id>.<ext>)
     * into the front machine's receipt folder under the URL's last path part.
     */
    Element fileService(Element request) throws IOException {
        Element body = request.getChild("body");
        String url = body == null ? null : body.getChildTextTrim("PDFUrl");
        if (isEmpty(url)) {
            return answer(null, "E00001", "PDFUrl不能为空");
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        String printTaskId = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        for (String[] row : rows("receipts.txt", 9)) {
            if (row[2].equals(printTaskId) && url.contains("/" + row[1] + "/")) {
                File source = file(row[8]);
                if ("-".equals(row[8]) || !source.isFile()) {
                    return answer(null, "E20001", "文件不存在: " + url);
                }
                try {
                    String folder = properties().getProperty("frontFolder", "cbhb");
                    for (String served : new String[] {"sftp", "proxy"}) {
                        publish(source, served, folder, name);
                    }
                } catch (IOException e) {
                    return answer(null, "999999", "回单文件下载失败: " + e.getMessage());
                }
                return answer(null, "000000", "下载成功");
            }
        }
        return answer(null, "E20001", "文件不存在: " + url);
    }

    // ------------------------------------------------------------------ messages

    /** CBHB/{head, body}: the request head echoed with the respond fields filled, an empty body. */
    Element answer(Element requestHead, String code, String info) {
        Element root = new Element("CBHB");
        Element head = new Element("head");
        String[] echo = {"Locale", "RequestTime", "UserId", "CifNo", "TransCode", "ClientSeqno"};
        for (String name : echo) {
            add(head, name, requestHead == null ? "" : requestHead.getChildTextTrim(name));
        }
        add(head, "RespondTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
                "BankSeqno", "B" + System.nanoTime(), "RespondCode", code, "RespondInfo", info, "RecordTotal", "",
                "RecordCount", "");
        root.addContent(head);
        root.addContent(new Element("body"));
        return root;
    }
}
