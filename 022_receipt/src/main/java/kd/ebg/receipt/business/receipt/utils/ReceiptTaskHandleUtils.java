/*
 * Keeps the stored receipt JSON records for download-list details in step with their latest JSON.
 * For each detail that carries JSON, the existing records for its id are deleted through
 * EBCReceiptInfoJsonService, then one new record is saved. The on-download variant first copies
 * JSON from freshly downloaded details onto the stored details with the same detail number. It
 * then passes only those matched details to the same delete-and-save step. A separate helper sorts
 * download tasks by their sort field in descending order.
 */
package kd.ebg.receipt.business.receipt.utils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptTaskHandleUtils {


    /**
     * Re-fetched from the Spring context on every getInstance call, not only when the instance is
     * first created.
     */
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService;
    private static ReceiptTaskHandleUtils instance;


    /**
     * Synchronized so only one thread creates the shared instance. init still runs on each call,
     * resetting the service reference.
     */
    public static synchronized ReceiptTaskHandleUtils getInstance() {
        if (instance == null) {
            instance = new ReceiptTaskHandleUtils();
        }
        instance.init();
        return instance;
    }

    public void init() {
        ebcReceiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    /**
     * 处理回单json数据记录
     * @param downloadListDetailList
     */
    public void handReceiptJsonRecord(List<DownloadListDetail> downloadListDetailList){
        // 先删除数据
        List<String> jsonIds = downloadListDetailList.stream().filter(downloadListDetail -> EBGStringUtils.isNotEmpty(downloadListDetail.getReceiptJson())).map(o -> Long.toString(o.getId())).collect(Collectors.toList());
        // Deleting by detail id before saving leaves one fresh record per detail instead of piling
        // up duplicates across runs. The ids are the detail ids as decimal strings.
        ebcReceiptInfoJsonService.deleteBatchByDetailId(jsonIds);
        // 再保存数据
        List<ReceiptJson> receiptJsons=new ArrayList<>(1);
        for (DownloadListDetail downloadListDetail:downloadListDetailList){
            if (EBGStringUtils.isNotEmpty(downloadListDetail.getReceiptJson())){
                ReceiptJson receiptJson=new ReceiptJson();
                receiptJson.setJson(downloadListDetail.getReceiptJson());
                receiptJson.setReceiptDetailId(downloadListDetail.getId()+"");
                // Each saved record is stamped with the current local time and carries the
                // detail's customNo alongside the JSON.
                receiptJson.setCreatetime(LocalDateTime.now());
                receiptJson.setCustomNo(downloadListDetail.getCustomNo());
                receiptJsons.add(receiptJson);
            }
        }
        ebcReceiptInfoJsonService.saveAll(receiptJsons);

    }

    /**
     * 下载完成后处理回单信息与详情
     *  @param listDetailsByDB
     * @param listDetailsByDownload*/
    public void handReceiptJsonRecordOnDownload(List<DownloadListDetail> listDetailsByDB, List<DownloadListDetail> listDetailsByDownload) {
        // Collectors.toMap throws IllegalStateException if two downloaded details share a
        // detailNo.
        Map<String, DownloadListDetail> downloadListDetailMap = listDetailsByDownload.stream().collect(Collectors
                .toMap(item -> item.getDetailNo(), item -> item));
        List<DownloadListDetail> handleList=new ArrayList<>(1);
        for (DownloadListDetail downloadListDetail:listDetailsByDB){
            if (EBGStringUtils.isNotEmpty(downloadListDetail.getDetailNo())&&downloadListDetailMap.containsKey(downloadListDetail.getDetailNo())){
                DownloadListDetail detail = downloadListDetailMap.get(downloadListDetail.getDetailNo());
                if (detail!=null&&EBGStringUtils.isNotEmpty(detail.getReceiptJson())){
                    // The downloaded JSON is written onto the stored detail object itself, so the
                    // caller's list entries are changed as well.
                    downloadListDetail.setReceiptJson(detail.getReceiptJson());
                    handleList.add(downloadListDetail);
                }
            }
        }
        handReceiptJsonRecord(handleList);

    }

    /**
     * 按照回单清单排序号逆序
     * @param downloadListTasks
     * @return
     */
    public List<DownloadListTask> sortDescTaskListBySort(List<DownloadListTask> downloadListTasks) {
        return downloadListTasks.stream().sorted(Comparator.comparing(DownloadListTask::getSort).reversed()).collect(Collectors.toList());
    }
}
