package kd.ebg.receipt.banks.zzb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.ebg.receipt.banks.zzb.dc.service.receipt.ZzbDcFileParser;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankDetailRequestImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.ReponsePars;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import stubs.Layout;
import stubs.bank.Bank021StandIn;
import stubs.proxy.FrontProxyStandIn;

class ZzbDcTest {

    static final String ACC_A = "9010200000000001";
    static final LocalDate D1 = LocalDate.now().minusDays(1);
    static final String D = D1.toString().replace("-", "");
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        Layout.main(new String[]{"../stubs/data", dir.getPath()});
        // a third account with 51 transactions: one full page of 50 and one of 1
        File bank = new File(dir, "banks/021");
        Files.write(new File(bank, "accounts.txt").toPath(), "\n9010200000000003\n".getBytes(), StandardOpenOption.APPEND);
        StringBuilder rows = new StringBuilder("\n");
        for (int i = 1; i <= 51; i++) {
            rows.append("9010200000000003|").append(D).append("|ZP").append(i).append("|1.00|1|6222|P|fee|EDR_P.pdf|zzb_1.pdf\n");
        }
        Files.write(new File(bank, "transactions.txt").toPath(), rows.toString().getBytes(), StandardOpenOption.APPEND);
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(new File(dir, "tenant.json"));
        new Bank021StandIn().start(dir);
        new FrontProxyStandIn().start(dir);
    }

    @Test
    void receiptRunFetchesTheFilesThroughTheFrontProxyAndRecordsTheEmptyAccountsError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "ZZB_DC");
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
            assertTrue(new File(row.getString("bank_file_path")).length() > 0, row.getString("bank_file_path"));
        }
        Collections.sort(names);
        assertEquals("[" + ACC_A + "_" + D + "_ZZ" + D + "000001_3300.00.pdf, " + ACC_A + "_" + D + "_ZZ" + D + "000002_129.90.pdf]",
                names.toString());
        DynamicObject taskB = QueryServiceHelper.queryOne("receipt_download_task", "exp_msg",
                new QFilter[]{new QFilter("acc_no.number", "=", "9010200000000002")});
        assertTrue(taskB.getString("exp_msg").contains("列表为空"), taskB.getString("exp_msg"));
    }

    @Test
    void detailPagesUntilAShortPageAndBankCodesAreThrown() {
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankLoginID("ZZB_DC-1").bankVersionID("ZZB_DC").build());
        EBContext.initParameter();
        RequestContextUtils.setRunningParam("userPassword", "zzb123456");
        assertEquals(51, ZzbBankDetailRequestImpl.queryDetailList("9010200000000003", D1).size());
        assertTrue(assertThrows(RuntimeException.class, () -> ZzbBankDetailRequestImpl.queryDetailList("9010200000009999", D1))
                .getMessage().contains("E1001"));
    }

    @Test
    void fileNamesAndReceiptRepliesAreRead() {
        ZzbDcFileParser parser = new ZzbDcFileParser();
        parser.setFileName(ACC_A + "_" + D + "_ZZ1_3300.00.pdf");
        assertEquals(ACC_A + "|" + D1 + "|ZZ1|3300.00", parser.getAccNo() + "|" + parser.getDate() + "|" + parser.getReceiptNo()
                + "|" + parser.getAmount());
        String ok = "<Message><Head><ReturnCode>000000</ReturnCode></Head><Body><List><Map><FileName>%s</FileName></Map></List></Body></Message>";
        assertEquals("EDR_1.pdf", ReponsePars.receiptParser(String.format(ok, "EDR_1.pdf")).get("FileName"));
        assertThrows(RuntimeException.class, () -> ReponsePars.receiptParser(String.format(ok, "")));
        assertFalse(ReponsePars.downloadParser("<Message><Head><ReturnCode>E2002</ReturnCode></Head></Message>"));
    }
}
