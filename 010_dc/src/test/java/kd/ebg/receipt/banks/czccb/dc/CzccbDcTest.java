package kd.ebg.receipt.banks.czccb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.CzccbDcFileParser;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.DetailImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.ReceiptQueryImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import stubs.Layout;
import stubs.bank.Bank010StandIn;

class CzccbDcTest {

    static final String ACC_A = "6010100000000001";
    static final LocalDate D1 = LocalDate.now().minusDays(1);
    static final String D = D1.toString().replace("-", "");
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        Layout.main(new String[]{"../stubs/data", dir.getPath()});
        // a third account with 21 transactions: one full page of 20 and one of 1
        File bank = new File(dir, "banks/010");
        Files.write(new File(bank, "accounts.txt").toPath(), "\n6010100000000003\n".getBytes(), StandardOpenOption.APPEND);
        StringBuilder rows = new StringBuilder("\n");
        for (int i = 1; i <= 21; i++) {
            rows.append("6010100000000003|").append(D).append('|').append(i).append("|CZP").append(i).append("|D|1.00|6222|P|czccb_1.pdf\n");
        }
        Files.write(new File(bank, "transactions.txt").toPath(), rows.toString().getBytes(), StandardOpenOption.APPEND);
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(new File(dir, "tenant.json"));
        new Bank010StandIn().start(dir);
    }

    static void bankContext() {
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankLoginID("CZCCB_DC-1").bankVersionID("CZCCB_DC").build());
        EBContext.initParameter();
    }

    @Test
    void receiptRunSavesTheReceiptsAndRecordsTheEmptyAccountsError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "CZCCB_DC");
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
        assertEquals("[" + ACC_A + "_" + D + "_CZ" + D + "0001_2500.00_D_1.pdf, " + ACC_A + "_" + D + "_CZ" + D + "0002_860.25_C_2.pdf]",
                names.toString());
        DynamicObject taskB = QueryServiceHelper.queryOne("receipt_download_task", "exp_msg",
                new QFilter[]{new QFilter("acc_no.number", "=", "6010100000000002")});
        assertTrue(taskB.getString("exp_msg").contains("列表为空"), taskB.getString("exp_msg"));
    }

    @Test
    void listPagesUntilAShortPageAndBankCodesAreThrown() {
        bankContext();
        assertEquals(21, DetailImpl.queryReceiptList("6010100000000003", D1).size());
        assertTrue(assertThrows(RuntimeException.class, () -> DetailImpl.queryReceiptList("6010100000009999", D1))
                .getMessage().contains("E10001"));
    }

    @Test
    void repeatedNamesAreNumberedAndNamesTakenApart() {
        BankReceiptFetchListImpl fetch = new BankReceiptFetchListImpl();
        Map<String, Integer> counts = new HashMap<>();
        fetch.packFileName(ACC_A, D, "F1", "9.90", "C", "3", counts);
        fetch.packFileName(ACC_A, D, "F1", "9.90", "C", "3", counts);
        String third = fetch.packFileName(ACC_A, D, "F1", "9.90", "C", "3", counts);
        assertEquals(ACC_A + "_" + D + "_F1_9.90_C_3_0001.pdf", third);
        CzccbDcFileParser parser = new CzccbDcFileParser();
        parser.setFileName(third);
        assertEquals(ACC_A + "|" + D1 + "|F1|9.90|C", parser.getAccNo() + "|" + parser.getDate() + "|" + parser.getReceiptNo()
                + "|" + parser.getAmount() + "|" + parser.getCdFlag());
    }

    @Test
    void receiptQueryUsesTheConfiguredTradeCode() {
        bankContext();
        ((ParameterImpl) EBContext.getContext().getParameter()).setBankParameter("czccb_dc_receipt_code", "CBE030106");
        RequestContextUtils.setRunningParam("transferFlowNo", "CZ" + D + "0001");
        String request = new ReceiptQueryImpl().pack(BankReceiptRequest.builder().accNo(ACC_A).transDate(D1).build());
        assertTrue(request.contains("<TransCode>CBE030106</TransCode>"), request);
    }
}
