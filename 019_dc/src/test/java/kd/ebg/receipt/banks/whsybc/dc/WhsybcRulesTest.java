/*
 * Checks two WHSYBC_DC rules without a bank connection. The first is buildReceiptJson reading the
 * match fields back from a file name. The second is HisReceiptUrlGetImpl and ParserHelper failing
 * on a refusing retCode, on a reply without a download URL, and on a missing opRep.
 */
package kd.ebg.receipt.banks.whsybc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import kd.ebg.receipt.banks.whsybc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.receipt.HisReceiptUrlGetImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.utils.ParserHelper;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

import org.junit.jupiter.api.Test;

/**
 * WHSYBC rules: the match fields read back from the file name, and the bank's refusals.
 */
class WhsybcRulesTest {

    /**
     * A fixed request for account A on 2024-05-01, passed to every parse call.
     */
    private final BankReceiptRequest request = BankReceiptRequest.builder().accNo("A").transDate(LocalDate.of(2024, 5, 1))
            .requestStr("1").build();

    @Test
    void matchFieldsComeFromTheFileName() {
        // Underscores after the A_20240501_ prefix stay in the flow number, which gives F_1.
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
        // The message must carry both the code and the bank's errMsg.
        Exception refused = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request, reply("E1002", "")));
        assertTrue(refused.getMessage().contains("E1002") && refused.getMessage().contains("no such receipt"), refused.getMessage());

        // retCode 0 passes the code check, so the failure must come from the empty RepParam.
        Exception noUrl = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request, reply("0", "<RepParam/>")));
        assertTrue(noUrl.getMessage().contains("downloadURL"), noUrl.getMessage());

        // A null opRep fails before any field is read.
        Exception noRep = assertThrows(Exception.class, () -> ParserHelper.parserRep(null));
        assertTrue(noRep.getMessage().contains("opRep"), noRep.getMessage());
    }

    /** 56-character header (serial 23, op name 25, length 8) and the BankData. */
    private static String reply(String retCode, String repParam) {
        // %056d of 0 yields 56 zeros, which fill the header's place.
        return String.format("%056d", 0) + "<?xml version=\"1.0\" encoding=\"GBK\"?><BankData><opRep><retCode>" + retCode
                + "</retCode><errMsg>no such receipt</errMsg>" + repParam + "</opRep></BankData>";
    }
}
