/*
 * Checks how the CDB_CCIP parsers read replies built by hand. The helpers nest a bank Transaction
 * message, escaped as text, inside a front-machine frontProxyResponse. Each test feeds that reply
 * to the list parser, the paging check, the sign-in parser or the download parser. The sample data
 * and store are written once into a shared temporary folder before any test runs. Each test runs
 * inside a fresh bank context that is destroyed afterwards, so no context carries over between
 * tests.
 */
package kd.ebg.receipt.banks.cdb.ccip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.api.BankReceiptDownloadRequestImpl;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.api.BankReceiptInfoRequestImpl;
import kd.ebg.receipt.banks.cdb.ccip.service.util.LoginUtils;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CDB rules on the front machine's replies: a TOTAL_PAGE of 0, direction and counterparty of the receipt
 * list, and the front's, the sign-in's and the file list's refusals.
 */
class CdbRulesTest {

    /**
     * Every list request is made for this account, and records name it on one side. The other side
     * is the counterparty the test expects.
     */
    private static final String ACC = CdbReceiptRunTest.ACC_A;

    @TempDir
    static Path dir;

    @BeforeAll
    static void store() throws Exception {
        // Runs once for the whole class because the temporary folder is static. The sample data
        // goes in first, and then the store is built in the same folder.
        BankRunFixture.sampleData(dir);
        BankRunFixture.sampleStore(dir, 7, null);
    }

    @BeforeEach
    void context() {
        // Each test runs with a CDB_CCIP bank context, set here and destroyed in clear().
        BankRunFixture.bankContext("CDB_CCIP");
    }

    @AfterEach
    void clear() {
        EBContext.destroy();
    }

    @Test
    void aTotalPageOfZeroEndsThePaging() {
        BankReceiptInfoRequestImpl impl = new BankReceiptInfoRequestImpl();
        // With current page 0 and a TOTAL_PAGE of 0, updatePage answers true. The test reads true
        // as the end of paging, not as a request for another page.
        impl.setCurrentPage("0");
        assertTrue(impl.updatePage(bank("000000", "0", "")));
    }

    @Test
    void listTakesDirectionAndCounterpartyFromEachRecord() {
        // Three records on a count of 3. T1 has the account as payee, so its payer OPP1 is the
        // counterparty. T2 has it as payer, so its payee OPP2 is. T3 carries an unknown direction
        // code.
        String records = "<Rvl_Rcrd_Num>3</Rvl_Rcrd_Num>"
                + grp("T1", "V1", "贷", "10.00", "OPP1", ACC)
                + grp("T2", "V2", "借", "20.00", ACC, "OPP2")
                + grp("T3", "V3", "X", "30.00", "OPP3", ACC);
        List<ReceiptInfo> list = list(front("0000", bank("000000", "1", records)));
        assertEquals(3, list.size());
        // 贷 gives explanation 1, 借 gives 2, and any other code, like X, gives 0. Amounts keep
        // their text as sent.
        assertEquals("T1|V1|1|OPP1|10.00", line(list.get(0)));
        assertEquals("T2|V2|2|OPP2|20.00", line(list.get(1)));
        assertEquals("T3|V3|0|OPP3|30.00", line(list.get(2)));

        // a count of 0 skips whatever records come with it
        String none = "<Rvl_Rcrd_Num>0</Rvl_Rcrd_Num>" + grp("T1", "V1", "贷", "10.00", "OPP1", ACC);
        assertTrue(list(front("0000", bank("000000", "1", none))).isEmpty());
    }

    @Test
    void refusalsOfFrontBankAndFileListFailWithTheirCodes() {
        // A front code other than 0000 fails the list call even with an empty body, and the
        // message carries that code.
        Exception front = assertThrows(Exception.class, () -> list(front("9001", "")));
        assertTrue(front.getMessage().contains("9001"), front.getMessage());

        // The front accepts with 0000 but the bank answers E10001, so sign-in parsing fails with
        // 签到失败.
        Exception signIn = assertThrows(Exception.class, () -> LoginUtils.getInstance().parse(front("0000", bank("E10001", "0", ""))));
        assertTrue(signIn.getMessage().contains("签到失败"), signIn.getMessage());

        // FILE_NUM declares 2 files while only one FILE_INFO follows. The download parser compares
        // the two and reports expected 2, actual 1.
        String files = "<FILE_LIST_PACK><FILE_NUM>2</FILE_NUM><FILE_INFO><FILE_NAME>a.pdf</FILE_NAME></FILE_INFO></FILE_LIST_PACK>";
        Exception count = assertThrows(Exception.class, () -> new BankReceiptDownloadRequestImpl()
                .parse(new BankReceiptRequest(), front("0000", bank("000000", "0", files))));
        assertTrue(count.getMessage().contains("2个，实际为：1个"), count.getMessage());
    }

    private static List<ReceiptInfo> list(String reply) {
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(ACC).transDate(LocalDate.now()).build();
        // getData is cast unchecked to a list of ReceiptInfo.
        return (List<ReceiptInfo>) new BankReceiptInfoRequestImpl().parse(request, reply).getData();
    }

    private static String line(ReceiptInfo info) {
        // Joins the five checked fields with | so that one string compare covers a whole record.
        return info.getReceiptNo() + "|" + info.getEbillKey() + "|" + info.getExplanation() + "|" + info.getOppAccNo()
                + "|" + info.getAmount();
    }

    private static String grp(String trcNo, String vchId, String cd, String amount, String payer, String payee) {
        // One Hd_Grp record holds trace number, voucher id, direction code, amount, payer account
        // and payee account (Btch_Vchr_Blg_AccNo), in that order.
        return "<Hd_Grp><Cmpt_TrcNo>" + trcNo + "</Cmpt_TrcNo><VchID>" + vchId + "</VchID><DbtCrDrcCd>" + cd
                + "</DbtCrDrcCd><Dep_TxnAmt>" + amount + "</Dep_TxnAmt><Pym_AccNo>" + payer
                + "</Pym_AccNo><Btch_Vchr_Blg_AccNo>" + payee + "</Btch_Vchr_Blg_AccNo></Hd_Grp>";
    }

    /** The bank's reply. */
    private static String bank(String code, String totalPage, String response) {
        // SYS_RESP_CODE 000000 is the bank success code in these tests. TOTAL_PAGE drives paging,
        // and response carries the records or the file list.
        return "<Transaction><Transaction_Header><TOTAL_PAGE>" + totalPage + "</TOTAL_PAGE><SYS_RESP_CODE>" + code
                + "</SYS_RESP_CODE><SYS_RESP_DESC>d</SYS_RESP_DESC></Transaction_Header><Transaction_Body><response>"
                + response + "</response></Transaction_Body></Transaction>";
    }

    /** The front machine's reply around a body. */
    private static String front(String code, String body) {
        // & is escaped before <, so the &lt; entities are not turned into &amp;lt;. The bank
        // message then reaches the parser as text inside body.
        return "<frontProxyResponse><header><code>" + code + "</code><msg>m</msg></header><body>"
                + body.replace("&", "&amp;").replace("<", "&lt;") + "</body></frontProxyResponse>";
    }
}
