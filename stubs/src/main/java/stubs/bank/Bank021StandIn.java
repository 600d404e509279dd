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
 * Answers come from <data>/banks/021/ (bank.properties, accounts.txt, transactions.txt accNo|transDate|
 * JnlNo|amount|dcFlag|payeeAcNo|payeeAcName|remark|bank file name|file, files/).
 * ReturnCode: 000000 success, E0001 bad request / unknown trade, E0002 wrong communication password,
 * E1001 unknown account, E2001 no such receipt, E2002 the file could not be put on the front machine.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

public class Bank021StandIn extends StandInSupport {

    public static final int PORT = 18210;

    public Bank021StandIn() {
        super("021");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        Element reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            reply = answer(null, null, "E0001", "报文处理失败: " + e.getMessage());
        }
        send(ex, 200, "text/xml;charset=UTF-8", toXml(reply, "UTF-8").getBytes(StandardCharsets.UTF_8));
    }

    Element dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String trade = path.substring(path.lastIndexOf('/') + 1);
        if (trade.endsWith(".do")) {
            trade = trade.substring(0, trade.length() - 3);
        }
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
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
        for (String[] row : rows("transactions.txt", 10)) {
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
            add(map, "JnlNo", row[2], "TransDate", row[1], "Amount", row[3], "DcFlag", row[4], "PayeeAcNo", row[5],
                    "PayeeAcName", row[6], "Remark", row[7]);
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
        for (String[] row : rows("transactions.txt", 10)) {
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
        for (String[] row : rows("transactions.txt", 10)) {
            if (row[8].equals(fileName)) {
                File source = file(row[9]);
                if (!source.isFile()) {
                    break;
                }
                try {
                    String folder = properties().getProperty("frontFolder", "zzb");
                    for (String served : new String[] {"sftp", "proxy"}) {
                        publish(source, served, folder, fileName);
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
        add(head, "TrsCode", trade, "ERPJnlNo", requestHead == null ? "" : requestHead.getChildTextTrim("ERPJnlNo"),
                "ReturnCode", code, "ReturnMsg", msg,
                "TimeStamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        root.addContent(head);
        root.addContent(new Element("Body"));
        return root;
    }
}
