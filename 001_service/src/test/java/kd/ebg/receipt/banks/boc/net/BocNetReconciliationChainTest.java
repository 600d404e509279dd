package kd.ebg.receipt.banks.boc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.ebg.receipt.business.receipt.schedule.ReconciliationScheduleJob;

import org.junit.jupiter.api.Test;

/**
 * The reconciliation run against the BOC-NET stand-in: create, status, download (statement list, file
 * names, files, balance feedback) and upload.
 */
class BocNetReconciliationChainTest {

    @Test
    void runDownloadsTheMonthsStatementsFeedsBackAndUploads() throws Exception {
        BocNetTestSupport.start();
        BocNetTestSupport.statements(2);
        BocNetTestSupport.tenant("AGR1", false);
        Map<String, Object> params = new HashMap<>();
        // the first run creates the task in the pool, a later one downloads it
        for (int run = 0; run < 5 && (run < 2 || !"10".equals(QueryServiceHelper.queryOne("reconciliation_download_task",
                "status", null).getString("status"))); run++) {
            new ReconciliationScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60_000L));
        }

        DynamicObjectCollection tasks = QueryServiceHelper.query("reconciliation_download_task",
                "status,upload_flag,trans_date,exp_msg", null);
        assertEquals(1, tasks.size());
        assertEquals("10", tasks.get(0).getString("status"), tasks.get(0).getString("exp_msg"));
        assertEquals(BocNetTestSupport.MONTH.toString(), new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(tasks.get(0).getDate("trans_date")));
        DynamicObjectCollection details = QueryServiceHelper.query("reconciliation_detail",
                "reconciliation_no,feed_result,upload_flag,upload_file_name", null);
        assertEquals(2, details.size());
        for (DynamicObject detail : details) {
            assertEquals("Y", detail.getString("feed_result"));
            assertEquals("2", detail.getString("upload_flag"));
            assertTrue(detail.getString("upload_file_name").endsWith(".pdf"));
        }
        assertEquals(2, BocNetTestSupport.read("feedback.txt").trim().split("\n").length);
    }
}
