/*
 * Runs ReconciliationScheduleJob repeatedly against a prepared month of two statements until the
 * single reconciliation task reaches status "10", then checks the stored task and its details. The
 * task must be dated the first day of yesterday's month. Each of the two details must have
 * upload_flag "2" and a .pdf upload file name. feedback.txt must stay empty because this chain
 * sends no balance feedback.
 */
package kd.ebg.receipt.banks.boc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.schedule.ReconciliationScheduleJob;

import org.junit.jupiter.api.Test;

/**
 * The reconciliation run against the BOC-NET stand-in: create, status, download (statement list, file
 * names, files; no balance feedback) and upload.
 */
class BocNetReconciliationChainTest {

    @Test
    void runDownloadsTheMonthsStatementsAndUploads() throws Exception {
        BocNetTestSupport.start();
        BocNetTestSupport.statements(2);
        BocNetTestSupport.tenant("AGR1", false);
        // the first run creates the task in the pool, a later one downloads it
        BankRunFixture.runUntil(ReconciliationScheduleJob::new, new HashMap<>(), 5, n -> n >= 2
                && "10".equals(QueryServiceHelper.queryOne("reconciliation_download_task", "status", null).getString("status")));

        DynamicObjectCollection tasks = QueryServiceHelper.query("reconciliation_download_task",
                "status,upload_flag,trans_date,exp_msg", null);
        assertEquals(1, tasks.size());
        // exp_msg serves as the assertion message, so a failing run shows the task's stored error
        // text.
        assertEquals("10", tasks.get(0).getString("status"), tasks.get(0).getString("exp_msg"));
        // The stored date is formatted as yyyy-MM-dd so it can be compared with LocalDate.toString
        // of MONTH.
        assertEquals(BocNetTestSupport.MONTH.toString(), new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(tasks.get(0).getDate("trans_date")));
        DynamicObjectCollection details = QueryServiceHelper.query("reconciliation_detail",
                "reconciliation_no,upload_flag,upload_file_name", null);
        assertEquals(2, details.size());
        for (DynamicObject detail : details) {
            assertEquals("2", detail.getString("upload_flag"));
            assertTrue(detail.getString("upload_file_name").endsWith(".pdf"));
        }
        assertEquals("", BocNetTestSupport.read("feedback.txt"));
    }
}
