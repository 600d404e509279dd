/*
 * Checks GSB_DC rules directly against DetailImpl, ReceiptRequestImpl and
 * BankReceiptDownloadImpl.joinPath, feeding hand-built XML replies instead of making network
 * calls. The store is prepared once from sample data in a shared temporary folder. Each test runs
 * inside a fresh GSB_DC bank context that is destroyed afterwards. The helpers build a one-day
 * request for account A and reply messages with a head code, an optional list code and bill
 * entries.
 */
package kd.ebg.receipt.banks.gsb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.banks.gsb.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.gsb.dc.service.api.DetailImpl;
import kd.ebg.receipt.banks.gsb.dc.service.api.ReceiptRequestImpl;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.common.model.DetailInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GSB rules: one receipt per journal number with its file name, refusals in the list or of a file, and the
 * bank's file paths below the configured root.
 */
class GsbRulesTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void store() throws Exception {
        BankRunFixture.sampleData(dir);
        BankRunFixture.sampleStore(dir, 13, null);
    }

    @BeforeEach
    void context() {
        // A fresh context per test, destroyed in clear, so no context state carries from one test
        // to the next.
        BankRunFixture.bankContext("GSB_DC");
    }

    @AfterEach
    void clear() {
        EBContext.destroy();
    }

    @Test
    void listKeepsEachJournalNumberOnceAndNamesItsFile() {
        // Bills J1, blank, J2, J1 go in: the blank journal is dropped and the second J1 is a
        // duplicate, leaving J1 then J2 in first-seen order.
        List<DetailInfo> details = new DetailImpl().parse(request(),
                message("000000", "000000", bill("J1") + bill("") + bill("J2") + bill("J1"))).getDetails();
        List<String> names = new ArrayList<>();
        for (DetailInfo detail : details) {
            names.add(detail.getUniqueSeq() + ":" + detail.getReceiptNo());
        }
        // Each name is account_date_journal.pdf for account A and the request's single day.
        assertEquals("[J1:A_20240501_J1.pdf, J2:A_20240501_J2.pdf]", names.toString());
        // a reply without Body/List/Map holds no receipts
        assertTrue(new DetailImpl().parse(request(), "<Message><Head><ReturnCode>000000</ReturnCode></Head><Body/></Message>")
                .getDetails().isEmpty());
    }

    @Test
    void refusalsInTheListOrOfAFileFail() {
        // The head code is 000000 but the list code is E20001, so the failure shows that the
        // list-level code is checked as well, and its message names the refusal.
        Exception list = assertThrows(Exception.class, () -> new DetailImpl().parse(request(), message("000000", "E20001", "")));
        assertTrue(list.getMessage().contains("refused E20001"), list.getMessage());
        // The file request fails on head code E20003 alone; the Body is empty because the list
        // code is empty.
        Exception file = assertThrows(Exception.class, () -> new ReceiptRequestImpl().parse(new BankReceiptRequest(),
                message("E20003", "", "")));
        assertTrue(file.getMessage().contains("refused E20003"), file.getMessage());
    }

    @Test
    void bankPathsGoBelowTheConfiguredRoot() {
        // Cases cover a "/" root with absolute and relative paths, a root with a trailing slash,
        // an empty bank path, and an empty root, which leaves "gsb" relative.
        assertEquals("/gsb/20240501", BankReceiptDownloadImpl.joinPath("/", "/gsb/20240501"));
        assertEquals("/gsb", BankReceiptDownloadImpl.joinPath("/", "gsb"));
        assertEquals("/download/gsb", BankReceiptDownloadImpl.joinPath("/download/", "/gsb"));
        assertEquals("/download", BankReceiptDownloadImpl.joinPath("/download", ""));
        assertEquals("gsb", BankReceiptDownloadImpl.joinPath("", "gsb"));
    }

    /**
     * Account A with currency 01, for a single day; the account and date become parts of the
     * expected file names.
     */
    private static BankDetailRequest request() {
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo("A");
        acnt.setCurrency("01");
        BankHeader header = new BankHeader();
        header.setAcnt(acnt);
        BankDetailRequest request = new BankDetailRequest();
        request.setHeader(header);
        request.setStartDate(LocalDate.of(2024, 5, 1));
        request.setEndDate(LocalDate.of(2024, 5, 1));
        return request;
    }

    private static String bill(String jnlNo) {
        // One Map entry per bill with a fixed amount; bill("") gives an empty TrsJnlNo, which the
        // list drops.
        return "<Map><TrsJnlNo>" + jnlNo + "</TrsJnlNo><Amount>1.00</Amount></Map>";
    }

    /** Head{ReturnCode, ReturnMsg} and, with a list code, Body/List/Map{ReturnCode, ReturnMsg, List/Map*}. */
    private static String message(String headCode, String listCode, String bills) {
        // An empty listCode yields an empty Body. Each ReturnMsg is "refused " plus its code, so
        // assertions can find the code in exception messages.
        String body = listCode.isEmpty() ? "<Body/>" : "<Body><List><Map><ReturnCode>" + listCode
                + "</ReturnCode><ReturnMsg>refused " + listCode + "</ReturnMsg><List>" + bills + "</List></Map></List></Body>";
        return "<Message><Head><ReturnCode>" + headCode + "</ReturnCode><ReturnMsg>refused " + headCode
                + "</ReturnMsg></Head>" + body + "</Message>";
    }
}
