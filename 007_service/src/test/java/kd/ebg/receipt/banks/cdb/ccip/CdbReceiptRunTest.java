package kd.ebg.receipt.banks.cdb.ccip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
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
 * The receipt run against the CDB stand-in: sign-in, the paged receipt list, file requests and downloads
 * through the front machine, match and upload; the bank's refusal of an unknown account is the task's error.
 */
class CdbReceiptRunTest {

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts() throws Exception {
        CdbTestSupport.start();
        CdbTestSupport.tenant();
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        for (int run = 0; run < 5; run++) {
            CdbTestSupport.run();
            DownloadListTask a = CdbTestSupport.task(CdbTestSupport.ACC_A);
            if (a != null && a.getStatus() == TaskStatus.FINISH.getId()) {
                break;
            }
        }
        DownloadListTask a = CdbTestSupport.task(CdbTestSupport.ACC_A);
        assertNotNull(a);
        assertEquals(TaskStatus.FINISH.getId(), a.getStatus().intValue(), a.getExpmsg());
        assertEquals(3, a.getReceiptNum().intValue());
        assertEquals(3, a.getMatchNum().intValue());
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(a.getId());
        TreeSet<String> names = new TreeSet<>();
        for (DownloadListDetail receipt : receipts) {
            names.add(receipt.getFileName());
            assertEquals(MatchStatusEnum.SUCCESS.getId(), receipt.getMatchFlag().intValue(), receipt.getDetailNo());
            assertEquals(UploadStatusEnum.UPLOAD_SUCCESS.getId(), receipt.getUploadFlag().intValue());
        }
        String prefix = CdbTestSupport.ACC_A + "_" + CdbTestSupport.DAY + "_V" + CdbTestSupport.DAY;
        assertEquals("[" + prefix + "01.pdf, " + prefix + "02.pdf, " + prefix + "03.pdf]", names.toString());

        DownloadListTask unknown = CdbTestSupport.task(CdbTestSupport.ACC_UNKNOWN);
        assertTrue(unknown.getExpmsg().contains("E20001"), unknown.getExpmsg());
    }
}
