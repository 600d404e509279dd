package kd.ebg.receipt.banks.bosh.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.BankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.NewBankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.sign.SignHelper;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import stubs.bank.Bank004StandIn;

class BoshDcTest {

    static final String ACC_A = "31658800000401";
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        sampleData(dir, new Bank004StandIn());
        sampleStore(dir, 4, null);
    }

    @Test
    void receiptRunSavesTheBankPdfsAndRecordsTheEmptyAccountsError() throws Exception {
        Path pdf = dir.resolve("data/banks/004/files/bosh_2.pdf");
        Path kept = pdf.resolveSibling("kept.pdf");
        Files.move(pdf, kept);
        runUntil("BOSH_DC", 4, n -> tasks("BOSH_DC").containsKey(ACC_A) && tasks("BOSH_DC").get(ACC_A).getRedo() > 0);
        // The failing servlet's name is recorded as the task's error.
        assertContains(tasks("BOSH_DC").get(ACC_A).getExpmsg(), "APINewReceiptPdfDownLoadServlet");
        // With the file back, a second set of runs must take the same task to a finished state.
        Files.move(kept, pdf);
        runUntil("BOSH_DC", 5, n -> finished("BOSH_DC", ACC_A));
        List<String> names = assertFinished("BOSH_DC", ACC_A, 3);
        // The name joins the APS number (with the D1S date form), the account, the D1 date, the
        // opposite account, the amount, the balance and the flag.
        assertEquals("APS" + D1S + "0002_" + ACC_A + "_" + D1 + "_6222600000002222_1250.30_103749.70_D.pdf", names.get(1));
        assertEquals(3, names.size());
        // The store's second account gets no records, which is recorded as the error "返回记录数为0".
        assertContains(tasks("BOSH_DC").get("31658800000402").getExpmsg(), "返回记录数为0");
    }

    @Test
    void pagedQueryEndsOncePagesCoverTheTotalAndSkipsRecordsWithoutApsNo() {
        // One instance is reused for all three parse calls, because it keeps the paging state
        // between them.
        NewBankReceiptImpl impl = new NewBankReceiptImpl();
        BankReceiptRequest req = BankReceiptRequest.builder().accNo(ACC_A).transDate(D1).build();
        // parse writes QrySrlNo into this map for the next page request, so it must not be null.
        req.setParamsMap(new HashMap<>());
        // With TotLineNum 120 and LclTotLineNum 50, the pages cover 50, then 100, then 150. Only
        // the third page reaches 120 and is the last.
        String page = "<BOSEBankData><opRep><retCode>0</retCode><errMsg/><opResult><TotLineNum>120</TotLineNum>"
                + "<LclTotLineNum>50</LclTotLineNum><QrySrlNo>Q1</QrySrlNo></opResult><opResultSet>"
                + record("A1") + record("") + "</opResultSet></opRep></BOSEBankData>";
        // The record with an empty ApsNo is dropped, leaving one. Amount 5 becomes "5.00", Balance
        // 7.5 becomes "7.50", and serialNo comes from CoreTxnSrlNo.
        List<Map<String, String>> first = (List<Map<String, String>>) impl.parse(req, page).getData();
        assertFalse(impl.isLastPage());
        assertEquals(1, first.size());
        assertEquals("5.00|7.50|S1", first.get(0).get("Amount") + "|" + first.get(0).get("Balance") + "|" + first.get(0).get("serialNo"));
        assertEquals("Q1", req.getParamsMap().get("QrySrlNo"));
        impl.parse(req, page);
        assertFalse(impl.isLastPage());
        impl.parse(req, page);
        assertTrue(impl.isLastPage());
    }

    static String record(String apsNo) {
        // Only ApsNo varies; every other field is fixed so the mapped values can be checked
        // exactly.
        return "<opResult><ApsNo>" + apsNo + "</ApsNo><OppAcctNo>O</OppAcctNo><Amount>5</Amount><Balance>7.5</Balance>"
                + "<DbCrdtFlg>C</DbCrdtFlg><CoreTxnSrlNo>S1</CoreTxnSrlNo></opResult>";
    }

    @Test
    void bankErrorsBecomeServiceErrors() {
        // process and the later signing call read the current bank's settings, so BOSH_DC is made
        // current first.
        bankContext("BOSH_DC");
        BankReceiptRequest other = BankReceiptRequest.builder().accNo("31658800000499").transDate(D1).build();
        assertTrue(assertThrows(RuntimeException.class, () -> new NewBankReceiptImpl().process(other))
                .getMessage().contains("EBAC0001"));
        // A retCode other than "0" must raise an error even though opResult carries a count.
        String failed = "<BOSEBankData><opRep><retCode>EBFM0001</retCode><errMsg>bad</errMsg><opResult>"
                + "<TotalCount>1</TotalCount></opResult></opRep></BOSEBankData>";
        assertTrue(assertThrows(RuntimeException.class, () -> new BankReceiptImpl().parse(other, failed))
                .getMessage().contains("EBFM0001"));
    }

    @Test
    void signingToolErrorNumberIsThrown() throws Exception {
        // The signing tool is reached with BOSH_DC as the current bank.
        bankContext("BOSH_DC");
        // The CR LF is folded to a space on the way, so the tool counts fewer bytes and answers error_no S003.
        assertTrue(assertThrows(RuntimeException.class, () -> SignHelper.sign("<a>1\r\n2</a>")).getMessage().contains("S003"));
    }
}
