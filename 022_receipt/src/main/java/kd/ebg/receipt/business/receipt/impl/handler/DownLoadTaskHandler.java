/*
 * Schedules receipt downloads for the current tenant: it walks the enabled banks and their
 * front-end logins, loads each login's download tasks for the tenant's accounts and submits a
 * worker per chosen task to a thread pool. The handler name picks the tasks: TODAY_DOWNLOAD takes
 * only today's tasks, throttled by a per-login interval, and DOWNLOAD takes only earlier dates,
 * sent singly or as a batch. preJob reads the configured hour, looks up services and sets the log
 * context that afterJob removes. Single submissions update the task row's status first, while
 * batch ones pass through a one-hour cache lock.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.business.receipt.utils.ReceiptTaskHandleUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.BankVersion;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载
 *
 */
public class DownLoadTaskHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadTaskHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;

    /**
     * Looked up from the Spring context in preJob; doTask saves task rows through
     * downloadTaskService, so preJob has to run before any task is submitted.
     */
    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;

    /**
     * Hour of day used by the early-run check in subProcess; it starts at 9 and preJob replaces it
     * when the receipt.download.hour setting is present.
     */
    private int hour = 9;

    public DownLoadTaskHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {


        // A value such as 12 is used as is, 0 or a negative value is raised to 1, a non-number
        // falls back to 2, and a missing or empty setting keeps the current value.
        String hourStr = ConfigurationUtil.getString("receipt.download.hour");

        try {
            if (!EBGStringUtils.isEmpty(hourStr)) {
                hour = Integer.parseInt(hourStr);
                if (hour < 1) {
                    hour = 1;
                }
            }

        } catch (Exception e) {
            hour = 2;
        }


        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        bankAcntService = BankAcntService.getInstance();

        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);

        //放置公共参数
        String customId = RequestContext.get().getTenantId();
        // Each run gets fresh business and request sequence ids for logging under the tenant id;
        // afterJob clears this context again.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        EBContext.destroy();
        return true;
    }

    /**
     * 下载调度任务执行处理
     * 1.当前租户下查询银行列表
     * 2.获取该银行的所有前置机 和 账号
     * 3.按前置机获取下载任务并提交到线程池执行
     */
    @Override
    public void subProcess() {
        MDC_Schedule();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        long starTimeSub=System.currentTimeMillis();
        String customId = RequestContext.get().getTenantId();

        //判断当前时间是否早于设定的小时，仅记录日志
        LocalDateTime nowTime = LocalDateTime.now();
        // A run before the configured hour is only logged and processing goes on, so with hour 9 a
        // run during hour 7 still submits tasks.
        if(nowTime.getHour() < hour){
            logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u4e0d\u80fd\u5728\u8bbe\u5b9a\u7684\u6307\u5b9a\u65f6\u95f4\u4e4b\u524d\u6267\u884c-\u76ee\u524d\u8bbe\u7f6e\u7684\u65f6\u95f4\u70b9\u662f-{}\u70b9",customId,hour);
        }
        // Both lists come from the base class; an empty bank list or an empty login list ends the
        // run without submitting anything.
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        if (bankListEntities.size() == 0) {
            logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u542f\u7528\u7684\u94f6\u884c\u5217\u8868\u4e3a\u7a7a", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u672a\u914d\u7f6e\u524d\u7f6e\u673a", customId);
            return;
        }
        // Groups login ids by bank version id, e.g. logins L1 and L2 under version V give {V: [L1,
        // L2]}; the Set drops a login id that appears twice for the same version.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        logger.monitorInfo("ebg-receiptSchedule-{}-banks\uff1a{}-bankLogins\uff1a{}", name, bankListEntities.size(), bankLoginList.size());

        //获取所有启用的银行 {模板对应的version参数}
        for (BankListEntity bankListEntity : bankListEntities) {
            long bankVersionStartTime=System.currentTimeMillis();

            String bankVersionId = bankListEntity.getNumber();
            // A bank is skipped, in this order, when the base class rules it out, when no bundle
            // version info exists, when its enable flag is "0" or when it has no logins.
            if (!isNeedExecuteOfBank(bankVersionId)) {
                continue;
            }
            String enable = bankListEntity.getEnable();
            BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (versionInfo == null) {
                continue;
            }
            if (Objects.equals(enable, "0")) {
                logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u672a\u542f\u7528\u8be5\u94f6\u884c-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u8be5\u94f6\u884c-{}-\u672a\u914d\u7f6e\u524d\u7f6e\u673a", customId, bankVersionId);
                continue;
            }
            //清空回单格式参数后判断是否仅支持XML回单
            RequestContextUtils.setRunningParam("RECEIPT_FORMAT", "");
            // Evaluated once per bank, so the XML-only result applies to all of that bank's
            // logins; together with each login's batch support it decides whether earlier-date
            // tasks may go as batches.
            boolean isFileReceipt = RequestContextUtils.isOnlySupportXml(bankVersionId);

            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("\u8be5\u79df\u6237{}-\u8be5\u94f6\u884c-{}-\u4e00\u5171\u914d\u7f6e\u4e86{}\u4e2a\u524d\u7f6e\u673a", customId, bankVersionId, bankLoginSet.size());
            //处理该前置机接下来的相关业务
            for (String bankLoginId : bankLoginSet) {
                // Batch support is checked per login, unlike the per-bank XML-only check above.
                boolean isSupportBatchDownload=  RequestContextUtils.isSupportBatchDownloadByBankLogin(bankVersionId,bankLoginId);
                long bankLoginStartTime=System.currentTimeMillis();
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                // Keeps only accounts whose custom id equals the tenant id of the current request;
                // a login left with no accounts is skipped.
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                if (bankAcntList.size() == 0) {
                    logger.info("\u4e0b\u8f7d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u8be5\u94f6\u884c-{}-{}-\u4e0d\u5b58\u5728\u94f6\u884c\u56de\u5355\u8d26\u6237", customId, bankVersionId, bankLoginId);
                    continue;
                }

                logger.monitorInfo("ebg-receiptSchedule-{}-bankVersion\uff1a{}-{}-accNos\uff1a{}", name, bankVersionId, bankLoginId, bankAcntList.size());
                //获取该银行信息--执行任务

                int interval=RequestContextUtils.getDownloadIntervalConfig(bankVersionId,bankLoginId);

                List<DownloadListTask> downloadListTasks = super.getDownloadListTasksOfDownload(bankVersionId, bankLoginId, bankAcntList);
                if (downloadListTasks.size() == 0) {
                    continue;
                }
                //将所有的任务列表按排序字段降序排列
                downloadListTasks = ReceiptTaskHandleUtils.getInstance().sortDescTaskListBySort(downloadListTasks);

                for (DownloadListTask downloadListTask : downloadListTasks) {
                    boolean isTodayTask = false;
                    // A task counts as today's when its today flag is 1 or its transaction date is
                    // the current date, so a flagged task with an older date still belongs to the
                    // today handler.
                    if(downloadListTask.getTodaysFlag()==1 ||  downloadListTask.getTransDate().isEqual(LocalDate.now())){
                        isTodayTask = true;
                    }

                    //判断起始日期是当天，查询当天回单
                    if (Objects.equals(name, HandlerType.TODAY_DOWNLOAD.getName()) && isTodayTask) {
                        if(isNeedExecuteTask(downloadListTask,interval)) {
                            //当天查询，不能使用批量下载
                            doTask(downloadListTask, false);
                        }
                    }

                    //查询起始日期不是当天 查询期间回单
                    if (Objects.equals(name, HandlerType.DOWNLOAD.getName()) && !isTodayTask) {
                        // Batch mode needs both login batch support and an XML-only bank; a task
                        // refused by the cache lock is not submitted in this run, while without
                        // batch mode every earlier-date task is sent singly.
                        if(isSupportBatchDownload && isFileReceipt){
                            if(isConformDownloadOfBatch(downloadListTask)) {
                                doTask(downloadListTask, true);
                            }
                        }else{
                            doTask(downloadListTask,false);
                        }
                    }

                }
                long endTime=System.currentTimeMillis();
                logger.monitorInfo("ebg-receiptSchedule-{}-bankVersion\uff1a{},bankLogin\uff1a{}-tasks\uff1a{} do\uff1a{} ms", name, bankVersionId,bankLoginId, downloadListTasks.size(),  endTime-bankLoginStartTime);
            }

            long endTime=System.currentTimeMillis();
            logger.monitorInfo("ebg-receiptSchedule-{}-bankVersion\uff1a{},do\uff1a{} ms", name, bankVersionId, endTime-bankVersionStartTime);

        }

        long endTime=System.currentTimeMillis();
        logger.monitorInfo("ebg-receiptSchedule-{}-end-total\uff1a{} ms",name,endTime-starTimeSub);

        logger.info("\u4e0b\u8f7d\u4efb\u52a1\u5904\u7406\u5b8c\u6210-{}", customId);
    }


    /**
     * This builds the request and submits it to the pool chosen by handler name, login and tenant.
     * For non-batch runs it first saves the task row. The row is updated before submit, so the
     * worker sees the new status.
     */
    public void doTask(DownloadListTask downloadListTask, boolean isBatchDownload) {

        // The tenant id from the request context picks the thread pool, while the request's
        // customId is taken from the task's customer number.
        String customId = RequestContext.get().getTenantId();
        String bankVersionId = downloadListTask.getBankVersionId();
        String bankLoginId = downloadListTask.getBankLoginId();
        //总录任务重新下载各个银行对应的明细信息
        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
        receiptRequest.setBankVersion(bankVersionId);
        receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        receiptRequest.setType(name);
        receiptRequest.setBankLoginId(bankLoginId);
        receiptRequest.setCustomId(downloadListTask.getCustomNo());
        receiptRequest.setTaskId(downloadListTask.getId());
        receiptRequest.setAccNo(downloadListTask.getAccNo());

        //设置是否为批量下载
        receiptRequest.setBatchDownload(isBatchDownload);

        // The type becomes BATCH_DOWNLOAD only for a batch task whose date is not today; a batch
        // task dated today keeps the handler name as its type. Batch requests carry the task's
        // status, and their row is not saved here.
        if(isBatchDownload){
            //批量下载(调用下载类型)
            if(!downloadListTask.getTransDate().isEqual(LocalDate.now())) {
                receiptRequest.setType(HandlerType.BATCH_DOWNLOAD.getName());
                receiptRequest.setTaskStatus(downloadListTask.getStatus());
            }
        }

        if (!isBatchDownload) {
            // Status moves from CREATE to PROCESSING and from COMPLETED to DOWNLOADING; any other
            // status is saved unchanged, and every single submission stamps the complete time with
            // now.
            if(downloadListTask.getStatus().intValue() == TaskStatus.CREATE.getId()){
                downloadListTask.setStatus(TaskStatus.PROCESSING.getId());
            }
            if(downloadListTask.getStatus().intValue() == TaskStatus.COMPLETED.getId()){
                //已完成的任务重新置为下载中
                downloadListTask.setStatus(TaskStatus.DOWNLOADING.getId());
            }
            downloadListTask.setCompleteTime(LocalDateTime.now());
            downloadTaskService.update(downloadListTask);
        }

        TaskActuator task = TaskFactory.getTask(receiptRequest);
        //按照相同的前置机 放入同一个线程池进行执行
        EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
    }


    /**
     * 根据任务上次修改时间与下载间隔判断是否执行这个任务
     *
     * @param task 下载任务
     * @param interval 下载间隔(分钟)
     * @return 是否执行
     */
    public boolean isNeedExecuteTask(DownloadListTask task,int interval) {
        try {
            if (interval == 0) {
                //表示间隔为0的时候无间隔查询
                return true;
            }
            // Only tasks that are not new and have a non-zero interval reach the time check below.
            if (task.getStatus().intValue() == TaskStatus.CREATE.getId()) {
                //新建的状态的任务，直接查询
                return true;
            }
            LocalDateTime lastTime = task.getModifytime();
            // Counts whole minutes since the last modification, e.g. with interval 30 a task
            // modified at 10:00 is skipped at 10:20 (20 < 30) and runs again from 10:30 on.
            long minutes = ChronoUnit.MINUTES.between(lastTime, LocalDateTime.now());
            if (minutes < interval) {
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a null modify time, is logged and the task runs anyway through
            // the final return true.
            logger.error("\u83b7\u53d6\u56de\u5355\u4e0b\u8f7d\u95f4\u9694\u914d\u7f6e\u5931\u8d25--" + e.getMessage(), e);
        }
        return true;
    }


    //是否允许批量下载，在一个时段(1小时内)开始的任务，仅仅允许一条任务可以发起批量查询
    public boolean isConformDownloadOfBatch(DownloadListTask task){

        String bankLoginId = task.getBankLoginId();
        String transDateStr = LocalDateUtil.formatDate(task.getTransDate());
        // The key joins login id, formatted transaction date and task status, so all tasks sharing
        // those three values, whatever their account, compete for one lock.
        String key = String.format("receipt_download_%s_%s_%s_lock", bankLoginId, transDateStr,task.getStatus());
        String cache_token = CosmicCache.get(key);
        //避免相同任务处理
        if (EBGStringUtils.isEmpty(cache_token)) {
            // The first caller in an hour (3600 seconds) writes the key and gets true; later
            // callers see the cached value and get false until it expires. The result of the put
            // is not checked, so the decision rests on the earlier get.
            CosmicCache.putIfAbsentWithExpire(key, "true", 60 * 60, TimeUnit.SECONDS);
            return true;
        }
        return false;
    }



}
