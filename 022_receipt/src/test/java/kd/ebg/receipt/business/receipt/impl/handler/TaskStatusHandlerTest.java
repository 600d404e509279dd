/*
 * Loads tenant t1 with chosen tasks, runs TaskStatusHandler once and reads the tasks back by id to
 * check how stuck and retrying tasks move. Task helper arguments are id, account record, status,
 * redo, days back of trans date and hours since the last change.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.detail;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.receipt;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.business.receipt.ReceiptTenant;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

class TaskStatusHandlerTest {

    /**
     * The numeric status values written into task rows and read back through getStatus.
     */
    private static final int CREATE = 1, PROCESSING = 2, COMPLETED = 3, DOWNLOADING = 4, RETRYING = 6, FINISH = 10, FAILED = 11;

    @TempDir
    Path dir;

    /**
     * Captured before the test because loading the tenant sets user.dir, and restored after each
     * test.
     */
    private final String userDir = System.getProperty("user.dir");

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * Empty params: no version list is given to the step.
     */
    private static void runStatusStep() {
        TaskStatusHandler handler = new TaskStatusHandler(HandlerType.STATUS.getName());
        handler.setParamsMap(new HashMap<>());
        handler.process();
    }

    private static DownloadListTask find(long id) {
        return SpringContextUtil.getBean(DownloadTaskService.class).findById(id);
    }

    @Test
    void tasksStuckInAStepLongerThanRetryHourAreSetBack() throws Exception {
        // Tasks 1 and 3 were last changed 7 hours ago, and task 2 only 1 hour ago.
        ReceiptTenant.load(dir,
                task(1, 40, PROCESSING, 0, 2, 7),
                receipt(11, 1, 40, 2, "uploading", 0, 1),
                task(2, 40, PROCESSING, 0, 3, 1),
                task(3, 40, DOWNLOADING, 0, 4, 7));
        runStatusStep();
        // Stuck in PROCESSING, task 1 goes back to CREATE, while task 3, stuck in DOWNLOADING,
        // goes back to COMPLETED; recent task 2 stays as it was.
        assertEquals(CREATE, find(1).getStatus().intValue());
        // a receipt left uploading by the set-back task is uploaded again
        assertEquals(0, receipts(1).get(0).getUploadFlag().intValue());
        assertEquals(PROCESSING, find(2).getStatus().intValue());
        assertEquals(COMPLETED, find(3).getStatus().intValue());
    }

    @Test
    void retryingTasksAreRedoneUntilTheRedoLimit() throws Exception {
        ReceiptTenant.load(dir,
                task(1, 40, RETRYING, 0, 5, 1),
                receipt(11, 1, 40, 5, "kept", 1, 2),
                receipt(12, 1, 40, 5, "dropped", 0, 0),
                task(2, 41, RETRYING, 3, 2, 1),
                detail(21, "6002", 2, "6002-x"),
                task(3, 41, RETRYING, 3, 3, 1));
        // Task 1 has redo 0, and tasks 2 and 3 have redo 3. Detail 21 is on 6002 two days back,
        // which matches task 2's date but not task 3's.
        runStatusStep();

        DownloadListTask redo = find(1);
        assertEquals(CREATE, redo.getStatus().intValue());
        assertEquals(1, redo.getRedo().intValue());
        // only receipts matched and uploaded survive a redo
        assertEquals(1, receipts(1).size());
        assertEquals("kept", receipts(1).get(0).getDetailNo());

        DownloadListTask exhausted = find(2);
        assertEquals(FAILED, exhausted.getStatus().intValue());
        assertEquals(4, exhausted.getRedo().intValue());
        // Redo goes from 3 to 4, and the failure message refers to reaching 3 attempts.
        assertTrue(exhausted.getExpmsg().contains("达到3次"), exhausted.getExpmsg());
        // no transactions that day: nothing was missing
        assertEquals(FINISH, find(3).getStatus().intValue());
    }
}
