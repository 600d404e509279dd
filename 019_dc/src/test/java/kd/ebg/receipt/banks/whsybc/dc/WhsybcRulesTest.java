package kd.ebg.receipt.banks.whsybc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.banks.whsybc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.receipt.HisReceiptListQryImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.receipt.HisReceiptUrlGetImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

import org.junit.jupiter.api.Test;

/**
 * WHSYBC rules: list paging by moreResult/lastSeq, the match fields read back from the file name, and the
 * bank's refusals.
 */
class WhsybcRulesTest {

    private static final String[] FIELDS = {"tranDate", "transferFlowNo", "amount", "PrintNum", "dbusLogNum",
            "receiptType", "templetNo", "diskPartition", "cmchannelType"};

    private final BankReceiptRequest request = BankReceiptRequest.builder().accNo("A").transDate(LocalDate.of(2024, 5, 1))
            .requestStr("1").build();

    @Test
    void pagingFollowsMoreResultAndLastSeq() {
        HisReceiptListQryImpl list = new HisReceiptListQryImpl();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) list.parse(request,
                reply("0", "<RepParam><moreResult>y</moreResult><lastSeq>3</lastSeq><list>" + row("F1") + row("F2")
                        + "</list></RepParam>")).getData();
        assertEquals(2, rows.size());
        assertEquals("F2", rows.get(1).get("transferFlowNo"));
        assertEquals(FIELDS.length, rows.get(1).size());
        // the next page starts at lastSeq
        assertEquals("3", request.getRequestStr());

        rows = (List<Map<String, Object>>) list.parse(request,
                reply("0", "<RepParam><moreResult>N</moreResult><lastSeq>5</lastSeq><list>" + row("F3")
                        + "</list></RepParam>")).getData();
        assertEquals(1, rows.size());
        assertEquals("3", request.getRequestStr());
    }

    @Test
    void matchFieldsComeFromTheFileName() {
        JSONObject json = JSON.parseObject(BankReceiptDownloadImpl.buildReceiptJson("A", "20240501", "A_20240501_F_1.pdf"));
        assertEquals("F_1", json.getString("transferFlowNo"));
        assertEquals("A", json.getString("accNo"));
        assertEquals("20240501", json.getString("transDate"));
        // a name of another form is taken whole, without its extension
        assertEquals("B_20240501_F1", JSON.parseObject(BankReceiptDownloadImpl.buildReceiptJson("A", "20240501",
                "B_20240501_F1.pdf")).getString("transferFlowNo"));
    }

    @Test
    void bankRefusalsAndBrokenRepliesFail() {
        Exception refused = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request, reply("E1002", "")));
        assertTrue(refused.getMessage().contains("E1002") && refused.getMessage().contains("no such receipt"), refused.getMessage());

        Exception noUrl = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request, reply("0", "<RepParam/>")));
        assertTrue(noUrl.getMessage().contains("downloadURL"), noUrl.getMessage());

        Exception noRep = assertThrows(Exception.class, () -> ParserHelper.parserRep(null));
        assertTrue(noRep.getMessage().contains("opRep"), noRep.getMessage());
    }

    private static String row(String flowNo) {
        StringBuilder row = new StringBuilder("<row>");
        for (String field : FIELDS) {
            row.append('<').append(field).append('>').append("transferFlowNo".equals(field) ? flowNo : "x")
                    .append("</").append(field).append('>');
        }
        return row.append("</row>").toString();
    }

    /** 56-character header (serial 23, op name 25, length 8) and the BankData. */
    private static String reply(String retCode, String repParam) {
        return String.format("%056d", 0) + "<?xml version=\"1.0\" encoding=\"GBK\"?><BankData><opRep><retCode>" + retCode
                + "</retCode><errMsg>no such receipt</errMsg>" + repParam + "</opRep></BankData>";
    }
}
