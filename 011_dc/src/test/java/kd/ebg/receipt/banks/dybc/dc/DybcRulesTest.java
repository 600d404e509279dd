/*
 * Unit checks, with no bank involved, of file numbering, the match JSON built from a stored row,
 * and parse failures for a refused reply, a reply without an address and a reply shorter than the
 * header.
 */
package kd.ebg.receipt.banks.dybc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.receipt.banks.dybc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.dybc.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.dybc.dc.service.receipt.HisReceiptListQryImpl;
import kd.ebg.receipt.banks.dybc.dc.service.receipt.HisReceiptUrlGetImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

import org.junit.jupiter.api.Test;

/**
 * DYBC rules: receipt file names and match JSON, and the bank's refusals.
 */
class DybcRulesTest {

    /**
     * Used only by parse, which never sends anything, so its values are not checked by the bank.
     */
    private final BankReceiptRequest request = BankReceiptRequest.builder().accNo("A").transDate(LocalDate.of(2024, 5, 1))
            .requestStr("1").build();

    @Test
    void fileNamesNumberRepeatedFlowNumbersAndMatchJsonKeepsTheRecord() {
        // One map is shared across the four calls, as it is within one fetch run.
        Map<String, Integer> seen = new HashMap<>();
        assertEquals("A_20240501_F1.pdf", BankReceiptFetchListImpl.packFileName("A", "20240501", "F1", seen));
        // The second "F1" sees a count of 0, stores 1 and gets the suffix _0001.
        assertEquals("A_20240501_F1_0001.pdf", BankReceiptFetchListImpl.packFileName("A", "20240501", "F1", seen));
        // A different flow number has its own count, so it gets no suffix.
        assertEquals("A_20240501_F2.pdf", BankReceiptFetchListImpl.packFileName("A", "20240501", "F2", seen));
        // "F1" continues from 1 to 2, even with "F2" in between.
        assertEquals("A_20240501_F1_0002.pdf", BankReceiptFetchListImpl.packFileName("A", "20240501", "F1", seen));

        // The row JSON carries accNo "other"; the assertions show that the accNo argument and the
        // formatted date take precedence in the result.
        JSONObject json = JSON.parseObject(BankReceiptDownloadImpl.buildReceiptJson("A", LocalDate.of(2024, 5, 1),
                "{\"transferFlowNo\":\"F1\",\"accNo\":\"other\"}"));
        assertEquals("F1", json.getString("transferFlowNo"));
        assertEquals("A", json.getString("accNo"));
        assertEquals("20240501", json.getString("transDate"));
    }

    @Test
    void bankRefusalsAndBrokenRepliesFail() {
        // A non-"0" retCode must fail, and the message must carry both the code and the errMsg
        // text.
        Exception refused = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request,
                reply("E1002", "")));
        assertTrue(refused.getMessage().contains("E1002") && refused.getMessage().contains("no such receipt"), refused.getMessage());

        // Success code with an empty RepParam reaches the downloadURL check.
        Exception noUrl = assertThrows(Exception.class, () -> new HisReceiptUrlGetImpl().parse(request,
                reply("0", "<RepParam/>")));
        assertTrue(noUrl.getMessage().contains("downloadURL"), noUrl.getMessage());

        // Four characters, well below the 56-character header.
        Exception shortReply = assertThrows(Exception.class, () -> new HisReceiptListQryImpl().parse(request, "0000"));
        assertTrue(shortReply.getMessage().contains("不完整"), shortReply.getMessage());
    }

    /** 56-character header (serial 23, op name 25, length 8) and the BankData. */
    private static String reply(String retCode, String repParam) {
        // %056d of 0 prints 56 zeros, exactly the header length, so the XML starts where
        // parseBankData cuts.
        return String.format("%056d", 0) + "<?xml version=\"1.0\" encoding=\"GBK\"?><BankData><opRep><retCode>" + retCode
                + "</retCode><errMsg>no such receipt</errMsg>" + repParam + "</opRep></BankData>";
    }
}
