/*
 * Scheduled job that moves the current tenant's reconciliation statement download tasks between
 * states. preJob must run before subProcess: it reads the rerun limit from configuration into
 * redoMaxNum, looks up the services and opens the log context that afterJob destroys. subProcess
 * first rolls back tasks and details that have sat too long in an in-progress state. It then
 * groups bank logins by bank version and walks the enabled bank versions that support
 * reconciliation. For each login it selects the matching CREATE, COMPLETED or RETRYING tasks and
 * hands them to updateRedoTask, which retries, fails, resets or finishes each task by comparing
 * its redo count with redoMaxNum.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import com.google.common.collect.Maps;

import java.time.Duration;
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
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class TaskStatusHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(TaskStatusHandler.class);
    //对账单重跑次数
    private int redoMaxNum = 2;
    private final String APPLICATION_WATCH_NODE = "receipt_application_watch_node:%s";

    /**
     * These service fields are assigned only in preJob, so they stay null until preJob has run.
     */
    private BankLoginService bankLoginService;

    private BankVersionService bankVersionService;

    private SingleNodeIDGetter singleNodeIDGetter;

    private BankAcntService bankAcntService;

    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    private ReconciliationDownloadListDetailService reconciliationDownloadListDetailService;

    /**
     * The job id is passed unchanged to ScheduleHanlder.
     */
    public TaskStatusHandler(String jobId) {
        super(jobId);
    }

    @Override
    public boolean preJob() {
        //从配置项中获取重跑次数
        String redoNum = ConfigurationUtil.getString("receipt.redo");
        // Examples: receipt.redo "3" gives 3; "0" or "-5" is clamped to 1; "abc" throws
        // NumberFormatException and falls back to 2; a missing or empty value keeps the current
        // value, 2 by default.
        try {
            if (!EBGStringUtils.isEmpty(redoNum)) {
                redoMaxNum = Integer.parseInt(redoNum);
                if (redoMaxNum < 1) {
                    redoMaxNum = 1;
                }
            }
        } catch (Exception e) {
            redoMaxNum = 2;
        }


        // Two services come from singleton getInstance calls and the rest are Spring beans fetched
        // through SpringContextUtil.
        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        singleNodeIDGetter = SpringContextUtil.getBean(SingleNodeIDGetter.class);
        bankAcntService = BankAcntService.getInstance();
        reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        reconciliationDownloadListDetailService = SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);
        //初始化日志的自定义标识
        String customId = RequestContext.get().getTenantId();
        // The tenant id becomes the log custom ID, and fresh sequence ids give every log line of
        // this run shared identifiers until afterJob destroys the context.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        // Clears the context set up in preJob.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        String customId = RequestContext.get().getTenantId();
        // The rollback runs before the bank and login checks, so it still happens when the tenant
        // has no enabled banks or no logins.
        updateProcessingTask();

        List<BankListEntity> bankListEntities = super.getBankListEntities();
        if (bankListEntities.size() == 0) {
            logger.info("对账单状态修改调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("对账单状态修改调度-该租户-{}-未配置前置机", customId);
            return;
        }
        //存放租户下所有银行前置机信息（银行前置机ID按银行版本归档）
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
        // Groups login ids by bank version; logins A and B on version X and C on Y give {X:{A,B},
        // Y:{C}}. When the key already exists the same set is fetched, extended and put back.
        for (BankLogin bankLogin : bankLoginList) {

            Set<String> bankLoginSet = new HashSet<>();

            //获取当前银行版本下已存在的前置机记录
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }

            //前置机ID
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        //遍历租户下的启用的银行列表,获取银行标识
        for (BankListEntity bankListEntity : bankListEntities) {
            // The list entity's number is the bank version id and is the key into allBankLoginMap.
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();

            //判断该银行标识是否有配置了对账单业务模块，未发开发完成的银行暂时忽略
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)) {
                logger.info("对账单下载调度-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }

            //判断银行是否启用
            if (Objects.equals(enable, "0")) {
                logger.info("对账单状态修改调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            // An enabled, supported bank version with no login in the map is skipped.
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("对账单状态修改调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            // These three statuses are the ones updateRedoTask acts on; one query per bank version
            // is made here and then split per login below.
            List<Integer> statusList = new ArrayList<>(16);
            statusList.add(TaskStatus.CREATE.getId());
            statusList.add(TaskStatus.COMPLETED.getId());
            statusList.add(TaskStatus.RETRYING.getId());

            //获取对应银行版本下，存在的重做状态任务
            List<ReconciliationInfo> bankVersionTaskList = reconciliationDownloadTaskService.findByCoustomIdAndStatusListAndBankVersion(customId, statusList, bankVersionId);

            // When true, a task must also carry an account number that belongs to the current
            // login's accounts.
            boolean isAccNoOfReconciliationByBank = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersionId);

            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("对账单状态修改调度-该租户{}-该银行-{}-一共配置了{}个前置机", customId, bankVersionId, bankLoginSet.size());


            //迭代该银行版本下的前置机集合
            for (String bankLoginId : bankLoginSet) {
                // Logins that do not support reconciliation are skipped before their accounts are
                // loaded.
                if (!RequestContextUtils.isSupportReconciliation(bankLoginId)) {
                    continue;
                }
                //根据租户ID和前置机ID获取关联的银行账号列表
                //判断该银行账号表中是否维护了-该租户该前置机版本对应的账号
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                //最后一次过滤只属于该租户的账号
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                // With no tenant-owned account the login is skipped in both matching modes, even
                // when tasks are matched by login id alone.
                if (bankAcntList.size() == 0) {
                    logger.info("对账单状态修改调度-该租户-{}-该银行-{}-{}-不存在银行对账单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }
                //对账单账号保留集合
                RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
                //将账号表中的信息按账号进行归档
                Map<String, String> accNoMap = bankAcntList.stream().collect(Collectors.toMap(item -> item.getAccNo(), item -> item.getAccNo()));
                //存放过滤出来的需要更新状态的任务
                List<ReconciliationInfo> taskList;
                // accNoMap is built with Collectors.toMap, which throws IllegalStateException if
                // two accounts share an account number. A task is matched to a login by equal bank
                // login id, so within one bank version it reaches updateRedoTask at most once.
                if (isAccNoOfReconciliationByBank) {
                    //若按银行版本来匹配账号，则需要过滤出匹配上账号的任务
                    taskList = bankVersionTaskList.stream().filter(o1 -> accNoMap.containsKey(o1.getAccNo())
                            && o1.getBankLoginId().equals(bankLoginId)).collect(Collectors.toList());
                } else {
                    taskList = bankVersionTaskList.stream().filter(o1 -> o1.getBankLoginId().equals(bankLoginId)).collect(Collectors.toList());
                }
                updateRedoTask(taskList);
            }
        }

        // Logged after every bank version and login has been handled.
        logger.info("对账单状态修改任务处理完成-{}", customId);
    }

    /**
     * Makes three rollbacks: PROCESSING tasks return to CREATE, DOWNLOADING tasks return to
     * COMPLETED, and UPLOAD_PROCESSING details return to UN_UPLOAD with uploadRedo set to 0. Age
     * is measured from the completion time, or from the modify time when there is none. With
     * retryHour 2 the threshold is 7200 seconds, so a task completed 3 hours ago (10800 s) rolls
     * back and one completed 1 hour ago stays.
     */
    public void updateProcessingTask() {
        // Each of the three age checks below compares against 3600 * retryHour seconds.
        int retryHour = RequestContextUtils.getRetryHour();
        // 首先判断任务状态重试时间是多少，是否超过最大值

        // 查询第二步抓单任务处理中状态
        List<ReconciliationInfo> processingTasks = reconciliationDownloadTaskService.findByStatus(TaskStatus.PROCESSING.getId());
        // The query filters by status only, with no tenant, bank or login condition.
        logger.info("第二步状态回滚--总条数：{}", processingTasks.size());
        for (ReconciliationInfo task : processingTasks) {
            // 优先去完成时间
            // 若为空则取修改时间
            // 都为空则略过该数据（不会存在！）
            LocalDateTime dateTime = task.getCompleteTime();
            if (task.getCompleteTime() == null && task.getModifytime() != null) {
                dateTime = task.getModifytime();
            }
            if (dateTime == null) {
                continue;
            }
            // A time later than now gives a negative number of seconds, so such tasks are kept.
            long seconds = Duration.between(dateTime, LocalDateTime.now()).getSeconds();
            if (seconds < 3600 * retryHour) {
                continue;
            }
            // 超过重试时长的任务回滚为创建状态
            task.setStatus(TaskStatus.CREATE.getId());
            // 任务回滚不计入重跑次数
            reconciliationDownloadTaskService.update(task);
        }

        // 查询第三步下载中状态
        List<ReconciliationInfo> downloadingTasks = reconciliationDownloadTaskService.findByStatus(TaskStatus.DOWNLOADING.getId());
        // Same age rule as above, but the rollback target is COMPLETED, the state this step starts
        // from.
        logger.info("第三步状态回滚--总条数：{}", downloadingTasks.size());
        for (ReconciliationInfo task : downloadingTasks) {
            // 优先去完成时间
            // 若为空则取修改时间
            // 都为空则略过该数据（不会存在！）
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
            // 超过重试时长的任务回滚为已完成状态
            task.setStatus(TaskStatus.COMPLETED.getId());
            // 任务回滚不计入重跑次数
            reconciliationDownloadTaskService.update(task);
        }
        // Upload details are selected by upload flag, separately from the task status checks
        // above.
        List<Integer> uploadStatus = new ArrayList<>(2);
        uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
        List<ReconciliationDetail> jobList = reconciliationDownloadListDetailService.selectByUploadFlag(uploadStatus);
        jobList.forEach(o -> {
            // Details with no modify time cannot be aged and are left alone.
            if (o.getModifytime() == null) {
                return;
            }
            long seconds = Duration.between(o.getModifytime(), LocalDateTime.now()).getSeconds();
            if (seconds < 3600 * retryHour) {
                return;
            }
            // The upload retry counter starts again from 0 once the detail is back to UN_UPLOAD.
            o.setUploadRedo(0);
            o.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
            reconciliationDownloadListDetailService.update(o);
        });
    }

    /**
     * 重跑任务处理
     *
     * @param taskList
     */
    public void updateRedoTask(List<ReconciliationInfo> taskList) {
        // Traced with redoMaxNum 2: redo 0 or 1 reruns only RETRYING tasks; redo 2 marks a task
        // FAILED and sets redo to 3; redo 3 in CREATE (a manual re-download) resets redo to 0;
        // redo 3 in RETRYING or COMPLETED, or any redo of 4 or more, ends as FINISH.
        for (ReconciliationInfo task : taskList) {
            String accNo = task.getAccNo();
            // Below the limit only RETRYING tasks change, and each rerun raises redo by one.
            if (task.getRedo() < redoMaxNum) {
                if (task.getStatus() == TaskStatus.RETRYING.getId()) {
                    task.setRedo(task.getRedo() + 1);
                    task.setCompleteTime(LocalDateTime.now());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    // Ids of every detail that references this task are collected and deleted, so
                    // the rerun starts with none of the previous attempt's details.
                    List<Long> detailIds = new ArrayList<>(16);
                    List<ReconciliationDetail> details = reconciliationDownloadListDetailService.selectByRefId(task.getId());
                    for (ReconciliationDetail detail : details) {
                        detailIds.add(detail.getId());
                    }
                    reconciliationDownloadListDetailService.deleteAll(detailIds);
                    // 真正业务重试是要改为任务创建
                    task.setStatus(TaskStatus.CREATE.getId());
                    task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                    reconciliationDownloadTaskService.update(task);
                }
                // CREATE or COMPLETED tasks below the limit fall through here unchanged.
                continue;
            }

            // 重试次数达到最大值后，任务
            // status仍未完成，进入终态（任务失败+不重试）
            if (task.getRedo() == redoMaxNum && !task.getStatus().equals(TaskStatus.FINISH.getId())
                    && redoMaxNum != 0) {
                String msg = String.format(ResManager.loadKDString("自动重试下次载数达到%s次，请手动点击“重新下载”;", "TaskStatusHandler_4", "ebg-receipt-business"), redoMaxNum);
                // If the stored message lacks the limit notice, the notice is prefixed and the old
                // reason appended. A message that already holds the notice is left as it is, and a
                // null message becomes the notice alone.
                if (task.getExpmsg() != null && !task.getExpmsg().contains(msg)) {
                    // 添加上次失败原因，不覆盖
                    String msgStr = msg + String.format(ResManager.loadKDString("上次失败原因：%s。", "TaskStatusHandler_5", "ebg-receipt-business"), task.getExpmsg());
                    // The combined text is cut to 190 characters plus "...", at most 193 in total;
                    // shorter text also gets "..." appended.
                    if (msgStr.length() > 190) {
                        msgStr = msgStr.substring(0, 190) + "...";
                    } else {
                        msgStr = msgStr + "...";
                    }
                    task.setExpmsg(msgStr);
                } else if (task.getExpmsg() == null) {
                    task.setExpmsg(msg);
                }
                // Setting redo to the limit plus one lets the next branch recognise a failed task
                // once a manual re-download sets it back to CREATE.
                task.setRedo(redoMaxNum + 1);
                task.setStatus(TaskStatus.FAILED.getId());
                task.setCompleteTime(LocalDateTime.now());
                reconciliationDownloadTaskService.update(task);
                continue;
            }
            // 手动点击重新下载后，redo为最大次数+1且任务为创建状态，则重置重试次数
            if (task.getRedo() == (redoMaxNum + 1) && task.getStatus().equals(TaskStatus.CREATE.getId())
                    && redoMaxNum != 0) {
                // Logs the account and transaction date of the task being reset.
                logger.info("获取的调度账号:" + accNo);
                logger.info("获取的调度日期:" + LocalDateUtil.formatDate(task.getTransDate()));
                // 修改状态为等待处理
                // 手动点击重新下载时重试次数重新计算
                task.setRedo(0);
                task.setStatus(TaskStatus.CREATE.getId());
                // 修改任务完成时间为最新
                task.setCompleteTime(LocalDateTime.now());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                reconciliationDownloadTaskService.update(task);
                continue;
            }
            // 超过最大重试次数且仍处于重试、创建或已完成状态时，该任务进入终态
            if (task.getRedo() > redoMaxNum
                    && (task.getStatus() == TaskStatus.RETRYING.getId() || task.getStatus() == TaskStatus.CREATE.getId() || task.getStatus() == TaskStatus.COMPLETED.getId())
                    && redoMaxNum != 0) {
                // Redo returns to 0 as the task becomes FINISH; FINISH is not among the statuses
                // queried in subProcess, so later runs no longer select the task.
                task.setRedo(0);
                // 任务置为完成
                task.setStatus(TaskStatus.FINISH.getId());
                task.setCompleteTime(LocalDateTime.now());
                task.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
                reconciliationDownloadTaskService.update(task);
            }
        }
    }

}
