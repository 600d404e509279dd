/*
 * Stand-in for the GSB bank's direct-link front end (bank module 013_dc, port 18130); protocol and data
 * folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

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
public class Bank013StandIn extends StandInSupport {

    public static final int PORT = 18130;

    private static final String[] BILL_FIELDS = {"TrsJnlNo", "TrsDate", "Amount", "DCFlag", "PeerAcNo", "PeerAcName"};

    public Bank013StandIn() {
        super("013");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/eweb/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        String path = exchange.getRequestURI().getPath();
        String trsCode = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        String jnlNo = "";
        String code = "000000";
        String msg = "交易成功";
        Element body = new Element("Body");
        try {
            Element message = parse(request, "E90001", "报文不是合法的XML");
            Element head = message.getChild("Head");
            Element reqBody = message.getChild("Body");
            if (head == null || reqBody == null) {
                throw new BankError("E90001", "缺少Head或Body节点");
            }
            jnlNo = childText(head, "ERPJnlNo");
            if (!trsCode.equals(head.getChildTextTrim("TrsCode"))) {
                throw new BankError("E90001", "交易码与请求地址不符");
            }
            Properties props = properties();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!props.getProperty("userPassword", "").equals(query.get("userPassword"))) {
                throw new BankError("E10001", "通讯密码错误");
            }
            String accNo = childText(reqBody, "AcNo");
            List<String> currencies = currencies(accNo);
            if (currencies == null) {
                throw new BankError("E20001", "账号不存在：" + accNo);
            }
            String currency = childText(reqBody, "Currency");
            if (!currencies.contains(currency)) {
                throw new BankError("E20002", "账户无此币种：" + currency);
            }
            LocalDate begin = date(reqBody.getChildTextTrim("BeginDate"), ISO, "E90001", "日期格式错误：");
            LocalDate end = date(reqBody.getChildTextTrim("EndDate"), ISO, "E90001", "日期格式错误：");
            if ("B2EBillQry".equals(trsCode)) {
                body.addContent(billList(accNo, begin, end));
            } else if ("B2EBillQryDload".equals(trsCode)) {
                String trsJnlNo = childText(reqBody, "TrsJnlNo");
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
        add(head, "TrsCode", trsCode, "ERPJnlNo", jnlNo, "ReturnCode", code, "ReturnMsg", msg);
        root.addContent(body);
        byte[] reply = oneLine(root, "UTF-8").getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "text/xml; charset=UTF-8", reply);
    }

    /** Body/List/Map{ReturnCode, ReturnMsg, List/Map*} of the account's bills between the dates. */
    private Element billList(String accNo, LocalDate begin, LocalDate end) throws IOException {
        Element records = new Element("List");
        for (Map<String, String> bill : bills()) {
            if (bill.get("AcNo").equals(accNo) && within(LocalDate.parse(bill.get("TrsDate"), BASIC), begin, end)) {
                Element map = new Element("Map");
                for (String field : BILL_FIELDS) {
                    map.addContent(text(field, bill.get(field)));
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
            if (bill.get("AcNo").equals(accNo) && bill.get("TrsJnlNo").equals(trsJnlNo)
                    && within(LocalDate.parse(bill.get("TrsDate"), BASIC), begin, end)) {
                found = bill;
            }
        }
        File source = found == null ? null : file(found.get("file"));
        if (source == null || !source.isFile()) {
            throw new BankError("E20003", "回单不存在：" + trsJnlNo);
        }
        String filePath = props.getProperty("filePath", "/gsb").trim() + "/" + found.get("TrsDate");
        String fileName = "HD_" + trsJnlNo + ".pdf";
        publish(source, internet ? "sftp" : "proxy", filePath, fileName);
        Element file = new Element("Map");
        file.addContent(text("FilePath", filePath));
        file.addContent(text("FileName", fileName));
        Element files = new Element("List");
        files.addContent(file);
        return wrap(files);
    }

    private static Element wrap(Element innerList) {
        Element map = new Element("Map");
        map.addContent(text("ReturnCode", "000000"));
        map.addContent(text("ReturnMsg", "交易成功"));
        map.addContent(innerList);
        Element list = new Element("List");
        list.addContent(map);
        return list;
    }

    private List<Map<String, String>> bills() throws IOException {
        return table("bills.txt", "AcNo", "TrsDate", "TrsJnlNo", "Amount", "DCFlag", "PeerAcNo", "PeerAcName", "file");
    }
}
