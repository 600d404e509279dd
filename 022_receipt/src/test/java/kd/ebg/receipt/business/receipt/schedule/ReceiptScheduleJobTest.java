/*
 * Drives the daily receipt schedule job against the tenant from ReceiptTenant, with bank plug-in
 * receipts registered per account in setUp before the tenant loads. One test checks which tasks a
 * tick creates, then ticks until the tasks settle and checks their receipts and upload flags. The
 * other removes the not_payment_allow switch and checks that neither schedule job creates tasks.
 * accounts() makes task lists comparable as strings.
 */
package kd.ebg.receipt.business.receipt.schedule;

import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.taskList;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ebg.receipt.banks.tst.dc.TstDcMetaDataImpl;
import kd.ebg.receipt.business.receipt.ReceiptTenant;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

class ReceiptScheduleJobTest {

    @TempDir
    Path dir;

    private final String userDir = System.getProperty("user.dir");

    @BeforeEach
    void setUp() throws Exception {
        // The receipt lists are keyed by account: 6001 gets two, 6002 and 7001 one each. These are
        // the counts checked after the run.
        TstDcMetaDataImpl.RECEIPTS.put("6001", java.util.Arrays.asList(new String[]{"S1", "10.00", "C"}, new String[]{"S2", "20.00", "D"}));
        TstDcMetaDataImpl.RECEIPTS.put("6002", Collections.singletonList(new String[]{"S3", "30.00", "C"}));
        TstDcMetaDataImpl.RECEIPTS.put("7001", Collections.singletonList(new String[]{"S9", "5.00", "C"}));
        ReceiptTenant.load(dir);
    }

    @AfterEach
    void tearDown() {
        // Puts back the user.dir property read when the instance was built.
        System.setProperty("user.dir", userDir);
    }

    /**
     * Sorting makes the string independent of query order; an empty list yields "".
     */
    static String accounts(List<DownloadListTask> tasks) {
        return tasks.stream().map(DownloadListTask::getAccNo).sorted().collect(Collectors.joining(","));
    }

    @Test
    void yesterdaysTasksRunThroughDownloadIntegrityAndMatch() throws Exception {
        // One tick only creates the tasks. The concatenation on OFF_DC and NOP_DC is empty only if
        // neither version got a task.
        tick(new ReceiptScheduleJob(), new HashMap<>());
        // a task per receipt account of each enabled version that has a plug-in
        assertEquals("6001,6002", accounts(taskList("TST_DC")));
        assertEquals("7001", accounts(taskList("TSU_DC")));
        assertEquals("", accounts(taskList("OFF_DC")) + accounts(taskList("NOP_DC")));
        assertTrue(taskList("TST_DC").stream().allMatch(t -> t.getTransDate().equals(LocalDate.now().minusDays(1))));

        // Ticks up to the bound of 6, stopping once every TST_DC task is FINISH and the single
        // TSU_DC task is at CHECKING.
        runUntil(ReceiptScheduleJob::new, new HashMap<>(), 6, n -> taskList("TST_DC").stream()
                .allMatch(t -> t.getStatus() == TaskStatus.FINISH.getId()) && taskList("TSU_DC").get(0).getStatus() == TaskStatus.CHECKING.getId());
        for (DownloadListTask task : taskList("TST_DC")) {
            // Expected receipt counts follow the RECEIPTS map: 2 for 6001 and 1 for 6002. Every
            // TST_DC task must also show UPLOAD_SUCCESS.
            assertEquals("6001".equals(task.getAccNo()) ? 2 : 1, assertFinished("TST_DC", task.getAccNo(), task.getReceiptNum()).size());
            assertEquals(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId(), task.getUploadFlag().intValue());
        }
        // no transaction details for 7001: held at the integrity check
        assertEquals(TaskStatus.CHECKING.getId(), taskList("TSU_DC").get(0).getStatus().intValue());
    }

    @Test
    void withTheNonPaymentSwitchOffNeitherJobCreatesTasks() throws Exception {
        // Deleting every not_payment_allow row turns the switch off. One tick of each job must
        // then leave both versions without tasks.
        DeleteServiceHelper.delete("aqap_object_properties", new QFilter[]{new QFilter("attr_key", "=", "not_payment_allow")});
        tick(new ReceiptScheduleJob(), new HashMap<>());
        tick(new TodayReceiptScheduleJob(), new HashMap<>());
        assertEquals("", accounts(taskList("TST_DC")) + accounts(taskList("TSU_DC")));
    }
}
