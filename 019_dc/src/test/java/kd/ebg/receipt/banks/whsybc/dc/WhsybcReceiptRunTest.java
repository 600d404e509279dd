package kd.ebg.receipt.banks.whsybc.dc;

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
 * The receipt run against the WHSYBC stand-in: signed list pages, download URLs, files, match and upload; the
 * bank's refusal of an unknown account is the task's error.
 */
class WhsybcReceiptRunTest {

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts() throws Exception {
        WhsybcTestSupport.start();
        WhsybcTestSupport.tenant();
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        for (int run = 0; run < 5; run++) {
            WhsybcTestSupport.run();
            DownloadListTask a = WhsybcTestSupport.task(WhsybcTestSupport.ACC_A);
            if (a != null && a.getStatus() == TaskStatus.FINISH.getId()) {
                break;
            }
        }
        DownloadListTask a = WhsybcTestSupport.task(WhsybcTestSupport.ACC_A);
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
        String prefix = WhsybcTestSupport.ACC_A + "_" + WhsybcTestSupport.DAY + "_WH" + WhsybcTestSupport.DAY + "000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]", names.toString());

        DownloadListTask unknown = WhsybcTestSupport.task(WhsybcTestSupport.ACC_UNKNOWN);
        assertTrue(unknown.getExpmsg().contains("E1001"), unknown.getExpmsg());
    }
}
