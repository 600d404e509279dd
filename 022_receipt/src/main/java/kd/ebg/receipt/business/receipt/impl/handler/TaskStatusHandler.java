/*
 * Resets and retries bank receipt download tasks for the current tenant on a schedule, moving each
 * task between TaskStatus values and deleting downloaded details where a task must run again.
 * preJob reads the retry limit, looks up the services and opens an EBContext, and afterJob
 * destroys that context. subProcess first rolls back tasks and upload details that have stayed in
 * progress longer than the retry window. It then looks at each enabled bank version that has
 * front-end logins, splits that version's tasks by login and account, and passes them to
 * updateRedoTask. It also re-queues yesterday's tasks and resets today's finished or failed ones.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.service.bank.BankLoginService;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.zookeeper.node.SingleNodeIDGetter;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.BankVersion;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * The service fields are only assigned in preJob, so preJob has to run before subProcess,
 * updateProcessingTask, handleUploadingDetail or updateRedoTask; until then they are null.
 */
public class TaskStatusHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(TaskStatusHandler.class);

    /**
     * Upper bound on automatic retries per task. updateRedoTask also uses redoMaxNum + 1 as a
     * marker for tasks already failed by that limit, so every branch there depends on this value.
     */
    private int redoMaxNum = 3;
    private DownloadTaskService downloadTaskService;
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    /**
     * detailService and downloadListDetailService are both filled from the same
     * DownloadListDetailService bean lookup and are used interchangeably below.
     */
    private DownloadListDetailService detailService;
    private SingleNodeIDGetter singleNodeIDGetter;
    private BankAcntService bankAcntService;
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService;
    private DetailInfoRepository detailInfoRepository;
    private DownloadListDetailService downloadListDetailService;

    public TaskStatusHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // Starts from the context's retry count; a non-empty "receipt.redo" configuration entry
        // replaces it. The value from RequestContextUtils is taken without a range check, and the
        // redoMaxNum != 0 tests in updateRedoTask cover a zero there.
        redoMaxNum = RequestContextUtils.getRetryReceiptTaskNum();
        try {
            String redoNum = ConfigurationUtil.getString("receipt.redo");
            if (!EBGStringUtils.isEmpty(redoNum)) {
                // A non-numeric entry such as "abc" throws NumberFormatException, which the catch
                // below turns into 3.
                redoMaxNum = Integer.parseInt(redoNum);
                // Configured values below 1, for example 0 or -2, fall back to 3, so a configured
                // limit is at least 1.
                if (redoMaxNum < 1) {
                    redoMaxNum = 3;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 3;
        }

        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        detailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        singleNodeIDGetter = SpringContextUtil.getBean(SingleNodeIDGetter.class);
        bankAcntService = BankAcntService.getInstance();
        ebcReceiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        String customId = RequestContext.get().getTenantId();
        // Each run gets fresh business and request sequence IDs under the tenant ID, so log lines
        // from one run can be grouped; afterJob clears this context.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();

        // 将长时间处于第二、三步状态的任务状态进行回退
        updateProcessingTask();

        // 查找参数-租户下所有的银行回单业务列表
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        // updateProcessingTask has already run at this point, so stale tasks are rolled back even
        // for a tenant that has no enabled banks or no logins.
        if (bankListEntities.size() == 0) {
            logger.info("回单状态修改调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }

        // 该租户所有前置机
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("回单状态修改调度-该租户-{}-未配置前置机", customId);
            return;
        }

        // key为银行版本:value为前置机Id集合(一个前置机对应n个BankAcnt,Key=BankLoginId)，该获取明银行配置了哪几个前置机
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
        // Groups login IDs by bank version. For example, logins L1 and L2 on version V and L3 on
        // version W give {V: [L1, L2], W: [L3]}. The set drops a login ID that appears twice.
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            // 看下这个银行是否里面是否配置这个版本号，如果配置了再执行以后的代码
            if (!isNeedExecuteOfBank(bankVersionId)) {
                // Versions that isNeedExecuteOfBank rejects are skipped before any enable or login
                // checks.
                continue;
            }
            String enable = bankListEntity.getEnable();
            BankVersion bankVersion = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (bankVersion == null) {
                // Without BankVersion info the version is skipped, so isBreakRemoveTodayDetail
                // below is read only from a non-null version.
                continue;
            }
            //默认不中断删除当日明细
            boolean isBreakRemoveTodayDetail = false;
            if (bankVersion != null) {
                isBreakRemoveTodayDetail = bankVersion.isBreakRemoveTodayDetail();
            }
            // An enable value of "0" skips the bank. Any other value, null included, lets it
            // through.
            if (Objects.equals(enable, "0")) {
                logger.info("回单状态修改调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // 该银行未配置前置机则跳过
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("回单状态修改调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }

            // 获取当前用户和当前版本下的所有需要进行回单状态修改的任务列表, 例如总共200个，需要修改的任务有20个
            List<Integer> statusList = new ArrayList<>(16);
            // Loads every task in these five states in one query per bank version. updateRedoTask
            // then decides per task whether it changes, and most of its branches act on RETRYING,
            // CREATE or COMPLETED.
            statusList.add(TaskStatus.CREATE.getId());
            statusList.add(TaskStatus.COMPLETED.getId());
            statusList.add(TaskStatus.RETRYING.getId());
            statusList.add(TaskStatus.MATCHING.getId());
            statusList.add(TaskStatus.CHECKED.getId());
            List<DownloadListTask> bankTaskList = downloadTaskService.findByCoustomIdAndStatusListAndBankVersion(customId, statusList, bankVersionId);

            // 获取该租户下该银行版本配置了几个前置机，例如3个
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("回单状态修改调度-该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());

            // 进而对于每个前置机获取其关联的银行账号，通过这些关联的银行账号找到对于自己的任务,例如3个前置机是10个任务，20个任务和30个任务
            for (String bankLoginId : bankLoginSet) {
                // 找到这个前置机机下所有的银行回单账户
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                // Keeps only the accounts whose customID equals the current tenant. The login
                // lookup can return accounts of other tenants, and their tasks would otherwise be
                // retried here.
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                if (bankAcntList.size() == 0) {
                    logger.info("回单状态修改调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                // 这些账户的账号集合，用于筛选需要进行状态回退的任务
                Map<String, String> accNoMap = bankAcntList.stream().collect(Collectors.toMap(BankAcnt::getAccNo, BankAcnt::getAccNo));

                // 找到这些任务中，属于这个前置机的任务，例如5个属于前置机1，7个属于前置机2，8个属于前置机3
                List<DownloadListTask> taskList = bankTaskList.stream().filter(o -> {
                    // A task is handled under a login only when both its account and its login ID
                    // match, so each task is picked up under at most one login in this loop.
                    return accNoMap.containsKey(o.getAccNo()) && o.getBankLoginId().equals(bankLoginId);
                }).collect(Collectors.toList());
                // 进行回退
                updateRedoTask(taskList);
            }

            // Every task of this version dated yesterday goes through updateRedoTask whatever its
            // status. This is where the todaysFlag branch finds tasks that were flagged for the
            // current day on the previous run.
            LocalDate yesterday = LocalDate.now().minusDays(1);
            List<DownloadListTask> yesterdayTaskList = downloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, yesterday, customId);
            updateRedoTask(yesterdayTaskList);

            //查找当日下载完成的任务
            List<Integer> twoStatusList = new ArrayList<>(16);
            // Finished or failed tasks dated today are put back to CREATE with redo 0 and an empty
            // message, so today's receipts are downloaded again on every run while the day is
            // still open.
            twoStatusList.add(TaskStatus.FINISH.getId());
            twoStatusList.add(TaskStatus.FAILED.getId());
            List<DownloadListTask> todayTaskList = downloadTaskService.findByCoustomIdAndStatusListAndBankVersionAndTransDate(customId, twoStatusList, bankVersionId, LocalDate.now());
            logger.info("租户号：{}-银行版本：{}-当日回单数量：{}", customId, bankVersionId, todayTaskList.size());
            // Effectively final copy so the lambda below can read the bank version setting.
            boolean finalIsBreakRemoveTodayDetail = isBreakRemoveTodayDetail;
            todayTaskList.forEach(o -> {
                //更新当日回单状态
                o.setRedo(0);
                o.setStatus(TaskStatus.CREATE.getId());
                o.setExpmsg("");
                downloadTaskService.update(o);

                //未配置中断删除时，删除之前抓取的当日明细
                if (!finalIsBreakRemoveTodayDetail) {
                    // 清空该任务下拉下来的所有明细记录
                    Long taskId = o.getId();
                    // Unless the bank version sets breakRemoveTodayDetail, every detail already
                    // fetched for the task is deleted. The repeated download then starts from an
                    // empty detail list instead of adding to the old one.
                    List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
                    List<Long> ids = downloadListDetails.stream().map(detail -> detail.getId()).collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        downloadListDetailService.deleteAll(ids);
                    }
                }
            });

        }
        logger.info("回单状态修改任务处理完成-{}", customId);
    }

    /**
     * Rolls back work stuck in progress. A task's age is measured from completeTime, or from
     * modifytime when completeTime is null, and tasks with neither are left alone. The threshold
     * is retryHour * 3600 seconds: with retryHour 2 it is 7200 s, so a task last touched 5400 s
     * ago stays as it is. Each task it rolls back also gets its in-progress upload details reset
     * and its three cache keys deleted.
     */
    public void updateProcessingTask() {
        //查询第二步更新异常任务
        int retryHour = RequestContextUtils.getRetryHour();
        List<DownloadListTask> processingTasks = downloadTaskService.findByStatus(TaskStatus.PROCESSING.getId());
        logger.info("第二步状态回滚--总条数：{}", processingTasks.size());
        for (DownloadListTask task : processingTasks) {
            LocalDateTime dateTime = task.getCompleteTime();
            if (task.getCompleteTime() == null && task.getModifytime() != null) {
                dateTime = task.getModifytime();
            }
            if (dateTime == null) {
                continue;
            }
            // A timestamp later than now gives a negative duration, which is below the threshold,
            // so such a task is not rolled back.
            long seconds = Duration.between(dateTime, LocalDateTime.now()).getSeconds();
            if (seconds < 3600 * retryHour) {
                continue;
            }
            // PROCESSING tasks fall back to CREATE.
            task.setStatus(TaskStatus.CREATE.getId());
            downloadTaskService.update(task);
            handleUploadingDetail(task.getId());
            clearAllCache(task);
        }

        //查询第三步更新异常任务
        List<DownloadListTask> downloadingTasks = downloadTaskService.findByStatus(TaskStatus.DOWNLOADING.getId());
        logger.info("第三步状态回滚--总条数：{}", downloadingTasks.size());
        for (DownloadListTask task : downloadingTasks) {
            LocalDateTime dateTime = task.getCompleteTime();
            if (task.getCompleteTime() == null && task.getModifytime() != null) {
                dateTime = task.getModifytime();
            }
            if (dateTime == null) {
                continue;
            }
            long seconds = Duration.between(dateTime, LocalDateTime.now()).getSeconds();
            if (seconds < 3600 * retryHour) {
                continue;
            }
            // DOWNLOADING tasks fall back to COMPLETED, not to CREATE.
            task.setStatus(TaskStatus.COMPLETED.getId());
            downloadTaskService.update(task);
            handleUploadingDetail(task.getId());
            clearAllCache(task);
        }

        //查询上传中超时的回单明细
        List<Integer> uploadStatus = new ArrayList<>(2);
        uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
        // Stuck details are checked on modifytime alone, with no completeTime fallback. A detail
        // without modifytime is never reset here, and the others go back to UN_UPLOAD with
        // uploadRedo 0 once they are past the same retryHour window.
        List<DownloadListDetail> jobList = detailService.selectByUploadFlag(uploadStatus);
        jobList.forEach(o -> {
            if (o.getModifytime() == null) {
                return;
            }
            long seconds = Duration.between(o.getModifytime(), LocalDateTime.now()).getSeconds();
            // 重试时间未到
            if (seconds < 3600 * retryHour) {
                return;
            }
            o.setUploadRedo(0);
            o.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
            detailService.update(o);
        });

    }

    /**
     * Resets the task's details that are still UPLOAD_PROCESSING to UN_UPLOAD with uploadRedo 0,
     * and leaves details with other flags untouched. updateAll is called even when nothing matched
     * and the list is empty.
     */
    public void handleUploadingDetail(Long taskId) {
        List<DownloadListDetail> details = detailService.selectByRefId(taskId);
        List<DownloadListDetail> jobList = new ArrayList<>(1);
        for (DownloadListDetail downloadListDetail : details) {
            if (downloadListDetail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_PROCESSING.getId()) {
                downloadListDetail.setUploadRedo(0);
                downloadListDetail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                jobList.add(downloadListDetail);
            }
        }
        detailService.updateAll(jobList);
    }

    /**
     * Chooses one path per task. A today-flagged task dated yesterday is reset. Below the limit, a
     * RETRYING task is retried. At the limit and not FINISH, the task is failed with redo set to
     * max + 1. With redo at max + 1 and CREATE status, the counter restarts. Above the limit in
     * RETRYING, CREATE or COMPLETED, the task is closed as FINISH. Any other combination leaves
     * the task unchanged.
     */
    public void updateRedoTask(List<DownloadListTask> taskList) {
        // 遍历得到的这些任务，逐个对这些任务进行重做
        for (DownloadListTask task : taskList) {
            String accNo = task.getAccNo();
            LocalDate yesterday = LocalDate.now().minusDays(1);

            // Counters and upload flag are cleared and todaysFlag is set to 0, so the same task
            // passes through this branch only once.
            if (task.getTodaysFlag() == 1 && task.getTransDate().equals(yesterday)) {
                int status = task.getStatus();
                task.setTxDetailNum(0);
                task.setReceiptNum(0);
                task.setStatus(TaskStatus.CREATE.getId());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                task.setTodaysFlag(0);
                downloadTaskService.update(task);

                // 清空该任务下拉下来的所有明细记录
                if ((status == TaskStatus.FINISH.getId() || status == TaskStatus.FAILED.getId())
                        && task.getBankVersionId().equals("QLB_DC")) {
                    // Details are deleted here only when the task was FINISH or FAILED and its
                    // bank version ID is "QLB_DC"; for other versions the old details stay.
                    Long taskId = task.getId();
                    List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
                    List<Long> ids = downloadListDetails.stream().map(detail -> detail.getId()).collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        downloadListDetailService.deleteAll(ids);
                    }
                }
                clearAllCache(task);

            } else {
                // Only RETRYING tasks change below the limit. With a limit of 3, redo goes 0 to 1,
                // 1 to 2 and 2 to 3 across three runs, and each step sends the task back to
                // CREATE.
                if (task.getRedo() < redoMaxNum) {
                    if (task.getStatus() == TaskStatus.RETRYING.getId()) {
                        task.setRedo(task.getRedo() + 1);
                        task.setCompleteTime(LocalDateTime.now());
                        task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());

                        // 只删除未匹配成功或未推送成功的回单明细，已匹配且推送成功的保留
                        List<DownloadListDetail> details = detailService.selectByRefId(task.getId());
                        List<Long> detailIds = new ArrayList<>(16);
                        for (DownloadListDetail detail : details) {
                            if (!isNeedSkip(detail)) {
                                detailIds.add(detail.getId());
                            }
                        }
                        // Details matched and uploaded successfully survive, and all others are
                        // deleted together with their receipt JSON records. deleteAll may receive
                        // an empty list.
                        detailService.deleteAll(detailIds);
                        ebcReceiptInfoJsonService.deleteByDetailIdList(detailIds);
                        task.setStatus(TaskStatus.CREATE.getId());
                        downloadTaskService.update(task);
                    }

                } else if (task.getRedo() == redoMaxNum && task.getStatus() != TaskStatus.FINISH.getId() && redoMaxNum != 0) {
                    String msg = String.format(ResManager.loadKDString("自动重试下次载数达到%s次，请手动点击“重新下载”;", "TaskStatusHandler_4", "ebg-receipt-business", new Object[0]), redoMaxNum);
                    // The limit message is added only once. The previous reason is kept behind it
                    // and capped: a 300-character result is cut to 252 plus "..." for 255
                    // characters, while a 100-character one becomes 103. A message that already
                    // contains the text is left unchanged.
                    if (task.getExpmsg() != null && !task.getExpmsg().contains(msg)) {
                        String msgStr = msg + String.format(ResManager.loadKDString("上次失败原因：%s。", "TaskStatusHandler_5", "ebg-receipt-business", new Object[0]), task.getExpmsg());
                        if (msgStr.length() > 252) {
                            msgStr = msgStr.substring(0, 252) + "...";
                        } else {
                            msgStr += "...";
                        }
                        task.setExpmsg(msgStr);
                    } else if (task.getExpmsg() == null) {
                        task.setExpmsg(msg);
                    }

                    String customId = task.getCustomNo();
                    //判断是否已拉取过交易明细
                    boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(customId, task.getTransDate(), accNo);
                    // The count of stored transaction details for this account and date goes into
                    // txDetailNum, and a count of 0 turns the failure into FINISH below.
                    int txDetailNum = detailInfoRepository.countDetailByAccNoAndTransDate(accNo, task.getTransDate());
                    task.setTxDetailNum(txDetailNum);
                    task.setDetailFlag(isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
                    task.setRedo(redoMaxNum + 1);
                    task.setStatus(TaskStatus.FAILED.getId());
                    task.setCompleteTime(LocalDateTime.now());

                    // The defect type is saved first because judgeReceiptIsPushAll can rewrite it.
                    // It is put back only if the call changed a non-OTHER type into OTHER.
                    String defectType = task.getDefectType();
                    // 判断是否需要推送全部回单
                    ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                    // 推送后缺陷类型变为OTHER时恢复原缺陷类型
                    if (!Objects.equals(defectType, ReceiptDefectTypeEnum.OTHER.getCode()) && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.OTHER.getCode())) {
                        task.setDefectType(defectType);
                    }


                    // With no transaction details for the day, the FAILED status set above becomes
                    // FINISH with defect type FINISH.
                    if (txDetailNum == 0) {
                        task.setStatus(TaskStatus.FINISH.getId());
                        task.setDefectType(ReceiptDefectTypeEnum.FINISH.getCode());
                    }

                    // 如果最后null,说明当天根本没有交易流水，修改Expmsg
                    if (Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                        // A NULL defect type replaces the whole expmsg, limit notice included,
                        // with the no-transactions text.
                        logger.info("回单任务：{}-账号：{}-日期：{} 下载回单完成 当天没有流水", task.getId(), accNo, task.getTransDate());
                        task.setExpmsg(ResManager.loadKDString("当日没有交易流水。", "TaskStatusHandler_3", "ebg-receipt-business", new Object[0]));
                    }


                    downloadTaskService.update(task);
                    clearAllCache(task);
                } else if (task.getRedo() == redoMaxNum + 1 && task.getStatus() == TaskStatus.CREATE.getId() && redoMaxNum != 0) {
                    logger.info("获取的调度账号:" + accNo);
                    logger.info("获取的调度日期:" + LocalDateUtil.formatDate(task.getTransDate()));
                    // A task already failed at the limit that is back in CREATE restarts its
                    // count. With a limit of 3, redo 4 becomes 0 and the three retries are
                    // available again.
                    task.setRedo(0);
                    task.setStatus(TaskStatus.CREATE.getId());
                    task.setCompleteTime(LocalDateTime.now());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    downloadTaskService.update(task);
                } else if (task.getRedo() > redoMaxNum && (task.getStatus() == TaskStatus.RETRYING.getId()
                        || task.getStatus() == TaskStatus.CREATE.getId()
                        || task.getStatus() == TaskStatus.COMPLETED.getId())) {
                    // Because CREATE with redo exactly max + 1 is caught by the branch before, a
                    // CREATE task only reaches this one with redo at max + 2 or higher. The task
                    // is then closed as FINISH with redo 0.
                    task.setRedo(0);
                    task.setStatus(TaskStatus.FINISH.getId());
                    task.setCompleteTime(LocalDateTime.now());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    downloadTaskService.update(task);
                    clearAllCache(task);
                }
            }


        }


    }

    public void clearAllCache(DownloadListTask task) {
        // Deletes three keys for the task. For customNo "C1" and id 42 they are "C142", then
        // "checkReceiptNum-" plus the account number and formatted transaction date, and
        // "ebg_download_42_lock".
        String cacheName = task.getCustomNo() + task.getId();
        CosmicCache.delete(cacheName);
        String cacheName1 = String.format("checkReceiptNum-%s-%s", task.getAccNo(), LocalDateUtil.formatDate(task.getTransDate()));
        CosmicCache.delete(cacheName1);
        String cacheName2 = getCacheKey(task.getId());
        CosmicCache.delete(cacheName2);
    }

    /**
     * Builds the per-task lock key that clearAllCache removes, for example "ebg_download_42_lock"
     * for task 42.
     */
    private String getCacheKey(long taskId) {
        return "ebg_download_" + taskId + "_lock";
    }

    /**
     * 用于判断 回单是否需要重新下载（当回单匹配成功并且推送成功，不需要重复下载）
     *
     * @param downloadListDetail 回单明细信息
     * @return 是否跳过回单重新下载
     */
    private boolean isNeedSkip(DownloadListDetail downloadListDetail) {
        // Both conditions must hold. A detail that matched but did not reach UPLOAD_SUCCESS is
        // deleted in the retry branch of updateRedoTask and fetched again.
        if (downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId() && downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            return true;
        } else {
            return false;
        }
    }

}
