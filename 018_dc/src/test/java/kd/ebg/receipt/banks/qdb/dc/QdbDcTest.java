package kd.ebg.receipt.banks.qdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.banks.qdb.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.qdb.dc.service.api.DetailImpl;
import kd.ebg.receipt.banks.qdb.dc.service.util.Packer;
import kd.ebg.receipt.banks.qdb.dc.service.util.ReceiptInfo;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.model.DetailInfo;
import stubs.Layout;
import stubs.bank.Bank018StandIn;

class QdbDcTest {

    static final LocalDate D1 = LocalDate.now().minusDays(1);
    static final String D = D1.toString().replace("-", "");
    @TempDir
    static File dir;
    static final Bank018StandIn bank = new Bank018StandIn();

    @BeforeAll
    static void start() throws Exception {
        Layout.main(new String[]{"../stubs/data", dir.getPath()});
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(new File(dir, "tenant.json"));
        bank.start(dir);
    }

    @AfterAll
    static void stop() {
        bank.stop();
    }

    static void bankContext() {
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankLoginID("QDB_DC-1").bankVersionID("QDB_DC").build());
        EBContext.initParameter();
    }

    static BankDetailRequest detailRequest(String accNo) {
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(accNo);
        acnt.setCurrency("01");
        return new BankReceiptFetchListImpl().buildDetailRequest(acnt, D1);
    }

    @Test
    void receiptRunSavesEachReceiptPdfUnderItsReceiptNumber() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "QDB_DC");
        // a run is one schedule tick: the create stage works in the pool, so the fetch and the
        // download may each come a tick later
        for (int run = 0; run < 5 && (run < 2 || QueryServiceHelper.queryOne("receipt_download_task", "status",
                new QFilter[]{new QFilter("acc_no.number", "=", "802100000000181")}).getInt("status") < 5); run++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000));
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("receipt_detail", "file_name,bank_file_path,file_link",
                new QFilter[]{new QFilter("acc_no.number", "=", "802100000000181")})) {
            names.add(row.getString("file_name"));
            assertTrue(new File(row.getString("bank_file_path")).length() > 0);
            assertTrue(row.getString("file_link").contains("\"tellerID\":\"T080"), row.getString("file_link"));
        }
        Collections.sort(names);
        assertEquals("[QD" + D + "00000001.pdf, QD" + D + "00000002.pdf, QD" + D + "00000003.pdf]", names.toString());
    }

    @Test
    void detailPagesEndAtTheBanksPageCountAndKeepOnlyRowsWithReceipts() {
        DetailImpl impl = new DetailImpl();
        String reply = "<QDBankData><head><RetCode>000000</RetCode></head><body><TotalPage>2</TotalPage><PageNo>%s</PageNo>"
                + "<list><row><receiptNo>R1</receiptNo><orderFlowNo>O_1</orderFlowNo><transferAmt>9.50</transferAmt>"
                + "<onloanFlag>D</onloanFlag><transDate>" + D + "</transDate></row><row><receiptNo/></row></list></body></QDBankData>";
        List<DetailInfo> page1 = impl.parse(detailRequest("A"), String.format(reply, 1)).getDetails();
        assertFalse(impl.isLastPage());
        assertEquals("2", impl.getCurrentPage());
        assertEquals(1, page1.size());
        assertEquals("9.50", page1.get(0).getDebitAmount().toPlainString());
        ReceiptInfo info = ReceiptInfo.transform(page1.get(0).getReceiptNo() + "_" + page1.get(0).getReversed2());
        assertEquals("R1|O-1|9.50|D|" + D, info.getReceiptNo() + "|" + info.getOrderFlowNo() + "|" + info.getTransferAmt()
                + "|" + info.getOnloanFlag() + "|" + info.getTransDate());
        impl.parse(detailRequest("A"), String.format(reply, 2));
        assertTrue(impl.isLastPage());
        assertThrows(RuntimeException.class, () -> ReceiptInfo.transform("R1_O1_1"));
    }

    @Test
    void bankErrorCodesAreThrown() {
        bankContext();
        assertTrue(assertThrows(RuntimeException.class, () -> new DetailImpl().detail(detailRequest("802100000000199")))
                .getMessage().contains("QD2001"));
    }

    @Test
    void customerNumberLoginParameter() {
        // Its label has its own resource key, not the version name's.
        assertEquals("QdbMetaDataImpl_2", new QdbMetaDataImpl().getBankLoginExtraConfig().get(0).getMlName().getResourceID());
        bankContext();
        ((ParameterImpl) EBContext.getContext().getParameter()).setBankParameter(QdbMetaDataImpl.CifNo, "");
        assertThrows(RuntimeException.class, () -> Packer.createRoot(DetailImpl.TRANS_CODE));
    }
}
