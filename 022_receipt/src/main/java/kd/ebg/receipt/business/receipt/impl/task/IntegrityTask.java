/*
 * Runs the integrity check for one receipt download task by comparing the task's downloaded
 * receipt list entries with the account's transaction details for the task date. preTask stops
 * when the task is flagged as uploading; otherwise it resolves the services, sets up the logging
 * context and the retry limit, and moves a downloaded task to checking. subProcess reads the
 * fields preTask set, so it depends on preTask having run. It then finishes, checks, or resets the
 * task to created so it is downloaded again, with a per-account-and-date cache counter limiting
 * the resets. afterTask clears the logging context.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.service.properties.ObjectPropertyService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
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
 * Actuator for integrity requests; match selects it, and preTask, subProcess and afterTask work
 * through the shared receiptHandlerRequest and the fields below.
 */
public class IntegrityTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(IntegrityTask.class);


    /**
     * The service and repository fields stay null until preTask fetches them from the Spring
     * context; subProcess and the update helpers dereference them.
     */
    private DownloadTaskService downloadTaskService;

    private DownloadListDetailService downloadListDetailService;

    private DetailInfoRepository detailInfoRepository;

    public EBCReceiptInfoJsonService receiptInfoJsonService;

    /**
     * 默认检查次数
     */
    private int checkReceiptNum = 3;


    public IntegrityTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        // The flag is keyed by the current account id plus the task id, so an upload of the same
        // task marks it busy for this check.
        String cacheKey = String.format("upload_key_%s_%s", RequestContext.get().getAccountId(), Long.toString(receiptHandlerRequest.getTaskId()));
        String value = CosmicCache.get(cacheKey);
        // Only the exact value "uploading" blocks the run; in that case preTask returns false
        // before resolving any service or touching the context.
        if (StringUtils.isNotEmpty(value) && Objects.equals(value, "uploading")) {
            return false;
        }

        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);

        String bankVersionId = receiptHandlerRequest.getBankVersion();

        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        receiptHandlerRequest.getBatchSeqId();
        long taskId = receiptHandlerRequest.getTaskId();
        String transDate = receiptHandlerRequest.getTransDate();

        // The task id serves as both the business and the request sequence id, so every log line
        // of this run can be traced back to the task.
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")
                .logRequestSeqID(taskId + "")
                .bizName("receipt")
                .build());
        // These MDC keys are removed again in afterTask.
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDate);
        //传播账号体系
        String accNo = receiptHandlerRequest.getAccNo();
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        // Only the account number is set on the context account; no other account fields are
        // filled in.
        EBContext.getContext().setBankAcnt(bankAcnt);

        ReceiptSystemProperties receiptSystemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        // Replaces the default of 3 with the configured retry count. subProcess resets a task only
        // while its stored check counter is at most this value.
        checkReceiptNum = receiptSystemProperties.getRetryingNum();

        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        //下载成功状态直接转完整性检查中
        if (downloadListTask.getStatus().intValue() == TaskStatus.DOWNLOADED.getId()) {
            // Only a DOWNLOADED task moves to CHECKING. Tasks in any other status keep their
            // status here.
            updateTaskStatus(downloadListTask, TaskStatus.CHECKING.getId());
        }
        EBContext.getContext().setType("integrity");
        return true;
    }

    @Override
    public boolean afterTask() {
        // Clears the MDC keys and destroys the EBContext so that a reused thread does not carry
        // this task's values into the next run.
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    /**
     * Mutates the given task, stamps the completion time with the current time and persists it. It
     * is used for every task transition, including rewriting the same status.
     */
    public void updateTaskStatus(DownloadListTask downloadListTask, Integer status) {
        downloadListTask.setStatus(status);
        downloadListTask.setCompleteTime(LocalDateTime.now());
        downloadTaskService.update(downloadListTask);
    }


    @Override
    public void subProcess() {

        logger.info("任务执行器：完整度检查任务");

        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String accNo = receiptHandlerRequest.getAccNo();

        long taskId = receiptHandlerRequest.getTaskId();

        // Reloads the task so that the status written by preTask is seen.
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        String customId = downloadListTask.getCustomNo();
        LocalDate transDate = downloadListTask.getTransDate();
        logger.info("任务执行器：完整度检查任务-{}-{}", accNo, transDate);

        // 下载列表明细
        List<DownloadListDetail> downloadListDetailList = downloadListDetailService.selectByRefId(taskId);

        // 交易明细
        List<DetailInfo> detailInfoList = detailInfoRepository.
                findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, transDate, transDate);

        // Keyed by receipt number; when two details share a number, the later one replaces the
        // earlier.
        Map<String, DetailInfo> detailInfoMap = Maps.newHashMapWithExpectedSize(detailInfoList.size());

        detailInfoList.forEach(o -> {
            detailInfoMap.put(o.getReceiptNo(), o);
        });


        // 交易明细（昨天）
        List<DetailInfo> yesterdayDetails = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo,
                bankVersionId, transDate.minusDays(1), transDate.minusDays(1));

        logger.info("匹配回单任务-{}-{}-明细数量：{}", accNo, transDate, detailInfoList.size());
        // The previous day's details are used only by the daily-cut matching in the empty-details
        // branch.
        Map<String, DetailInfo> yesterdayDetailInfoMap = Maps.newHashMapWithExpectedSize(yesterdayDetails.size());
        yesterdayDetails.forEach(o -> {
            yesterdayDetailInfoMap.put(o.getReceiptNo(), o);
        });

        logger.info("任务执行器：完整度检查任务-{}-{}-交易明细数量：{} 回单数量：{}", accNo, transDate, detailInfoList.size(), downloadListDetailList.size());


        // Tells whether the detail pull has been recorded for this customer, date and account; it
        // decides between closing the task and waiting.
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(customId, downloadListTask.getTransDate(), accNo);
        logger.info("任务执行器：完整度检查任务-{}-{}-交易明细数量：{}-是否拉取过流水：{}", accNo, transDate, detailInfoList.size(), isPullDetail);

        // 交易日早于银行明细查询起始日时，直接标记检查完成
        ObjectPropertyService objectPropertyService = ObjectPropertyService.getInstance();
        String bankVersionID = receiptHandlerRequest.getBankVersion();
        // An empty value skips the cutoff. Removing dashes lets both the dashed and the compact
        // year-month-day forms parse with BASIC_ISO_DATE.
        String detailSerachDateStr = objectPropertyService.getBankSearchDetailDate(bankVersionID);
        if (StringUtils.isNotEmpty(detailSerachDateStr)) {
            LocalDate detailSearchDate = LocalDate.parse(detailSerachDateStr.replace("-", ""),
                    DateTimeFormatter.BASIC_ISO_DATE);
            // A task dated before the configured detail start date is marked CHECKED with a
            // successful detail flag, and no comparison is made.
            if (downloadListTask.getTransDate().isBefore(detailSearchDate)) {
                downloadListTask.setRedo(0);
                downloadListTask.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
                updateTaskStatus(downloadListTask, TaskStatus.CHECKED.getId());
                return;
            }
        }

        if (detailInfoList.size() == 0) {
            // Positive for past dates and negative for future ones. For example, a date 91 days
            // back gives 91, which counts as older than three months; 90 days back does not.
            long diffDays = ChronoUnit.DAYS.between(transDate, LocalDate.now());

            boolean isBeforeThreeMonth = diffDays > 90;
            // With no details, the task is closed when the pull is done for a past date, when the
            // date is more than 90 days old, or when the date lies in the future. Today's date is
            // never closed here.
            if ((isPullDetail && transDate.isBefore(LocalDate.now())) || isBeforeThreeMonth
                    || LocalDate.now().isBefore(transDate)) {
                // 拉到了 或者 大于了三个月的 直接把回单结束

                downloadListTask.setRedo(0);
                // The recorded counts show zero matches and zero details against every receipt
                // entry.
                downloadListTask.setMatchNum(0);
                downloadListTask.setReceiptNum(downloadListDetailList.size());
                downloadListTask.setTxDetailNum(0);
                downloadListTask.setDefectType(ReceiptDefectTypeEnum.NULL.getCode());
                downloadListTask.setRedo(0);
                downloadListTask.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
                // Old dates that still have receipts are flagged as details not downloaded,
                // overriding the success flag set just above, and carry an explanatory message.
                if (isBeforeThreeMonth && downloadListDetailList.size() > 0) {
                    downloadListTask.setExpmsg(ResManager.loadKDString("当日还未下载交易明细",
                            "IntegrityTask_0", "ebg-receipt-business"));
                    downloadListTask.setDetailFlag(DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
                }
                // The task is saved as FINISH before its entries are processed.
                updateTaskStatus(downloadListTask, TaskStatus.FINISH.getId());
                // An explicit iterator is used so entries can be removed during the loop.
                Iterator<DownloadListDetail> iterable = downloadListDetailList.iterator();
                while (iterable.hasNext()) {
                    DownloadListDetail detail = iterable.next();
                    // handleDailyCut has already saved a matched entry, so removing it leaves
                    // updateAll to save only the entries marked failed.
                    if (handleDailyCut(detail, yesterdayDetailInfoMap)) {
                        //日切匹配成功的移除，避免被下面置为匹配失败
                        iterable.remove();
                        continue;
                    }
                    // Each entry with no match in the previous day is marked failed and finished.
                    detail.setMatchFlag(MatchStatusEnum.FAIL.getId());
                    detail.setStatus(TaskStatus.FINISH.getId());
                }
                downloadListDetailService.updateAll(downloadListDetailList);
                return;
            } else {
                // Otherwise, meaning a past date within 90 days whose pull is not recorded, or
                // today's date, only the detail flag changes and the task keeps its status for a
                // later run.
                downloadListTask.setDetailFlag(
                        isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId()
                                : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
                updateTaskStatus(downloadListTask, downloadListTask.getStatus());
                return;
            }
        }

        // 检查回单数量少于交易明细总数的情况
        String cacheName = String.format("checkReceiptNum-%s-%s", downloadListTask.getAccNo(), LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        // The counter is shared by all tasks of the same account and date. A missing value means
        // the first check (1). A non-numeric value would make parseInt throw.
        String checkReceiptNumCache = CosmicCache.get(cacheName);
        int checkReceiptNumInt = 1;
        if (StringUtils.isNotEmpty(checkReceiptNumCache)) {
            checkReceiptNumInt = Integer.parseInt(checkReceiptNumCache);
        }
        //在指定检查次数内都检查回单件数
        if (detailInfoList.size() > downloadListDetailList.size() && RequestContextUtils.isCheckReceiptNum() && checkReceiptNumInt <= checkReceiptNum) {
            // A reset needs more details than receipts, the receipt-count check switched on, and
            // the counter within the limit. With a limit of 3, checks 1 to 3 reset and store 2, 3
            // and 4; check 4 takes the else branch.
            logger.info("回单数量跟交易明细数量不一致，回单数量：{} 交易明细数量：{}-账号：{}-日期：{}-回单任务重置为创建状态重新下载-第{}次",
                    downloadListDetailList.size(), detailInfoList.size(), accNo, transDate, checkReceiptNumInt);
            downloadListTask.setRedo(0);

            //缺单
            downloadListTask.setDefectType(ReceiptDefectTypeEnum.PUSH_DEFECT_RECEIPT.getCode());
            downloadListTask.setExpmsg(String.format(
                    ResManager.loadKDString("本次任务获取的回单数量%1$s条，交易明细%2$s条，请联系银行推送回单文件后再重新下载。",
                            "IntegrityTask_2", "ebg-receipt-business"),
                    Integer.toString(downloadListDetailList.size()),
                    Integer.toString(detailInfoList.size())));
            // The detail flag is success here because details exist for the date.
            downloadListTask.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
            //重新下载
            updateTaskStatus(downloadListTask, TaskStatus.CREATE.getId());

            // Collects the list entries that will be deleted so they are downloaded again.
            List<Long> ids = new ArrayList<>(16);

            for (DownloadListDetail detail : downloadListDetailList) {
                String receiptNo = detail.getDetailNo();
                // An entry whose number appears among today's details and is not yet matched is
                // matched to that detail, finished, and has its stored receipt JSON removed by
                // entry id.
                if (detailInfoMap.containsKey(receiptNo) && detail.getMatchFlag().intValue() != MatchStatusEnum.SUCCESS.getId()) {
                    detail.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
                    DetailInfo detailInfo = detailInfoMap.get(receiptNo);
                    detail.setDetailId(detailInfo.getId());
                    updateTaskDetailStatus(detail, TaskStatus.FINISH.getId());

                    receiptInfoJsonService.deleteByDetailId(detail.getId());
                }
                // Matched or uploaded entries survive the reset, including those matched just
                // above; all others are queued for deletion.
                if (!isNeedSkip(detail)) {
                    ids.add(detail.getId());
                }
            }

            //删除回单下载列表明细
            downloadListDetailService.deleteAll(ids);
            // Removes the JSON of the deleted entries too. The counter then increases by one so
            // that the next check counts toward the limit.
            receiptInfoJsonService.deleteByDetailIdList(ids);
            // 记录已检查次数，24小时后过期
            CosmicCache.putWithExpire(cacheName, String.valueOf(checkReceiptNumInt + 1), 24, TimeUnit.HOURS);
        } else {
            // 完整度校验完成后清空缓存
            CosmicCache.delete(cacheName);

            // Once the limit is reached, the switch is off, or receipts are not fewer than
            // details, a shortage is only recorded as a message and a defect type, and the task
            // still becomes CHECKED.
            if (detailInfoList.size() > downloadListDetailList.size()) {
                downloadListTask.setExpmsg(
                        String.format(ResManager.loadKDString("本次任务获取的回单数量%1$s条，交易明细%2$s条，请联系银行推送回单文件后再重新下载。",
                                "IntegrityTask_2", "ebg-receipt-business"),
                                Integer.toString(downloadListDetailList.size()),
                                Integer.toString(detailInfoList.size())));
                downloadListTask.setDefectType(ReceiptDefectTypeEnum.PUSH_DEFECT_RECEIPT.getCode());
            }
            downloadListTask.setRedo(0);
            //再次标记下载成功
            downloadListTask.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
            updateTaskStatus(downloadListTask, TaskStatus.CHECKED.getId());
            logger.info("任务执行器：完整度检查完成");
        }
    }

    /**
     * Same pattern as updateTaskStatus for a list entry. Persistence errors propagate to the
     * caller; handleDailyCut catches them.
     */
    public void updateTaskDetailStatus(DownloadListDetail downloadListDetail, Integer status) {
        downloadListDetail.setStatus(status);
        downloadListDetail.setCompleteTime(LocalDateTime.now());
        downloadListDetailService.update(downloadListDetail);
    }

    @Override
    public boolean match() {
        // Selects this actuator only when the request type equals the integrity handler name.
        return HandlerType.INTEGRITY.getName().equals(receiptHandlerRequest.getType());
    }

    /**
     * 回单匹配成功或者回单上传成功
     *
     * @param downloadListDetail
     * @return true 跳过
     */
    private boolean isNeedSkip(DownloadListDetail downloadListDetail) {
        // Returns true when the entry is already matched or already uploaded.
        if (downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId()  || 
                downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            return true;
        }
        return false;
    }

    /**
     * 日切处理：回单号按前一天日期能匹配到昨日明细时，改写回单号并标记匹配成功
     *
     * @param downloadListDetail
     * @return true 已按昨日明细匹配
     */
    public boolean handleDailyCut(DownloadListDetail downloadListDetail, Map<String, DetailInfo> yesterdayDetailInfoMap) {
        // The entry number has its "-today-" segment replaced by "-yesterday-", both formatted by
        // LocalDateUtil. For example, with D as the formatted date and D' as the day before,
        // "X-D-Y" becomes "X-D'-Y". A number without that dash-delimited segment is looked up
        // unchanged.
        String todayStr = LocalDateUtil.formatDate(downloadListDetail.getTransDate());
        String yesterdayStr = LocalDateUtil.formatDate(downloadListDetail.getTransDate().minusDays(1L));
        String receiptNo = downloadListDetail.getDetailNo();
        String againReceiptNo = receiptNo.replace(String.format("-%s-", todayStr), String.format("-%s-", yesterdayStr));

        if (yesterdayDetailInfoMap.containsKey(againReceiptNo)) {
            // The entry is changed in memory before it is saved. If the save fails, the caller
            // still holds the rewritten number and then marks the entry failed.
            downloadListDetail.setDetailNo(againReceiptNo);
            downloadListDetail.setMatchFlag(MatchStatusEnum.SUCCESS.getId());
            // A failed save is logged and the method returns false, so the caller marks the entry
            // as failed instead of dropping it.
            try {
                updateTaskDetailStatus(downloadListDetail, TaskStatus.FINISH.getId());
            } catch (Throwable e) {
                logger.error("handleDailyCut-error:", e);
                return false;
            }

            return true;
        }
        return false;
    }
}
