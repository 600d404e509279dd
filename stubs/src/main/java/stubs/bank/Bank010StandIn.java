/*
 * Stand-in for the CZCCB (Bank of Cangzhou) direct-connect front end and its signing service, as
 * module 010_dc speaks to them.
 *  - 18101 (login signPort, HTTP, Content-Type INFOSEC_SIGN/1.0): signs the posted text; the reply
 *    <result><code>0</code><sign>Base64(HMAC-SHA256(signKey, UTF-8 bytes))</sign></result>.
 *  - 18100 (login exchangePort, TCP): a request is an 8-digit count of the GBK bytes that follow, then
 *    <head>..</head><body>..</body><sign>..</sign>; the reply is framed the same way,
 *    <head>{TransCode, SerialNo, RetCode, RetMsg}</head><body>..</body>, and the connection is closed.
 *    CBE010102: transactions of body/AccNo between StartDate and EndDate, page PageNo of PageSize rows
 *    (body TotalNum, PageNo, List/Row{TranDate, SeqNo, TransferFlowNo, LoanFlag D|C, Amount, OppAccNo,
 *    OppAccName}). CBE030108 / CBE030106: the receipt of one transfer (body AccNo, LoanFlag 1|2|D,
 *    TransferFlowNo, SeqNo) as body FileName and FileContent (Base64 PDF).
 * Answers come from <data>/banks/010/ (bank.properties, accounts.txt, transactions.txt
 * accNo|tranDate|seqNo|transferFlowNo|loanFlag|amount|oppAccNo|oppAccName|file, files/).
 * RetCode: 000000 success, E00001 bad request / unknown trade, E00002 signature check failed,
 * E10001 unknown account, E10002 customer or user not registered, E30001 no such receipt.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Bank010StandIn extends StandInSupport {

    public static final int BANK_PORT = 18100;
    public static final int SIGN_PORT = 18101;

    public Bank010StandIn() {
        super("010");
    }

    @Override
    void serve() throws Exception {
        http(SIGN_PORT).createContext("/", this::sign);
        tcp(BANK_PORT, this::serve);
    }

    // ------------------------------------------------------------------ signing service

    private void sign(HttpExchange ex) throws IOException {
        String reply;
        try {
            byte[] data = body(ex);
            if (data.length == 0) {
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>1</code><message>no data to sign</message></result>";
            } else {
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>0</code><sign>"
                        + hmac(data) + "</sign></result>";
            }
        } catch (Exception e) {
            reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>1</code><message>" + e.getMessage() + "</message></result>";
        }
        send(ex, 200, "INFOSEC_SIGN/1.0;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    String hmac(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(hmacSha256(properties().getProperty("signKey", ""), data));
    }

    // ------------------------------------------------------------------ bank front end

    private void serve(Socket socket) throws Exception {
        String reply = handle(new String(readFrame(socket.getInputStream()), GBK));
        writeFrame(socket.getOutputStream(), reply.getBytes(GBK));
    }

    String handle(String message) {
        Element head = null;
        try {
            int headStart = message.indexOf("<head>");
            int bodyEnd = message.indexOf("</body>");
            int signStart = message.indexOf("<sign>");
            int signEnd = message.indexOf("</sign>");
            if (headStart < 0 || bodyEnd < 0) {
                return answer(null, "E00001", "报文格式错误", null);
            }
            Element root = parse("<request>" + message.substring(headStart, bodyEnd + 7) + "</request>");
            head = root.getChild("head");
            Element body = root.getChild("body");
            if (head == null || body == null) {
                return answer(head, "E00001", "缺少报文头或报文体", null);
            }
            String signed = message.substring(headStart, bodyEnd + 7);
            String sign = signStart < 0 || signEnd < signStart ? "" : message.substring(signStart + 6, signEnd).trim();
            if (!MessageDigest.isEqual(hmac(signed.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                    sign.getBytes(StandardCharsets.UTF_8))) {
                return answer(head, "E00002", "验签失败", null);
            }
            Properties bank = properties();
            if (!bank.getProperty("customerId", "").equals(head.getChildTextTrim("CustomerId"))
                    || !bank.getProperty("userId", "").equals(head.getChildTextTrim("UserId"))) {
                return answer(head, "E10002", "企业客户号或用户编号未签约", null);
            }
            String accNo = body.getChildTextTrim("AccNo");
            if (!lines("accounts.txt").contains(accNo)) {
                return answer(head, "E10001", "账户不存在: " + accNo, null);
            }
            String transCode = head.getChildTextTrim("TransCode");
            if ("CBE010102".equals(transCode)) {
                return list(head, body, accNo);
            }
            if ("CBE030108".equals(transCode) || "CBE030106".equals(transCode)) {
                return receipt(head, body, accNo);
            }
            return answer(head, "E00001", "未知交易码: " + transCode, null);
        } catch (Exception e) {
            return answer(head, "E00001", "报文处理失败: " + e.getMessage(), null);
        }
    }

    String list(Element head, Element body, String accNo) throws IOException {
        String start = body.getChildTextTrim("StartDate");
        String end = body.getChildTextTrim("EndDate");
        if (isEmpty(start) || isEmpty(end)) {
            return answer(head, "E00001", "起止日期不能为空", null);
        }
        int pageNo = parseInt(body.getChildTextTrim("PageNo"), 1);
        int pageSize = parseInt(body.getChildTextTrim("PageSize"), 20);
        List<String[]> rows = new ArrayList<>();
        for (String[] row : rows("transactions.txt", 9)) {
            if (row[0].equals(accNo) && row[1].compareTo(start) >= 0 && row[1].compareTo(end) <= 0) {
                rows.add(row);
            }
        }
        int total = rows.size();
        int from = Math.min(total, Math.max(0, (pageNo - 1) * pageSize));
        Element replyBody = new Element("body");
        add(replyBody, "TotalNum", String.valueOf(total));
        add(replyBody, "PageNo", String.valueOf(pageNo));
        Element list = new Element("List");
        for (String[] row : rows.subList(from, Math.min(total, from + pageSize))) {
            Element r = new Element("Row");
            add(r, "TranDate", row[1], "SeqNo", row[2], "TransferFlowNo", row[3], "LoanFlag", row[4], "Amount", row[5],
                    "OppAccNo", row[6], "OppAccName", row[7]);
            list.addContent(r);
        }
        replyBody.addContent(list);
        return answer(head, "000000", "交易成功", replyBody);
    }

    /** LoanFlag 1 asks for a debit (D), 2 for a credit (C); D (neither known) matches either. */
    String receipt(Element head, Element body, String accNo) throws IOException {
        String loanFlag = body.getChildTextTrim("LoanFlag");
        String flowNo = body.getChildTextTrim("TransferFlowNo");
        String seqNo = body.getChildTextTrim("SeqNo");
        for (String[] row : rows("transactions.txt", 9)) {
            boolean flagOk = "D".equals(loanFlag) || ("1".equals(loanFlag) && "D".equals(row[4]))
                    || ("2".equals(loanFlag) && "C".equals(row[4]));
            if (row[0].equals(accNo) && row[3].equals(flowNo) && row[2].equals(seqNo) && flagOk) {
                File file = file(row[8]);
                if (!file.isFile()) {
                    break;
                }
                Element replyBody = new Element("body");
                add(replyBody, "FileName", row[8]);
                add(replyBody, "FileContent", base64(file));
                return answer(head, "000000", "交易成功", replyBody);
            }
        }
        return answer(head, "E30001", "回单不存在: " + flowNo, null);
    }

    String answer(Element requestHead, String code, String msg, Element body) {
        Element head = new Element("head");
        add(head, "TransCode", requestHead == null ? "" : requestHead.getChildTextTrim("TransCode"),
                "SerialNo", requestHead == null ? "" : requestHead.getChildTextTrim("SerialNo"), "RetCode", code,
                "RetMsg", msg);
        Format format = Format.getCompactFormat();
        format.setOmitDeclaration(true);
        XMLOutputter out = new XMLOutputter(format);
        return out.outputString(head) + out.outputString(body == null ? new Element("body") : body);
    }
}
