/*
 * Matches one download task's receipts as one step of the TaskActuator flow. preTask checks the
 * upload lock in the cache, fetches four services into fields, sets context and MDC, and moves a
 * CHECKED task to MATCHING. subProcess runs match only on a MATCHING task and rolls the task back
 * on error; afterTask updates the day's summary and clears the context. The MATCHING status is the
 * handoff between the two steps: a task reaching subProcess in any other status is logged and left
 * alone. match reads the receipts and two days of details, marks each receipt, saves the receipts,
 * deletes match JSON and writes the day-cut numbers, then writes the task's counts and FINISH.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.MDC;

/**
 * 回单匹配：matches the receipts of one checked download task with the account's transaction details
 * of the task's date by receipt number (detail_no of the receipt = receipt number of the detail).
 * <ul>
 * <li>preTask: skipped while the task's upload runs; CHECKED becomes MATCHING.</li>
 * <li>A receipt found among the day's details is matched (detail id set, receipt FINISH) and its
 * stored match JSON dropped; one found among the previous day's details under the previous date
 * (day cut) is matched the same way and gets that number, which is also written to the detail.
 * Every other receipt is marked not matched (FAIL) and FINISH; already matched receipts stay.</li>
 * <li>The task gets its counts (receipts, matched, transactions), redo 0 and FINISH. Its upload
 * flag is left as the upload set it; the retry step uploads what is left.</li>
 * <li>An error puts a MATCHING task back to CHECKED with the reason, so the next run matches
 * again.</li>
 * </ul>
 */
public class MatchTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(MatchTask.class);

    /**
     * These stay null until preTask gets past the cache check; subProcess and match rely on them.
     */
    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;
    private DetailInfoRepository detailInfoRepository;
    private EBCReceiptInfoJsonService receiptInfoJsonService;

    public MatchTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        // The upload of this task holds the key while it runs; matching waits for the next run.
        String cacheKey = String.format("upload_key_%s_%s", RequestContext.get().getAccountId(),
                Long.toString(receiptHandlerRequest.getTaskId()));
        // Only the exact value "uploading" stops the step; a missing or different value lets
        // matching go on.
        String value = CosmicCache.get(cacheKey);
        if (EBGStringUtils.isNotEmpty(value) && Objects.equals(value, "uploading")) {
            // Returning false here changes no status and sets no context.
            return false;
        }
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);

        String bankVersionId = receiptHandlerRequest.getBankVersion();
        // The task id serves as both business and request log sequence, so every log line of this
        // run carries it.
        long taskId = receiptHandlerRequest.getTaskId();
        EBContext.setContext(EBContext.builder()
                .customID(receiptHandlerRequest.getCustomId())
                .bankLoginID(receiptHandlerRequest.getBankLoginId())
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")
                .logRequestSeqID(taskId + "")
                .bizName("receipt")
                .build());
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", receiptHandlerRequest.getTransDate());
        // Only the account number is set on the context's account; its other fields stay unset.
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(receiptHandlerRequest.getAccNo());
        EBContext.getContext().setBankAcnt(bankAcnt);
        EBContext.getContext().setType("match");

        // A task that no longer exists ends the step after the context is dropped.
        DownloadListTask task = downloadTaskService.findById(taskId);
        if (task == null) {
            EBContext.destroy();
            return false;
        }
        // Only CHECKED moves to MATCHING. A task already MATCHING keeps that status and is still
        // matched, while any other status passes preTask but is skipped in subProcess.
        if (task.getStatus().intValue() == TaskStatus.CHECKED.getId()) {
            updateTaskStatus(task, TaskStatus.MATCHING.getId());
        }
        return true;
    }

    @Override
    public boolean afterTask() {
        String transDateStr = receiptHandlerRequest.getTransDate();
        // The summary for the request's batch and date is updated in every run that reaches
        // afterTask, whether match finished, failed or was skipped.
        ReceiptCommonAipUtil.handleReceiptInfo(receiptHandlerRequest.getCustomId(), receiptHandlerRequest.getBankVersion(),
                receiptHandlerRequest.getBatchSeqId(), LocalDateUtil.parserDate(transDateStr));
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        long taskId = receiptHandlerRequest.getTaskId();
        // Read again from storage, so the MATCHING status written in preTask is what gets checked.
        DownloadListTask task = downloadTaskService.findById(taskId);
        if (task.getStatus().intValue() != TaskStatus.MATCHING.getId()) {
            logger.info("回单匹配-任务：{}-状态：{}-不是匹配中，不处理", taskId, task.getStatus());
            return;
        }
        // Any Throwable, Errors included, is caught, so a failing match does not propagate out of
        // subProcess.
        try {
            match(task);
        } catch (Throwable e) {
            logger.error("回单匹配异常：" + e.getMessage(), e);
            // Reloaded so the rollback works on the stored state. If match had already written
            // FINISH before failing, the status is no longer MATCHING and nothing is rolled back.
            DownloadListTask rollbackTask = downloadTaskService.findById(taskId);
            if (rollbackTask.getStatus().intValue() == TaskStatus.MATCHING.getId()) {
                String message = String.format(ResManager.loadKDString("回单匹配异常：%s", "MatchTask_0", "ebg-receipt-business"),
                        e.getMessage());
                // The message is cut to its first 255 characters; for example, a 300-character
                // message keeps 255.
                rollbackTask.setExpmsg(message.length() > 255 ? message.substring(0, 255) : message);
                // updateTaskStatus also stamps the complete time on the rolled-back task.
                updateTaskStatus(rollbackTask, TaskStatus.CHECKED.getId());
            }
        }
    }

    private void match(DownloadListTask task) {
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();
        LocalDate transDate = task.getTransDate();
        // All receipts under the task id, including ones matched in an earlier run.
        List<DownloadListDetail> receipts = downloadListDetailService.selectByRefId(task.getId());
        List<DetailInfo> detailInfos = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, transDate, transDate);
        Map<String, DetailInfo> detailInfoMap = Maps.newHashMapWithExpectedSize(detailInfos.size());
        // Keyed by the detail's receipt number. When two details share a number, the later one in
        // the list wins, and a null number becomes a null key.
        detailInfos.forEach(o -> detailInfoMap.put(o.getReceiptNo(), o));
        // Details of the previous day, looked up only for a receipt that finds no detail on its
        // own day.
        List<DetailInfo> yesterdayDetails = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId,
                transDate.minusDays(1), transDate.minusDays(1));
        Map<String, DetailInfo> yesterdayDetailInfoMap = Maps.newHashMapWithExpectedSize(yesterdayDetails.size());
        yesterdayDetails.forEach(o -> yesterdayDetailInfoMap.put(o.getReceiptNo(), o));
        logger.info("回单匹配-任务：{}-账号：{}-日期：{}-回单数：{}-交易明细数：{}", task.getId(), accNo, transDate,
                receipts.size(), detailInfos.size());

        // Both dates are formatted the same way so the "-date-" segment of a receipt number can be
        // swapped below.
        String todayStr = LocalDateUtil.formatDate(transDate);
        String yesterdayStr = LocalDateUtil.formatDate(transDate.minusDays(1));
        // Ids of receipts matched in this run; their JSON is deleted only after all receipts are
        // saved.
        List<Long> matchedJsonIds = new ArrayList<>(16);
        List<DetailInfo> dailyCutDetails = new ArrayList<>(1);
        int matchNum = 0;
        for (DownloadListDetail receipt : receipts) {
            // Receipts matched earlier are counted but not changed, so their status, detail id and
            // time stay as they were.
            if (receipt.getMatchFlag() != null && receipt.getMatchFlag().intValue() == MatchStatusEnum.SUCCESS.getId()) {
                matchNum++;
                continue;
            }
            String receiptNo = receipt.getDetailNo();
            // A receipt without a number cannot match and ends up FAIL.
            DetailInfo detailInfo = receiptNo == null ? null : detailInfoMap.get(receiptNo);
            if (detailInfo == null && receiptNo != null) {
                // String.replace swaps every "-T-" for "-Y-", where T is the formatted transDate
                // and Y the day before; for example, A-T-B becomes A-Y-B. A number without a -T-
                // segment stays unchanged and is looked up as is in the previous day's map.
                String againReceiptNo = receiptNo.replace(String.format("-%s-", todayStr), String.format("-%s-", yesterdayStr));
                DetailInfo yesterdayDetail = yesterdayDetailInfoMap.get(againReceiptNo);
                if (yesterdayDetail != null) {
                    // The receipt keeps the rewritten number, and the detail goes into the list
                    // written back below.
                    receipt.setDetailNo(againReceiptNo);
                    yesterdayDetail.setReceiptNo(againReceiptNo);
                    dailyCutDetails.add(yesterdayDetail);
                    detailInfo = yesterdayDetail;
                }
            }
            // A matched receipt gets the detail's id as its link, and matchNum counts it together
            // with those matched earlier.
            if (detailInfo != null) {
                receipt.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
                receipt.setDetailId(detailInfo.getId());
                matchedJsonIds.add(receipt.getId());
                matchNum++;
            } else {
                // An unmatched receipt is still finished; RetryTask later retries receipts that
                // are not SUCCESS and have a number.
                receipt.setMatchFlag(MatchStatusEnum.FAIL.getId());
            }
            receipt.setStatus(TaskStatus.FINISH.getId());
            receipt.setCompleteTime(LocalDateTime.now());
        }
        // Saves every receipt of the task, including the earlier matched ones that were left
        // unchanged.
        downloadListDetailService.updateAll(receipts);
        // A matched receipt needs its match JSON no more.
        if (!matchedJsonIds.isEmpty()) {
            // The list holds receipt ids, which the JSON store takes as its detail id list.
            receiptInfoJsonService.deleteByDetailIdList(matchedJsonIds);
        }
        if (!dailyCutDetails.isEmpty()) {
            // Writes the day-cut receipt numbers back to the previous day's details.
            detailInfoRepository.updateBatchReceiptNo(dailyCutDetails);
        }

        // Tells whether details were pulled for this tenant, date and account; either this or any
        // detail found marks the detail flag as downloaded.
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(task.getCustomNo(), transDate, accNo);
        // receiptNum counts every receipt of the task, matched or not, while matchNum counts
        // SUCCESS ones, both earlier and new.
        task.setReceiptNum(receipts.size());
        task.setMatchNum(matchNum);
        // Counts only the day's details, not the previous day's details used for day cut.
        task.setTxDetailNum(detailInfos.size());
        // With no details but a recorded pull the flag is DOWNLOAD_SUCCESS; with no details and no
        // pull it is UN_DOWNLOAD.
        task.setDetailFlag(isPullDetail || !detailInfos.isEmpty() ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId()
                : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        task.setRedo(0);
        // FINISH is written last, after receipts and details, so an error before this point leaves
        // the task MATCHING for the rollback in subProcess.
        updateTaskStatus(task, TaskStatus.FINISH.getId());
        logger.info("回单匹配完成-任务：{}-账号：{}-日期：{}-回单数：{}-匹配成功数：{}", task.getId(), accNo, transDate,
                receipts.size(), matchNum);
    }

    private void updateTaskStatus(DownloadListTask task, Integer status) {
        // Stamps the complete time on every status change, including MATCHING and the rollback to
        // CHECKED, and writes the whole task through the service.
        task.setStatus(status);
        task.setCompleteTime(LocalDateTime.now());
        downloadTaskService.update(task);
    }

    @Override
    public boolean match() {
        // Handles MATCH requests only.
        return HandlerType.MATCH.getName().equals(receiptHandlerRequest.getType());
    }
}
