/*
 * Runs the integrity handler on receipt download tasks laid out in a temporary tenant, and checks
 * the state each task ends in. check() reads a stored task and builds an INTEGRITY request for
 * tenant t1 on login TST_DC-1 from that task's account, date and batch number. It then runs the
 * task the factory returns and reads the row again. The single test loads five scenarios in one
 * tenant and checks them in order of task id. tearDown restores the user.dir property so a change
 * made during a test does not reach later tests.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.detail;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.receipt;
import static kd.ebg.receipt.business.receipt.ReceiptTenant.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.ReceiptTenant;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

class IntegrityTaskTest {

    /**
     * Raw status ids compared with getStatus(). CREATE, DOWNLOADED and FINISH equal the
     * TaskStatusEnum ids 1, 5 and 10; CHECKING and CHECKED (7 and 8) have no entry in that enum.
     */
    private static final int CREATE = 1, DOWNLOADED = 5, CHECKING = 7, CHECKED = 8, FINISH = 10;

    @TempDir
    Path dir;

    /**
     * Read when the test instance is built, before the test body runs, so tearDown has the value
     * to put back.
     */
    private final String userDir = System.getProperty("user.dir");

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * The tenant, version and login are fixed, so this works only for tasks loaded for t1 under
     * TST_DC. The result is a fresh read after run(), which holds the status and flags the handler
     * wrote; the object read before the run would be stale.
     */
    private static DownloadListTask check(long taskId) {
        DownloadTaskService service = SpringContextUtil.getBean(DownloadTaskService.class);
        DownloadListTask task = service.findById(taskId);
        ReceiptHandlerRequest request = new ReceiptHandlerRequest();
        request.setType(HandlerType.INTEGRITY.getName());
        request.setCustomId("t1");
        request.setBankVersion("TST_DC");
        request.setBankLoginId("TST_DC-1");
        request.setTaskId(taskId);
        request.setAccNo(task.getAccNo());
        request.setTransDate(LocalDateUtil.formatDate(task.getTransDate()));
        request.setBatchSeqId(task.getBatchNo());
        TaskFactory.getTask(request).run();
        return service.findById(taskId);
    }

    @Test
    void receiptsAreCheckedAgainstTheDaysTransactions() throws Exception {
        // All five scenarios share one load. The sync record is dated six days back and covers
        // account 6001, matching the 6 carried by tasks 3 and 4. The detail_search_date property
        // is seven days back, while task 5 carries 9.
        ReceiptTenant.load(dir,
                // as many receipts as transactions
                task(1, 40, DOWNLOADED, 0, 5, 1), receipt(11, 1, 40, 5, "A1", 0, 0), receipt(12, 1, 40, 5, "A2", 0, 0),
                detail(13, "6001", 5, "A1"), detail(14, "6001", 5, "A2"),
                // fewer receipts than transactions
                task(2, 41, DOWNLOADED, 0, 5, 1), receipt(21, 2, 41, 5, "B1", 0, 0), receipt(22, 2, 41, 5, "Bx", 0, 0),
                detail(23, "6002", 5, "B1"), detail(24, "6002", 5, "B2"), detail(25, "6002", 5, "B3"),
                // no transactions, and the day's details were pulled
                task(3, 40, DOWNLOADED, 0, 6, 1), receipt(31, 3, 40, 6, "C1", 0, 0),
                "aqap_detail_sync_record|{\"id\":32,\"custom_id\":\"t1\",\"acc_no\":\"6001\",\"sync_date\":\"" + LocalDate.now().minusDays(6) + "\"}",
                // no transactions, details not pulled yet
                task(4, 41, DOWNLOADED, 0, 6, 1), receipt(41, 4, 41, 6, "D1", 0, 0),
                // before the version's earliest detail date
                task(5, 41, DOWNLOADED, 0, 9, 1), receipt(51, 5, 41, 9, "E1", 0, 0),
                "aqap_object_properties|{\"id\":52,\"object_name\":\"bank_version\",\"object_id\":\"TST_DC\",\"custom_id\":\"t1\","
                        + "\"attr_key\":\"detail_search_date\",\"attr_value\":\"" + LocalDate.now().minusDays(7) + "\"}");

        // Task 1 has receipts A1 and A2, and each matches one of the two details on 6001, so the
        // counts agree and the task reaches CHECKED.
        assertEquals(CHECKED, check(1).getStatus().intValue());

        // Task 2 has three details (B1 to B3) but only one matching receipt, because Bx matches
        // none. The task goes back to CREATE with the push-defect type.
        DownloadListTask shortTask = check(2);
        assertEquals(CREATE, shortTask.getStatus().intValue());
        assertEquals(ReceiptDefectTypeEnum.PUSH_DEFECT_RECEIPT.getCode(), shortTask.getDefectType());
        // the matching receipt is kept as matched, the other is dropped for the new download
        assertEquals(1, receipts(2).size());
        assertEquals(MatchStatusEnum.SUCCESS.getId(), receipts(2).get(0).getMatchFlag().intValue());

        // Task 3 has no details on its date, but a sync record exists for its account. The task
        // ends FINISH with detail flag DOWNLOAD_SUCCESS, and its lone receipt C1 is marked FAIL
        // because it has nothing to match.
        DownloadListTask noTransactions = check(3);
        assertEquals(FINISH, noTransactions.getStatus().intValue());
        assertEquals(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId(), noTransactions.getDetailFlag().intValue());
        DownloadListDetail unmatched = receipts(3).get(0);
        assertEquals(MatchStatusEnum.FAIL.getId(), unmatched.getMatchFlag().intValue());

        // Task 4 has neither details nor a sync record and is held at CHECKING. Task 5 reaches
        // CHECKED with no details at all.
        assertEquals(CHECKING, check(4).getStatus().intValue());
        assertEquals(CHECKED, check(5).getStatus().intValue());
    }
}
