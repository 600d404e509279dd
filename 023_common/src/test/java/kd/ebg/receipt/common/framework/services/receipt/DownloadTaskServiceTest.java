/*
 * Each test loads common-tenant.json, whose @Dn-@ dates place tasks 41 to 44 on days relative to
 * today, and then takes DownloadTaskService from the container. The first test checks the finders'
 * filters and order. The second builds tasks for missing days, saves them and updates one.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.receipt.common.TestTenant;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

class DownloadTaskServiceTest {

    @TempDir
    Path dir;

    private DownloadTaskService service;

    @BeforeEach
    void setUp() throws Exception {
        TestTenant.load(dir, "common-tenant.json");
        // The service is a container singleton shared by every test; the data each test sees comes
        // from the load just before.
        service = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Ids are joined in list order, so the assertions also check sorting, as in "42,41".
     */
    private static String ids(List<DownloadListTask> tasks) {
        return tasks.stream().map(t -> String.valueOf(t.getId())).collect(Collectors.joining(","));
    }

    @Test
    void findersFilterByTenantVersionStatusAndDate() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // highest sort first; other tenant and other status left out
        assertEquals("42,41", ids(service.findByCustomIdAndStatusListAndBankVersion("t1", Arrays.asList(1, 3), "TST_DC")));
        // This finder returns the same two tasks in the opposite order.
        assertEquals("41,42", ids(service.findByBankVersionIDAndTransDateAndCustomId("TST_DC", yesterday, "t1")));
        assertEquals("44", ids(service.findByCoustomIdAndStatusListAndBankVersionAndTransDate("t1", Arrays.asList(10, 11),
                "TST_DC", LocalDate.now())));
        // findByStatus takes no tenant, only the status.
        assertEquals("43,44", ids(service.findByStatus(TaskStatusEnum.FINISH.getId())));
    }

    @Test
    void newTasksOnlyForMissingDaysAndUpdatesKeepReferences() {
        DynamicObject account = BankAcntRepository.getInstance().findDataByAccNoAndCustomId("6001", "t1");
        // Four days are in range, from three days ago to today inclusive, so with three already
        // covered exactly one task is expected.
        List<DownloadListTask> existing = service.findByAccNoAndBankVersionIDAndTransDateBetween("6001", "TST_DC",
                LocalDate.now().minusDays(3), LocalDate.now());
        List<DynamicObject> created = new ArrayList<>();
        Map<LocalDate, String> batchNos = new HashMap<>();
        // Batch numbers are looked up by task date; only the missing day needs one.
        batchNos.put(LocalDate.now().minusDays(3), "B3");
        service.buildReceiptTaskDynamicObjects(existing, "6001", created, "TST_DC", LocalDate.now().minusDays(3),
                LocalDate.now(), account, "t1", batchNos);
        // days 1, 2 and 0 have tasks already
        assertEquals(1, created.size());
        // buildReceiptTaskDynamicObjects only fills the list; the task is stored here, so the
        // finder below can see it.
        SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class).batchSave(created.toArray(new DynamicObject[0]));

        DownloadListTask task = service.findByBankVersionIDAndTransDateAndCustomId("TST_DC", LocalDate.now().minusDays(3), "t1").get(0);
        assertEquals("B3", task.getBatchNo());
        // The login id was not passed in; it is filled in while the task is built.
        assertEquals("TST_DC-1", task.getBankLoginId());
        assertEquals(Integer.valueOf(TaskStatusEnum.CREATE.getId()), task.getStatus());

        task.setStatus(TaskStatusEnum.FAILED.getId());
        task.setDefectType(ReceiptDefectTypeEnum.NULL.getCode());
        service.update(task);
        DownloadListTask failed = service.findById(task.getId());
        // The reread task still has its account number, so update keeps the fields the test did
        // not change.
        assertEquals("6001", failed.getAccNo());
        assertEquals(Integer.valueOf(TaskStatusEnum.FAILED.getId()), failed.getStatus());
        // a failed task without receipts is not "no receipts" but another defect
        assertEquals(ReceiptDefectTypeEnum.OTHER.getCode(), failed.getDefectType());
    }
}
