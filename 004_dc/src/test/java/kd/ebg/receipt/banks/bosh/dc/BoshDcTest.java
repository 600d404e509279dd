package kd.ebg.receipt.banks.bosh.dc;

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
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.BankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.NewBankReceiptImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.sign.SignHelper;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import stubs.Layout;
import stubs.bank.Bank004StandIn;

class BoshDcTest {

    static final String ACC_A = "31658800000401";
    static final LocalDate D1 = LocalDate.now().minusDays(1);
    @TempDir
    static File dir;
    static final Bank004StandIn bank = new Bank004StandIn();

    @BeforeAll
    static void start() throws Exception {
        Layout.main(new String[]{"../stubs/data", dir.getPath()});
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(new File(dir, "tenant.json"));
        bank.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        bank.stop();
    }

    static void bankContext() {
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankLoginID("BOSH_DC-1").bankVersionID("BOSH_DC").build());
        EBContext.initParameter();
    }

    @Test
    void receiptRunSavesTheBankPdfsAndRecordsTheEmptyAccountsError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "BOSH_DC");
        // a run is one schedule tick: the create stage works in the pool, so the fetch and the
        // download may each come a tick later
        for (int run = 0; run < 5 && (run < 2 || QueryServiceHelper.queryOne("receipt_download_task", "status",
                new QFilter[]{new QFilter("acc_no.number", "=", ACC_A)}).getInt("status") < 5); run++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000));
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("receipt_detail", "file_name,bank_file_path",
                new QFilter[]{new QFilter("acc_no.number", "=", ACC_A)})) {
            names.add(row.getString("file_name"));
            assertTrue(new File(row.getString("bank_file_path")).length() > 0);
        }
        Collections.sort(names);
        String d = D1.toString().replace("-", "");
        assertEquals("APS" + d + "0002_" + ACC_A + "_" + D1 + "_6222600000002222_1250.30_103749.70_D.pdf", names.get(1));
        assertEquals(3, names.size());
        DynamicObject taskB = QueryServiceHelper.queryOne("receipt_download_task", "exp_msg",
                new QFilter[]{new QFilter("acc_no.number", "=", "31658800000402")});
        assertTrue(taskB.getString("exp_msg").contains("返回记录数为0"), taskB.getString("exp_msg"));
    }

    @Test
    void pagedQueryEndsOncePagesCoverTheTotalAndSkipsRecordsWithoutApsNo() {
        NewBankReceiptImpl impl = new NewBankReceiptImpl();
        BankReceiptRequest req = BankReceiptRequest.builder().accNo(ACC_A).transDate(D1).build();
        req.setParamsMap(new HashMap<>());
        String page = "<BOSEBankData><opRep><retCode>0</retCode><errMsg/><opResult><TotLineNum>120</TotLineNum>"
                + "<LclTotLineNum>50</LclTotLineNum><QrySrlNo>Q1</QrySrlNo></opResult><opResultSet>"
                + record("A1") + record("") + "</opResultSet></opRep></BOSEBankData>";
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
        return "<opResult><ApsNo>" + apsNo + "</ApsNo><OppAcctNo>O</OppAcctNo><Amount>5</Amount><Balance>7.5</Balance>"
                + "<DbCrdtFlg>C</DbCrdtFlg><CoreTxnSrlNo>S1</CoreTxnSrlNo></opResult>";
    }

    @Test
    void bankErrorsBecomeServiceErrors() {
        bankContext();
        BankReceiptRequest other = BankReceiptRequest.builder().accNo("31658800000499").transDate(D1).build();
        assertTrue(assertThrows(RuntimeException.class, () -> new NewBankReceiptImpl().process(other))
                .getMessage().contains("EBAC0001"));
        String failed = "<BOSEBankData><opRep><retCode>EBFM0001</retCode><errMsg>bad</errMsg><opResult>"
                + "<TotalCount>1</TotalCount></opResult></opRep></BOSEBankData>";
        assertTrue(assertThrows(RuntimeException.class, () -> new BankReceiptImpl().parse(other, failed))
                .getMessage().contains("EBFM0001"));
    }

    @Test
    void signingToolErrorNumberIsThrown() throws Exception {
        bankContext();
        // The CR LF is folded to a space on the way, so the tool counts fewer bytes and answers error_no S003.
        assertTrue(assertThrows(RuntimeException.class, () -> SignHelper.sign("<a>1\r\n2</a>")).getMessage().contains("S003"));
    }
}
