/*
 * Registers one receipt each for accounts 6001 and 6002, loads the tenant, and runs
 * TodayReceiptScheduleJob through runUntil. The stop condition needs n of at least 3 and every
 * TST_DC task at CHECKING. It then checks that only TST_DC got tasks, each for today with the
 * today flag and one receipt. Account lists are compared with ReceiptScheduleJobTest.accounts.
 */
package kd.ebg.receipt.business.receipt.schedule;

import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.taskList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.tst.dc.TstDcMetaDataImpl;
import kd.ebg.receipt.business.receipt.ReceiptTenant;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

class TodayReceiptScheduleJobTest {

    @TempDir
    Path dir;

    private final String userDir = System.getProperty("user.dir");

    @AfterEach
    void tearDown() {
        // Puts back the user.dir property read when the instance was built.
        System.setProperty("user.dir", userDir);
    }

    @Test
    void todaysTasksForLoginsWithTodayReceiptsAreDownloadedAndWaitForTheDaysDetails() throws Exception {
        TstDcMetaDataImpl.RECEIPTS.put("6001", Collections.singletonList(new String[]{"T1", "1.00", "C"}));
        TstDcMetaDataImpl.RECEIPTS.put("6002", Collections.singletonList(new String[]{"T2", "2.00", "D"}));
        ReceiptTenant.load(dir);
        // Besides the all-CHECKING check, the condition needs n >= 3, so it cannot pass on the
        // earliest calls.
        runUntil(TodayReceiptScheduleJob::new, new HashMap<>(), 6,
                n -> n >= 3 && taskList("TST_DC").stream().allMatch(t -> t.getStatus() == TaskStatus.CHECKING.getId()));
        // only TST_DC-1 supports today's receipts; no past-date tasks from this job
        assertEquals("6001,6002", ReceiptScheduleJobTest.accounts(taskList("TST_DC")));
        assertEquals("", ReceiptScheduleJobTest.accounts(taskList("TSU_DC")));
        // Each task must carry today's date, a today flag of 1 and exactly the one receipt
        // registered for its account.
        for (DownloadListTask task : taskList("TST_DC")) {
            assertEquals(LocalDate.now(), task.getTransDate());
            assertEquals(1, task.getTodaysFlag());
            assertEquals(1, receipts(task.getId()).size());
            // no transaction details of today yet: held at the integrity check
            assertEquals(TaskStatus.CHECKING.getId(), task.getStatus().intValue());
        }
    }
}
