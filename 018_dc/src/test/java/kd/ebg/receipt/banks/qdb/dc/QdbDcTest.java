/*
 * Checks the QDB_DC receipt code against bank replies that are prepared once in a shared temporary
 * directory. The full run must save one PDF per receipt, named from the receipt number. DetailImpl
 * must page up to the bank's TotalPage and drop rows that have no receipt number. Bank error codes
 * and a blank customer number must surface as a RuntimeException. The static directory and the
 * @BeforeAll setup are shared, so every test sees the same sample data and store.
 */
package kd.ebg.receipt.banks.qdb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.banks.qdb.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.qdb.dc.service.api.DetailImpl;
import kd.ebg.receipt.banks.qdb.dc.service.util.Packer;
import kd.ebg.receipt.banks.qdb.dc.service.util.ReceiptInfo;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.DetailInfo;
import stubs.bank.Bank018StandIn;

class QdbDcTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        sampleData(dir, new Bank018StandIn());
        sampleStore(dir, 18, null, "aqap_object_properties");
    }

    /**
     * Builds the detail request the same way the list-fetch service does, for day D1 and currency
     * "01", so parse receives a realistic request.
     */
    static BankDetailRequest detailRequest(String accNo) {
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);
        acnt.setCurrency("01");
        return new BankReceiptFetchListImpl().buildDetailRequest(acnt, D1);
    }

    @Test
    void receiptRunSavesEachReceiptPdfUnderItsReceiptNumber() throws Exception {
        // Keeps driving the QDB_DC run, with 5 passed as the runUntil bound, until account
        // 802100000000181 reports finished.
        runUntil("QDB_DC", 5, n -> finished("QDB_DC", "802100000000181"));
        for (DownloadListDetail receipt : receipts("QDB_DC", "802100000000181")) {
            // Each saved receipt's file link carries JSON whose tellerID starts with T080, which
            // shows that the bank's row data travels with the file.
            assertTrue(receipt.getFileLink().contains("\"tellerID\":\"T080"), receipt.getFileLink());
        }
        // Three receipts are expected, in order, each named QD, then the D1 date, then an
        // eight-digit sequence.
        assertEquals("[QD" + D1S + "00000001.pdf, QD" + D1S + "00000002.pdf, QD" + D1S + "00000003.pdf]",
                assertFinished("QDB_DC", "802100000000181", 3).toString());
    }

    @Test
    void detailPagesEndAtTheBanksPageCountAndKeepOnlyRowsWithReceipts() {
        DetailImpl impl = new DetailImpl();
        // The %s takes the page number, and the second row has an empty receiptNo, so parse should
        // drop it.
        String reply = "<QDBankData><head><RetCode>000000</RetCode></head><body><TotalPage>2</TotalPage><PageNo>%s</PageNo>"
                + "<list><row><receiptNo>R1</receiptNo><orderFlowNo>O_1</orderFlowNo><transferAmt>9.50</transferAmt>"
                + "<onloanFlag>D</onloanFlag><transDate>" + D1S + "</transDate></row><row><receiptNo/></row></list></body></QDBankData>";
        List<DetailInfo> page1 = impl.parse(detailRequest("A"), String.format(reply, 1)).getDetails();
        // Page 1 of a TotalPage of 2 is not the last page, and the next page to request becomes
        // "2".
        assertFalse(impl.isLastPage());
        assertEquals("2", impl.getCurrentPage());
        assertEquals(1, page1.size());
        // Joining the receipt number and reversed2 with an underscore rebuilds the receipt info,
        // and the bank's orderFlowNo O_1 is expected back as O-1.
        ReceiptInfo info = ReceiptInfo.transform(page1.get(0).getReceiptNo() + "_" + page1.get(0).getReversed2());
        assertEquals("R1|O-1|" + D1S, info.getReceiptNo() + "|" + info.getOrderFlowNo() + "|" + info.getTransDate());
        assertTrue(info.toJSONStr().contains("\"transferAmt\":\"9.50\",\"onloanFlag\":\"D\""));
        // Parsing page 2 of 2 marks the last page.
        impl.parse(detailRequest("A"), String.format(reply, 2));
        assertTrue(impl.isLastPage());
        // A string of the form R1_O1_1 must be rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> ReceiptInfo.transform("R1_O1_1"));
    }

    @Test
    void bankErrorCodesAreThrown() {
        // Sets up the QDB_DC context, so the request for account 802100000000199 reaches the bank
        // and the bank's QD2001 error comes back in the exception message.
        bankContext("QDB_DC");
        assertTrue(assertThrows(RuntimeException.class, () -> new DetailImpl().detail(detailRequest("802100000000199")))
                .getMessage().contains("QD2001"));
    }

    @Test
    void customerNumberLoginParameter() {
        // Its label has its own resource key, not the version name's.
        assertEquals("QdbMetaDataImpl_2", new QdbMetaDataImpl().getBankLoginExtraConfig().get(0).getMlName().getResourceID());
        // With the customer number parameter blanked, building a request root must fail before
        // anything is sent.
        bankContext("QDB_DC");
        ((ParameterImpl) EBContext.getContext().getParameter()).setBankParameter(QdbMetaDataImpl.CifNo, "");
        assertThrows(RuntimeException.class, () -> Packer.createRoot(DetailImpl.TRANS_CODE));
    }
}
