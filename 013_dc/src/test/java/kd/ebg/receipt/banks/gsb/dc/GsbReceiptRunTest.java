package kd.ebg.receipt.banks.gsb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;

import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.Test;

/**
 * The receipt run against the GSB stand-in: bill list, file requests, files through the front-machine proxy,
 * match and upload; the bank's refusal of an unknown account is the task's error.
 */
class GsbReceiptRunTest {

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts() throws Exception {
        GsbTestSupport.start();
        GsbTestSupport.tenant();
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        for (int run = 0; run < 5; run++) {
            GsbTestSupport.run();
            DownloadListTask a = GsbTestSupport.task(GsbTestSupport.ACC_A);
            if (a != null && a.getStatus() == TaskStatus.FINISH.getId()) {
                break;
            }
        }
        DownloadListTask a = GsbTestSupport.task(GsbTestSupport.ACC_A);
        assertNotNull(a);
        assertEquals(TaskStatus.FINISH.getId(), a.getStatus().intValue(), a.getExpmsg());
        assertEquals(3, a.getReceiptNum().intValue());
        assertEquals(3, a.getMatchNum().intValue());
        TreeSet<String> names = new TreeSet<>();
        for (DownloadListDetail receipt : SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(a.getId())) {
            names.add(receipt.getFileName());
            assertEquals(MatchStatusEnum.SUCCESS.getId(), receipt.getMatchFlag().intValue(), receipt.getDetailNo());
            assertEquals(UploadStatusEnum.UPLOAD_SUCCESS.getId(), receipt.getUploadFlag().intValue());
        }
        String prefix = GsbTestSupport.ACC_A + "_" + GsbTestSupport.DAY + "_GS" + GsbTestSupport.DAY + "00000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]", names.toString());

        DownloadListTask unknown = GsbTestSupport.task(GsbTestSupport.ACC_UNKNOWN);
        assertTrue(unknown.getExpmsg().contains("账号不存在"), unknown.getExpmsg());
    }
}
