/*
 * Retries one FINISH task as one step of the TaskActuator flow. preTask checks the upload lock in
 * the cache and fetches four services. It goes on only for a FINISH task whose upload flag is
 * UN_UPLOAD or UPLOAD_PROCESSING, and then sets the context and MDC. subProcess rematches first
 * and then hands the same task object to DownLoadTask.upload; afterTask updates the day's summary
 * and clears the context. A failure in rematch is logged and does not stop the upload. Only the
 * task's own date is searched, so unlike MatchTask no day-cut number is rewritten here.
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
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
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
 * 回单重试：finishes the work left on a FINISH task whose upload is not complete (upload flag not
 * uploaded or partly uploaded).
 * <ul>
 * <li>preTask: skipped while the task's upload runs, or when the task is no longer FINISH with a
 * pending upload.</li>
 * <li>Receipts still not matched (FAIL) are matched again with the account's transaction details of
 * the date, which may have arrived after the first match; the task's match count is refreshed.</li>
 * <li>The receipts not uploaded yet are uploaded again (ReceiptUploadTask in this thread). The
 * upload keeps its own rules: its retry count per receipt, the task's upload flag and count, and
 * a task whose files are gone is set back (CREATE or COMPLETED by bank) to be downloaded again.</li>
 * </ul>
 */
public class RetryTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(RetryTask.class);

    /**
     * Set in preTask before the task checks, so they are in place whenever preTask returns true.
     */
    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;
    private DetailInfoRepository detailInfoRepository;
    private EBCReceiptInfoJsonService receiptInfoJsonService;

    public RetryTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        String cacheKey = String.format("upload_key_%s_%s", RequestContext.get().getAccountId(),
                Long.toString(receiptHandlerRequest.getTaskId()));
        // Same key format as MatchTask, built from the account id and task id; the value
        // "uploading" ends the step before any context is set.
        String value = CosmicCache.get(cacheKey);
        if (EBGStringUtils.isNotEmpty(value) && Objects.equals(value, "uploading")) {
            return false;
        }
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);

        long taskId = receiptHandlerRequest.getTaskId();
        // Read fresh here; a missing task or one whose status is not FINISH ends the step without
        // context.
        DownloadListTask task = downloadTaskService.findById(taskId);
        if (task == null || task.getStatus().intValue() != TaskStatus.FINISH.getId()) {
            return false;
        }
        // A null upload flag counts as UN_UPLOAD, so a task never given a flag is still retried.
        // Any flag other than UN_UPLOAD or UPLOAD_PROCESSING returns false.
        int uploadFlag = task.getUploadFlag() == null ? UploadTaskStatusEnum.UN_UPLOAD.getId() : task.getUploadFlag().intValue();
        if (uploadFlag != UploadTaskStatusEnum.UN_UPLOAD.getId() && uploadFlag != UploadTaskStatusEnum.UPLOAD_PROCESSING.getId()) {
            return false;
        }
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        // Reached only for a task that will be retried, with the task id as both log sequences.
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
        // Only the account number is set on the context's account.
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(receiptHandlerRequest.getAccNo());
        EBContext.getContext().setBankAcnt(bankAcnt);
        EBContext.getContext().setType("retry");
        return true;
    }

    @Override
    public boolean afterTask() {
        // Updates the summary for the request's batch and date in every run that reaches
        // afterTask.
        ReceiptCommonAipUtil.handleReceiptInfo(receiptHandlerRequest.getCustomId(), receiptHandlerRequest.getBankVersion(),
                receiptHandlerRequest.getBatchSeqId(), LocalDateUtil.parserDate(receiptHandlerRequest.getTransDate()));
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        long taskId = receiptHandlerRequest.getTaskId();
        // Read again here, because preTask keeps no copy of the task.
        DownloadListTask task = downloadTaskService.findById(taskId);
        logger.info("回单重试-任务：{}-账号：{}-日期：{}-上传状态：{}", taskId, task.getAccNo(), task.getTransDate(), task.getUploadFlag());
        // rematch changes this same task object in memory, so the upload below sees the refreshed
        // counts.
        try {
            rematch(task);
        } catch (Throwable e) {
            // Any Throwable is only logged, so the upload below always runs.
            logger.error("回单重试-重新匹配异常：" + e.getMessage(), e);
        }
        // A new DownLoadTask built from the same request uploads on this thread; its outcome is
        // not checked here.
        new DownLoadTask(receiptHandlerRequest).upload(task);
    }

    private void rematch(DownloadListTask task) {
        List<DownloadListDetail> receipts = downloadListDetailService.selectByRefId(task.getId());
        List<DownloadListDetail> unMatched = new ArrayList<>(16);
        int matchNum = 0;
        for (DownloadListDetail receipt : receipts) {
            // A null match flag counts as SATRT, so such a receipt is treated as not matched.
            int matchFlag = receipt.getMatchFlag() == null ? MatchStatusEnum.SATRT.getId() : receipt.getMatchFlag().intValue();
            if (matchFlag == MatchStatusEnum.SUCCESS.getId()) {
                matchNum++;
            } else if (EBGStringUtils.isNotEmpty(receipt.getDetailNo())) {
                unMatched.add(receipt);
            }
        }
        // With nothing to rematch, nothing is written and the task's counts stay as MatchTask left
        // them.
        if (unMatched.isEmpty()) {
            return;
        }
        LocalDate transDate = task.getTransDate();
        // Only the task's own date is read; details booked on the previous day are not looked up
        // here.
        List<DetailInfo> detailInfos = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(task.getAccNo(),
                task.getBankVersionId(), transDate, transDate);
        Map<String, DetailInfo> detailInfoMap = Maps.newHashMapWithExpectedSize(detailInfos.size());
        // Keyed by receipt number; when two details share a number, the later one wins.
        detailInfos.forEach(o -> detailInfoMap.put(o.getReceiptNo(), o));
        List<DownloadListDetail> matched = new ArrayList<>(unMatched.size());
        List<Long> matchedIds = new ArrayList<>(unMatched.size());
        for (DownloadListDetail receipt : unMatched) {
            DetailInfo detailInfo = detailInfoMap.get(receipt.getDetailNo());
            if (detailInfo != null) {
                // A newly matched receipt gets the detail id, FINISH and a new complete time, as
                // in MatchTask.
                receipt.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
                receipt.setDetailId(detailInfo.getId());
                receipt.setStatus(TaskStatus.FINISH.getId());
                receipt.setCompleteTime(LocalDateTime.now());
                matched.add(receipt);
                matchedIds.add(receipt.getId());
            }
        }
        // When no detail was found, nothing is written and matchNum and txDetailNum stay
        // unchanged.
        if (matched.isEmpty()) {
            return;
        }
        // Only the newly matched receipts are saved, and only their JSON is deleted.
        downloadListDetailService.updateAll(matched);
        receiptInfoJsonService.deleteByDetailIdList(matchedIds);
        // For example, 3 already matched plus 2 matched now gives matchNum 5; receiptNum is left
        // unchanged.
        task.setMatchNum(matchNum + matched.size());
        // Refreshed to the day's current detail count, which may have grown since the first match.
        task.setTxDetailNum(detailInfos.size());
        downloadTaskService.update(task);
        logger.info("回单重试-任务：{}-重新匹配成功数：{}", task.getId(), matched.size());
    }

    @Override
    public boolean match() {
        // Handles RETRY requests only.
        return HandlerType.RETRY.getName().equals(receiptHandlerRequest.getType());
    }
}
