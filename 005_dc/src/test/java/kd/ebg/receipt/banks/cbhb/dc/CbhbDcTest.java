package kd.ebg.receipt.banks.cbhb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.CbhbDcFileParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.SocketUtils;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import stubs.Layout;
import stubs.bank.Bank005StandIn;
import stubs.sftp.SftpStandIn;

class CbhbDcTest {

    static final String ACC_A = "2000112233440001";
    static final String D = LocalDate.now().minusDays(1).toString().replace("-", "");
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        Layout.main(new String[]{"../stubs/data", dir.getPath()});
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(new File(dir, "tenant.json"));
        new Bank005StandIn().start(dir);
        new SftpStandIn().start(dir);
    }

    @Test
    void receiptRunFetchesTheListThenTheFilesOverSftpAndRecordsTheEmptyAccountsError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "CBHB_DC");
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
        assertEquals("[" + ACC_A + "_" + D + "_H" + D + "0001_1200.00_P" + D + "0001.pdf, "
                + ACC_A + "_" + D + "_H" + D + "0002_356.80_P" + D + "0002.pdf]", names.toString());
        DynamicObject taskB = QueryServiceHelper.queryOne("receipt_download_task", "exp_msg",
                new QFilter[]{new QFilter("acc_no.number", "=", "2000112233440002")});
        assertTrue(taskB.getString("exp_msg").contains("回单信息为空"), taskB.getString("exp_msg"));
    }

    @Test
    void fileNamesAndFileUrlsAreTakenApart() {
        CbhbDcFileParser parser = new CbhbDcFileParser();
        parser.setFileName(ACC_A + "_" + D + "_H9_10.50_P7.pdf");
        assertEquals(ACC_A + "|" + D + "|H9|10.50", parser.getAccNo() + "|" + parser.getDate().toString().replace("-", "")
                + "|" + parser.getReceiptNo() + "|" + parser.getAmount());
        parser.setFileName("old-name.pdf");
        assertTrue(parser.getFileSplitLength() < 5);
        assertEquals("H9.pdf", BankReceiptDownloadImpl.getFrontFileName("http://bank/files/x\\H9.pdf?t=1"));
    }

    @Test
    void bankReturnCodesOtherThanSuccessAreThrown() {
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankLoginID("CBHB_DC-1").bankVersionID("CBHB_DC").build());
        EBContext.initParameter();
        String unknownAccount = RequestPacker.detailPack(D, "CBHB0001", "OP01", false, "2000999999999999");
        String reply = SocketUtils.sendRequest(unknownAccount, "127.0.0.1", Bank005StandIn.QUERY_PORT);
        assertTrue(assertThrows(RuntimeException.class, () -> ResponseParser.detailParser(reply, new ArrayList<>()))
                .getMessage().contains("E10001"));
        assertEquals("E20001", SocketUtils.sendDownloadRequest("/receipt/missing.pdf", "127.0.0.1", Bank005StandIn.FILE_PORT));
    }
}
