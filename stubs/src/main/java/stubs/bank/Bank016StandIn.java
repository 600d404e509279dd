/*
 * Stand-in for the ITBJFCL finance company system's direct-link front end (bank module 016_dc, port 18160);
 * protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;
import org.jdom2.output.Format;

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
public class Bank016StandIn extends StandInSupport {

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

    public Bank016StandIn() {
        super("016");
    }

    @Override
    void serve() throws Exception {
        http(PORT).createContext("/FrontEnd/FrontEndServlet", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = body(exchange);
        Charset charset = contentTypeCharset(exchange.getRequestHeaders().getFirst("Content-Type"),
                Charset.forName(xmlEncoding(request, "UTF-8")));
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
        byte[] reply = toXml(root, Format.getRawFormat(), charset.name()).getBytes(charset);
        send(exchange, 200, "text/xml;charset=" + charset.name(), reply);
    }

    /** Fills QueryRen with the page of transactions the request asks for; errors are thrown as BankError. */
    void query(String request, Element queryRen) throws Exception {
        Element root = parse(request, BAD_MESSAGE, "报文不是合法的XML");
        Element queryReq = "Iss_Itreasury".equals(root.getName()) ? root.getChild("QueryReq") : null;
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
        LocalDate start = date(content.getChildText("ExcuteDateStart"), ISO, BAD_DATE, "日期格式错误：");
        LocalDate end = date(content.getChildText("ExcuteDateEnd"), ISO, BAD_DATE, "日期格式错误：");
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
        Properties props = properties();
        int pageSize = Math.max(1, Integer.parseInt(props.getProperty("pageSize", "10").trim()));
        String filePath = props.getProperty("filePath", "/itbjfcl").trim();

        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> trans : table("transactions.txt", TRANSACTION_COLUMNS)) {
            if (trans.get("AccountNo").equals(accNo)
                    && within(LocalDate.parse(trans.get("ExcuteDate"), BASIC), start, end)
                    && (typeCode.isEmpty() || typeCode.equals(trans.get("TransactionTypeCode")))) {
                found.add(trans);
            }
        }
        int from = Math.min((page - 1) * pageSize, found.size());
        int to = Math.min(from + pageSize, found.size());
        add(queryRen, "ProcessCode", OK, "ProcessDesc", "处理成功", "TotalCount", String.valueOf(found.size()),
                "CurCount", String.valueOf(to - from),
                "QueryNextPage", to < found.size() ? String.valueOf(page + 1) : "0");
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

    /** "inner" / "other" of a known account, null for an unknown one. */
    private String accountType(String accNo) throws IOException {
        String[] account = accNo.isEmpty() ? null : accountLine(accNo);
        return account == null ? null : account.length > 1 ? account[1] : "other";
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
