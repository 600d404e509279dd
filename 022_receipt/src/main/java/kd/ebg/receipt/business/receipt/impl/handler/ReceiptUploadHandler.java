/*
 * Schedules upload of downloaded receipt files for the current tenant. preJob resolves services
 * and sets a logging context, which afterJob destroys. Before scheduling, preJob also returns
 * upload rows that have been stuck in the processing state for too long to the not-uploaded state.
 * subProcess groups the tenant's bank logins by bank version and skips disabled banks, banks
 * without logins and banks whose receipt format is not a file. For each login that owns tenant
 * accounts, it fetches upload tasks inside a recent date window and submits one executor per task
 * to a pool keyed by handler name, login and tenant.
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
import kd.bos.threads.ThreadPool;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.service.bank.BankLoginService;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptUploadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptUploadHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;

    private static final String APPLICATION_WATCH_NODE = "/receipt_application_watch_node:%s";

    public ReceiptUploadHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // These services are resolved here, so they stay null until preJob runs.
        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        bankAcntService = BankAcntService.getInstance();

        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

        String customId = RequestContext.get().getTenantId();
        // The context holds the tenant id, two new sequence numbers and the business name
        // "receipt", and lives on the thread until afterJob.
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .logBizSeqID(Sequence.genSequence())
                //设置流水号
                .logRequestSeqID(Sequence.genSequence())
                .bizName("receipt")
                .build());

        //应用异常中断监听查询重新监听

        applicationReSatrtHandle();
        return true;
    }

    /**
     * Recovers upload rows left in the processing state, for example after the application stopped
     * mid-upload. A row is reset when its age is at least retryHour hours. The age is measured
     * from the row's modify time, or from its complete time when no modify time is set. Matching
     * rows are collected and written back in a single update.
     */
    public void applicationReSatrtHandle(){
        try {
            DownloadListDetailService detailService = SpringContextUtil.getBean(DownloadListDetailService.class);
            int retryHour = RequestContextUtils.getRetryHour();
            //上传中的任务
            List<Integer> uploadStatus = new ArrayList<>(2);
            // Only rows whose upload flag is UPLOAD_PROCESSING are examined.
            uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
            List<DownloadListDetail> jobList = detailService.selectByUploadFlag(uploadStatus);
            List<DownloadListDetail> updateList = new ArrayList<>(1);
            for(DownloadListDetail detail:jobList){
                LocalDateTime dateTime = detail.getCompleteTime();
                // dateTime falls back to modifytime only when completeTime is null. It only
                // decides the skip below; the age is measured from modifytime, or from dateTime
                // when modifytime is missing.
                if(detail.getCompleteTime()==null&&detail.getModifytime()!=null){
                    dateTime = detail.getModifytime();
                }
                // A row with neither a complete time nor a modify time has no age and is left
                // untouched.
                if(dateTime==null){
                    continue;
                }
                //监听修改时间
                long seconds = Duration.between(detail.getModifytime() != null ? detail.getModifytime() : dateTime, LocalDateTime.now()).getSeconds();
                //超过重试时长没有更新数据,就认为处理异常,重新置为未上传
                if(seconds < 3600*retryHour){
                    // The limit is retryHour converted to seconds. With retryHour 2 the limit is
                    // 7200, so a row modified 10800 seconds ago falls through and is reset, while
                    // one modified 3600 seconds ago is kept. With retryHour 0, any row with a time
                    // in the past is reset.
                    continue;
                }
                // Puts the row back in the not-uploaded state with its redo counter at 0.
                detail.setUploadRedo(0);
                detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                updateList.add(detail);
            }
            // Called once after the loop, even when no row qualified and the list is empty.
            detailService.updateAll(updateList);
        }catch (Exception e){
            // Any exception, including one from the bean lookup, is logged by message only and
            // swallowed, so preJob still returns true.
            logger.error("回单应用监听异常：{}",e.getMessage());
        }
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        String customId = RequestContext.get().getTenantId();
        logger.info("文件上传任务处理开始-{}", customId);

        //租户下 查询银行版本
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        //未配置
        if (bankListEntities.size() == 0) {
            // Without enabled banks, bank logins are never queried.
            logger.info("文件上传调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }

        List<BankLogin> bankLoginList = super.getBankLoginList();
        //未配置
        if (bankLoginList.size() == 0) {
            logger.info("文件上传调度-该租户-{}-未配置前置机", customId);
            return;
        }

        //租户下的银行所对应的前置机 map
        // key: bankVersion  value 前置机列表
        Map<String, Set<String>> allBankLoginMap= Maps.newHashMapWithExpectedSize(bankLoginList.size());

        // The map is presized to the login count and groups unique login ids per bank version,
        // e.g. (v1,a), (v1,b) give {v1:[a,b]}.
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            //实际是前置机ID
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            //获取银行下关联的前置机列表
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        // Unlike the match handler, this loop applies no need-to-execute or bundle version check.
        // It checks the enable flag, then the logins, then the receipt format.
        for (BankListEntity bankListEntity : bankListEntities) {
            //银行版本
            String bankVersionId = bankListEntity.getNumber();
            //银行启用标志
            String enable = bankListEntity.getEnable();

            // 租户下、银行未启用
            if (Objects.equals(enable, "0")) {
                // Only the literal "0" disables a bank, so null or any other value passes.
                logger.info("文件上传调度-该租户-{}-未启用该银行-{}", new Object[]{customId, bankVersionId});
                continue;
            }

            // 租户下、银行下、未配置任何前置机情况下
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("文件上传调度-该租户-{}-该银行-{}-未配置前置机", new Object[]{customId, bankVersionId});
                continue;
            }

            // Banks whose receipt format is not a file are skipped without logging.
            if(!RequestContextUtils.receiptFormatIsFile(bankVersionId)){
                continue;
            }


            // 租户下的银行所对应的前置机, 可能不止一个
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);

            // The configuration is rebuilt for each bank that reaches here. With an upload period
            // of 7, startDate is seven days before today, and that date is passed on as the task
            // filter.
            ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
            int uploadPeriod = systemProperties.getUploadPeriod();
            //上传周期内( 过滤时间)
            LocalDate startDate = LocalDate.now().minusDays(uploadPeriod);

            // 租户下的银行所对应的前置机有 N 个
            logger.info("文件上传调度-该租户{}-该银行-{}-一共配置了{}个前置机", new Object[]{customId, bankVersionId, bankLoginSet.size() });
            //bankLoginSet 租户下~ 某银行下配置的前置机
            for (String bankLoginId : bankLoginSet) {
                // 获取一个前置机下 下载账号列表
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                //租户隔离
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                // The stream above keeps only accounts whose customer id equals the current tenant
                // id; when none remain, this login is skipped.
                if (bankAcntList.size() == 0) {
                    logger.info("文件上传调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", new Object[]{customId, bankVersionId, bankLoginId});
                    continue;
                }

                // 获取一个前置机下的上传任务
                List<DownloadListTask> downloadListTasks = super.getDownloadListTasksOfUpload(bankVersionId, bankLoginId, startDate, bankAcntList);
                // An empty task list needs no separate check, because the loop simply submits
                // nothing.
                for (DownloadListTask downloadListTask : downloadListTasks) {
                    // 任务实例构造
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setType(this.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    // Here the request carries the tenant id, not the customer number stored on
                    // the task.
                    receiptRequest.setCustomId(customId);
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                    // 根据请求构造任务执行器
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // 每次获取一个前置机下对应租户的线程池
                    ThreadPool threadPool = EBThreadPools.getThreadPool(this.name, bankLoginId, customId);
                    // One log line is written per task before it enters the pool that is shared by
                    // the same handler name, login and tenant.
                    logger.info("将任务ID:{}-银行版本：{}-账号：{}放入线程池中进行上传任务", downloadListTask.getId(), bankVersionId, downloadListTask.getAccNo());
                    threadPool.submit(task);

                }
            }

        }
        // Marks the end of submission; the pooled uploads may still be running.
        logger.info("文件上传任务处理完成-{}", customId);
    }

    @Override
    public boolean afterJob() {
        // Removes the context that preJob placed on this thread.
        EBContext.destroy();
        return true;
    }
}
