/*
 * Runs one bank reconciliation-statement download task in two stages, fetching the file list and
 * then downloading the files, each under the front-end machine lock. preTask loads the services,
 * builds the thread's EBContext and logging MDC, and advances the stored task's status. subProcess
 * then takes the lock and calls doTask, which dispatches on that status. Afterwards it maps the
 * bank handler's result or exception to the next persisted status: retry, reset, fail or finish.
 * The persisted status is the only state passed between runs, so preTask, subProcess and afterTask
 * must be called in that order on one thread.
 */
package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.receipt.bank.BankBusinessProperties;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptExceptionUtil;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.DetailSyncRecord;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.DetailSyncRecordRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.ofd.OfdSignUtil;

import org.slf4j.MDC;

/**
 * 下载对账单子任务
 */
public class DownLoadTask extends TaskActuator {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadTask.class);
    /**
     * These three services are looked up from the Spring context in preTask, not in the
     * constructor, so they stay null until preTask has run.
     */
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    private ReconciliationDownloadListDetailService reconciliationDownloadListDetailService;
    private DetailSyncRecordRepository detailSyncRecordRepository;

    public DownLoadTask(ReceiptHandlerRequest receiptRequest) {
        super(receiptRequest);
    }

    /**
     * Prepares the thread and the stored task. It always returns true, so the caller always
     * continues to subProcess.
     */
    @Override
    public boolean preTask() {
        this.reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        this.reconciliationDownloadListDetailService = SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);
        this.detailSyncRecordRepository = SpringContextUtil.getBean(DetailSyncRecordRepository.class);
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        long taskId = receiptHandlerRequest.getTaskId();
        String transDate = receiptHandlerRequest.getTransDate();
        // A fresh sequence used as the logger detail number and echoed in the start log, so one
        // run's log lines can be grouped.
        String loggerBatchNo = Sequence.gen16Sequence();

        // The task id doubles as the business, request and batch log sequence ids, so every log
        // line of a run can be traced back to its task.
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")
                .logRequestSeqID(taskId + "")
                .bizName("reconciliation")
                .bizSeqID(Sequence.gen18Sequence())
                .loggerBatchNo(taskId + "")
                .loggerDetailNo(loggerBatchNo)
                .loggerBankNo(ID.genLongId() + "")
                .build());

        String accNo = receiptHandlerRequest.getAccNo();
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);


        // Set only after setContext, because getContext returns the context just built. The
        // account must be in place before initParameter reads the context.
        EBContext.getContext().setBankAcnt(bankAcnt);
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDate);
        // In a test environment a running parameter named timeout is set to 3000 before the
        // parameters are initialised.
        if (FileCommonUtils.isTestEnv()) {
            RequestContextUtils.setRunningParam("timeout", "3000");
        }
        EBContext.initParameter();
        MDCUtil.initMDC(EBContext.getContext());
        MDC.put("bussiness_type", "bussiness_process");
        logger.infoIndex("开始进行回单下载业务处理,{}", loggerBatchNo);

        // The row is reloaded by id rather than taken from the request, so status changes made by
        // earlier runs are seen.
        ReconciliationInfo downloadListTask = reconciliationDownloadTaskService.findById(taskId);

        // The two checks are ordered so that one call moves a task at most one step. A CREATE task
        // becomes PROCESSING, which the next check does not match. A COMPLETED task becomes
        // DOWNLOADING. Any other status is left alone, and doTask then does nothing for it.
        if (downloadListTask.getStatus().intValue() == TaskStatus.CREATE.getId()) {
            updateTaskStatus(downloadListTask, TaskStatus.PROCESSING.getId());
        }

        if (downloadListTask.getStatus().intValue() == TaskStatus.COMPLETED.getId()) {
            updateTaskStatus(downloadListTask, TaskStatus.DOWNLOADING.getId());
        }

        logger.info("对账单下载调度-对账单任务前置处理结果-{}-{}", downloadListTask.getAccNo(), downloadListTask.getId(), downloadListTask.getStatus());
        return true;
    }

    /**
     * Clears the MDC keys and destroys the EBContext that preTask set up, so a pooled thread does
     * not carry this task's context into the next job. It always returns true.
     */
    @Override
    public boolean afterTask() {
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    /**
     * Reloads the task, takes the lock for the bank version and login, and runs doTask. Any
     * failure is turned into a status change instead of being rethrown.
     */
    @Override
    public void subProcess() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String transDateStr = receiptHandlerRequest.getTransDate();
        String accNo = receiptHandlerRequest.getAccNo();
        long taskId = receiptHandlerRequest.getTaskId();

        ReconciliationInfo downloadListTask = reconciliationDownloadTaskService.findById(taskId);

        logger.info("下载对账单任务-taskId:{} 账号：{} 对账单日期：{}", taskId, accNo, transDateStr);
        try {
            // The lock is keyed by bank version and bank login, so tasks sharing a login run one
            // at a time on the bank side.
            FEPAccess access = FEPAccessUtil.access(bankVersionId, bankLoginId);
            MDC.put("bussiness_type", "bussiness_bank");
            // A null lock raises a ReceiptException before the inner try. That skips the release
            // in its finally and lands in the outer catch, which rolls the status back.
            if (!Objects.nonNull(access)) {
                throw new ReceiptException(ResManager.loadKDString("“下载对账单任务>当前任务”获取前置机锁对象为空。", "DownLoadTask_13", "ebg-receipt-business"));
            }

            try {
                // doTask works on the object loaded above. It updates that object's status in
                // place and persists it through the services.
                this.doTask(downloadListTask);
            } catch (Exception ex) {
                MDC.put("bussiness_type", "bussiness_process");
                logger.info("下载对账单任务-操作异常回滚-taskId:{} 账号：{} 处理时间：{}-异常原因：{}", taskId, accNo, transDateStr, ex.getMessage());
                logger.error("下载对账单任务-操作异常：", ex);

                String message = ex.getMessage();
                // An error whose message contains the localised "implementation not found" text
                // means no bank implementation exists for this version. Retrying cannot help, so
                // the task is marked FAILED with the message cut to 190 characters plus "...".
                // Every other error is rolled back for another attempt.
                if (message != null && message.contains(ResManager.loadKDString("未找到实现", "DownLoadTask_0", "ebg-receipt-business"))) {
                    if (!EBGStringUtils.isEmpty(message) && message.length() > 190) {
                        message = message.substring(0, 190) + "...";
                    }
                    downloadListTask.setExpmsg(message);
                    updateTaskStatus(downloadListTask, TaskStatus.FAILED.getId());
                } else {
                    // rollback reloads the row, so in-memory changes that doTask never saved are
                    // discarded.
                    rollback(taskId, message);
                }

            } finally {
                access.release();
                MDC.put("bussiness_type", "bussiness_process");
            }
        } catch (Throwable e) {
            MDC.put("bussiness_type", "bussiness_process");
            // This catch also receives errors thrown by release or by the inner handler. Here a
            // missing implementation cuts the message at 200 characters instead of 190.
            String message = e.getMessage();
            if (message != null && message.contains(ResManager.loadKDString("未找到实现", "DownLoadTask_0", "ebg-receipt-business"))) {
                if (!EBGStringUtils.isEmpty(message) && message.length() > 200) {
                    message = message.substring(0, 200) + "...";
                }
                downloadListTask.setExpmsg(message);
                updateTaskStatus(downloadListTask, TaskStatus.FAILED.getId());
            } else {
                logger.info("下载对账单任务-异常回滚-taskId:{} 账号：{} 处理时间：{}-异常原因：{}", taskId, accNo, transDateStr, e.getMessage());
                logger.error("下载对账单任务-异常回滚：", e);
                rollback(taskId, message);
                logger.info("下载对账单任务-id:{}-账户{}-日期：{}-异常信息：{}", taskId, accNo, transDateStr, e.getMessage());
            }
        }

    }


    /**
     * The task claims only requests whose type equals the reconciliation DOWNLOAD handler name.
     */
    @Override
    public boolean match() {
        return ReconciliationHandlerType.DOWNLOAD.getName().equals(receiptHandlerRequest.getType());
    }


    /**
     * Each status change also stamps the completion time with now and persists the whole entity,
     * including any other fields already set on it.
     */
    public void updateTaskStatus(ReconciliationInfo task, Integer status) {
        task.setStatus(status);
        task.setCompleteTime(LocalDateTime.now());
        reconciliationDownloadTaskService.update(task);
    }

    /**
     * Undoes the step preTask took, based on the freshly loaded status: PROCESSING goes back to
     * CREATE and DOWNLOADING goes back to COMPLETED. Any other status is left unchanged, so a
     * status doTask has already moved on stays as persisted.
     */
    public void rollback(long taskId, String message) {
        // 设置数据为待处理
        ReconciliationInfo downloadListTask = reconciliationDownloadTaskService.findById(taskId);
        String accNo = downloadListTask.getAccNo();
        LocalDate transDate = downloadListTask.getTransDate();
        // Messages longer than 190 characters are cut to 190 plus "...". A 250-character message
        // is stored as 193 characters.
        if (!EBGStringUtils.isEmpty(message) && message.length() > 190) {
            message = message.substring(0, 190) + "...";
        }


        // Only one branch can match, since the first branch sets CREATE, which the second check
        // does not test for.
        if (downloadListTask.getStatus().intValue() == TaskStatus.PROCESSING.getId()) {
            downloadListTask.setExpmsg(message);
            updateTaskStatus(downloadListTask, TaskStatus.CREATE.getId());
            logger.info("下载对账单任务-获取锁失败，重置状态为创建-任务ID:{}-账户:{}-日期：{}", taskId, accNo, transDate);
        }

        if (downloadListTask.getStatus().intValue() == TaskStatus.DOWNLOADING.getId()) {
            downloadListTask.setExpmsg(message);
            updateTaskStatus(downloadListTask, TaskStatus.COMPLETED.getId());
            logger.info("下载对账单任务-获取锁失败，重置状态为预处理完成-任务ID:{}-账户:{}-日期：{}", taskId, accNo, transDate);
        }

    }


    /**
     * Both checks read the same object, so the order matters. When dealProcessingTask leaves the
     * task in DOWNLOADING, the second check then runs the download stage in the same call. When it
     * leaves COMPLETED, CREATE, RETRYING or FAILED, the download waits for a later run.
     */
    public void doTask(ReconciliationInfo task) {
        logger.info("下载对账单任务-执行下载动作之前判断-任务ID:{}-账户:{}-日期：{}-{}", task.getId(), task.getAccNo(), task.getTransDate(), task.getStatus());
        if (task.getStatus().intValue() == TaskStatus.PROCESSING.getId()) {
            EBContext.getContext().setType("fetch");
            dealProcessingTask(task);
        }

        // The context type is switched to "download" before the bank handler runs, as the first
        // stage does with "fetch".
        if (task.getStatus().intValue() == TaskStatus.DOWNLOADING.getId()) {
            EBContext.getContext().setType("download");
            dealDownloadingTask(task);
        }
    }

    public void dealXmlReceipt() {

    }


    /**
     * 拉取前置业务
     */
    private void dealProcessingTask(ReconciliationInfo task) {
        // Customer id comes from the request rather than the task row and is stamped on every new
        // detail row.
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();
        String bankLoginId = task.getBankLoginId();
        LocalDate transDate = task.getTransDate();
        long taskId = task.getId();
        String customId = receiptHandlerRequest.getCustomId();


        try {
            // The task's existing detail rows are sent to the bank handler and also deleted
            // further down if a new list arrives.
            List<ReconciliationDetail> detailList = reconciliationDownloadListDetailService.selectByRefId(task.getId());

            ReconciliationInfo downloadListTask = reconciliationDownloadTaskService.findById(taskId);

            BankReconciliationHandleRequest receiptRequest = BankReconciliationHandleRequest.builder()
                    .accNo(accNo)
                    .bankLoginId(bankLoginId)
                    .bankVersionId(bankVersionId)
                    .taskId(taskId)
                    .taskStatus(TaskStatus.PROCESSING.getId())
                    .type(BankReceiptHandleRequest.TypeEnum.FETCH.name())
                    .transDate(transDate)
                    .details(detailList)
                    .task(downloadListTask)
                    .build();

            // 获取前置父接口，模板方法，规范请求和返回处理的模式
            IBankReconciliationHandle iBankReconciliation = BankBundleManager.getInstance().getImpl(task.getBankVersionId(),
                    IBankReconciliationHandle.class, receiptRequest);
            // init must be called before doBiz. The same handler instance is later asked isBreak
            // about this run.
            iBankReconciliation.init(receiptRequest);
            BankReconciliationHandleResponseEB receiptResponseEB = iBankReconciliation.doBiz(receiptRequest);

            // A non-success result sends the task back to CREATE with redo increased by one and
            // the bank's message stored, so a later run fetches the list again.
            if (receiptResponseEB.getCode() != BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
                String message = receiptResponseEB.getMessage();
                task.setRedo(task.getRedo() + 1);
                task.setExpmsg(message);
                updateTaskStatus(task, TaskStatus.CREATE.getId());

                logger.info("下载对账单任务-获取对账单文件列表失败，重置状态为创建-任务ID:{}-账户:{}-日期：{}-失败原因：{}", taskId, accNo, transDate, message);

                return;
            }

            // An unchecked cast. The handler's data is taken to be the new list of statement
            // files.
            List<ReconciliationDetail> details = (List<ReconciliationDetail>) receiptResponseEB.getData();

            // A non-empty list fully replaces the previous detail rows of this task. An empty or
            // null list leaves the old rows untouched.
            if (Objects.nonNull(details) && details.size() > 0) {
                // 如果已经存在，先删除之前的数据，重新保存
                List<Long> detailIds = new ArrayList<>(16);
                // Ids are collected from the previously stored rows, not from the bank's new list.
                for (ReconciliationDetail detail : detailList) {
                    detailIds.add(detail.getId());
                }

                // The delete is skipped when there were no earlier rows.
                if (detailList.size() > 0) {
                    reconciliationDownloadListDetailService.deleteAll(detailIds);
                }

                // 构造新的对账单列表
                List<ReconciliationDetail> insertList = new ArrayList<>(details.size());
                // Every new row starts as COMPLETED and not uploaded, with upload retries at zero,
                // blank messages, and task, account, bank and customer fields copied from the
                // task.
                for (ReconciliationDetail detail : details) {
                    detail.setUploadRedo(0);
                    detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                    detail.setExpmsg("");
                    detail.setUploadExpMsg("");
                    detail.setStatus(TaskStatus.COMPLETED.getId());
                    detail.setCompleteTime(LocalDateTime.now());
                    detail.setRefid(task.getId());
                    detail.setTransDate(task.getTransDate());
                    detail.setAccNo(accNo);
                    detail.setBankLoginId(bankLoginId);
                    detail.setBankVersionId(bankVersionId);
                    detail.setCustomNo(customId);
                    detail.setRefid(taskId);
                    insertList.add(detail);
                }

                // The whole list is saved in one batch after the old rows are gone, so a repeated
                // fetch does not duplicate files.
                reconciliationDownloadListDetailService.saveAll(insertList);

                task.setCompleteTime(LocalDateTime.now());
                task.setRedo(0);

                // When the handler reports isBreak, the task stops at COMPLETED and the download
                // waits for a later run. Otherwise it moves to DOWNLOADING, and doTask continues
                // straight into the download stage.
                if (iBankReconciliation.isBreak()) {
                    updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                } else {
                    updateTaskStatus(task, TaskStatus.DOWNLOADING.getId());
                }

            } else {
                // If an automatic re-download is scheduled, that call has already saved the task
                // as RETRYING. Otherwise the empty list is recorded with redo increased by one and
                // the status set to RETRYING.
                if (isNeedRetryDownload(task, ResManager.loadKDString("获取的下载列表为空。", "DownLoadTask_2", "ebg-receipt-business"))) {
                    return;
                }
                logger.info("获取的下载列表为空。");
                task.setRedo(task.getRedo() + 1);
                task.setExpmsg(ResManager.loadKDString("获取的下载列表为空。", "DownLoadTask_2", "ebg-receipt-business"));
                updateTaskStatus(task, TaskStatus.RETRYING.getId());
            }
        } catch (Throwable e) {
            logger.info("执行获取列表过程发生异常。{}", e.getMessage());
            // A message recognised as retryable puts the task straight into RETRYING with redo
            // reset to 0 and the exception text cut to 255 characters.
            if (RetryErrorEnum.isNeedRetryByMsg(e.getMessage())) {
                task.setRedo(0);
                task.setExpmsg(ReceiptExceptionUtil.formatException(e, 255));
                task.setStatus(TaskStatus.RETRYING.getId());
                task.setCompleteTime(LocalDateTime.now());
                reconciliationDownloadTaskService.update(task);
                return;
            }

            // For other errors the task is retried automatically when the account has
            // transactions. Failing that, it is saved as FAILED.
            if (isNeedRetryDownload(task, e.getMessage()))
                return;

            task.setStatus(TaskStatus.FAILED.getId());
            task.setExpmsg(ReceiptExceptionUtil.formatException(e, 255));
            reconciliationDownloadTaskService.update(task);
        }
    }


    /**
     * Sends the stored detail rows to the bank handler to download the files, reconciles its
     * result with those rows, and on full success marks the task FINISH and uploads at once. Any
     * shortfall or error leaves the task in COMPLETED, so the next preTask turns it back into
     * DOWNLOADING.
     */
    private void dealDownloadingTask(ReconciliationInfo task) {
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();
        String bankLoginId = task.getBankLoginId();
        LocalDate transDate = task.getTransDate();
        long taskId = task.getId();
        String expMsg = "";
        // failedCount and expMsg feed the partial-download message below.
        int failedCount = 0;

        try {
            List<ReconciliationDetail> detailList = reconciliationDownloadListDetailService.selectByRefId(task.getId());

            ReconciliationInfo downloadListTask = reconciliationDownloadTaskService.findById(taskId);

            BankReconciliationHandleRequest reconciliationRequest = BankReconciliationHandleRequest.builder()
                    .accNo(accNo)
                    .bankLoginId(bankLoginId)
                    .bankVersionId(bankVersionId)
                    .taskId(taskId)
                    .taskStatus(TaskStatus.DOWNLOADING.getId())
                    .type(BankReceiptHandleRequest.TypeEnum.DOWNLOAD.name())
                    .transDate(transDate)
                    .details(detailList)
                    .task(downloadListTask)
                    .build();

            // 获取父接口，模板方法，规范请求和返回处理的模式
            IBankReconciliationHandle downloadHandle = BankBundleManager.getInstance().getImpl(task.getBankVersionId(),
                    IBankReconciliationHandle.class, reconciliationRequest);
            downloadHandle.init(reconciliationRequest);
            BankReconciliationHandleResponseEB reconciliationResponseEB = downloadHandle.doBiz(reconciliationRequest);

            // A failed download returns the task to COMPLETED with redo increased by one, so the
            // next run takes the download path again rather than refetching the list.
            if (reconciliationResponseEB.getCode() != BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
                logger.info("对账单下载调度-download-下载失败-{}-{}", accNo, transDate);
                String message = reconciliationResponseEB.getMessage();
                task.setExpmsg(message);
                task.setRedo(task.getRedo() + 1);
                updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                logger.info("下载对账单任务-获取对账单文件列表失败，重置状态为预处理完成-任务ID:{}-账户:{}-日期：{}-失败原因：{}", taskId, accNo, transDate, message);
                return;
            }

            List<ReconciliationDetail> successOfDetails = (List<ReconciliationDetail>) reconciliationResponseEB.getData();

            logger.info("对账单下载调度-download-{}-{}-对账单数量:{}", accNo, transDate, successOfDetails == null ? 0 : successOfDetails.size());

            // A null or empty result skips to the "no statement record" handling below.
            if (Objects.nonNull(successOfDetails) && successOfDetails.size() > 0) {
                List<Long> zipFileIds = new ArrayList<>(detailList.size());
                detailList.forEach(o -> {
                    // Stored files ending in .zip, .rar or .gz are treated as archives.
                    // Lower-casing with Locale.ENGLISH keeps the suffix test independent of the
                    // default locale.
                    if (o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".zip") ||
                            o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".rar") ||
                            o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".gz")) {
                        zipFileIds.add(o.getId());
                    }
                });

                // The backup folder is derived from bank version, account and formatted
                // transaction date. It is used for the OFD check and as the default bank file
                // path.
                String bakFilePath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
                boolean isSupportPushAll = false;
                int saveOfDataCount = detailList.size();
                int successOfCount = successOfDetails.size();
                // With any archive present, the bank's result replaces the stored list. Making the
                // expected count equal the result count forces the completion branch. For example,
                // 1 stored zip and 5 returned files gives 5 == 5.
                if (zipFileIds.size() > 0) {
                    saveOfDataCount = successOfCount;
                    isSupportPushAll = true;
                }
                // 两个数量相等，说明已处理完成了,下载的所有文件
                if (saveOfDataCount == successOfCount) {
                    // Without archives, completion needs the returned count to match the stored
                    // count. For example, 3 stored rows and 2 returned files falls through to the
                    // retry below. Only returned files that pass the OFD check against the backup
                    // folder are kept.
                    if (saveOfDataCount > 0) {
                        List<ReconciliationDetail> checkedList = new ArrayList<>(1);
                        for (ReconciliationDetail reconciliationDetail : successOfDetails) {
                            // Filtering happens after the count comparison, and reconciliationNum
                            // is later set from successOfCount, the count before the filter.
                            if (OfdSignUtil.checkOFDFile(reconciliationDetail.getFileName(), bakFilePath)) {
                                checkedList.add(reconciliationDetail);
                            }
                        }
                        successOfDetails = checkedList;
                    }
                    // 已存在的记录更新，不存在的记录新增
                    Map<String, ReconciliationDetail> existDetailMap = Maps.newHashMapWithExpectedSize(detailList.size());
                    // Rows are matched by file name. If two stored rows share a name, the later
                    // one wins the map entry.
                    detailList.forEach(o -> existDetailMap.put(o.getFileName(), o));

                    List<ReconciliationDetail> updateDetailList = new ArrayList<>(16);
                    List<ReconciliationDetail> insertDetailList = new ArrayList<>(16);
                    for (ReconciliationDetail listDetail : successOfDetails) {
                        String fileName = listDetail.getFileName();
                        ReconciliationDetail downloadListDetail = existDetailMap.get(fileName);
                        // A returned file without a stored row is inserted. One with a stored row
                        // updates that row instead of its own object.
                        if (downloadListDetail == null) {
                            listDetail = installTaskDetailInfo(listDetail, bakFilePath, task);
                            insertDetailList.add(listDetail);
                        } else {
                            // The uploaded flag is read before installTaskDetailInfo resets it to
                            // UN_UPLOAD and is then restored, so files already uploaded are not
                            // sent again.
                            boolean uploaded = Objects.equals(downloadListDetail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId());
                            downloadListDetail = installTaskDetailInfo(downloadListDetail, bakFilePath, task);
                            if(uploaded){
                                downloadListDetail.setUploadFlag(UploadStatusEnum.UPLOAD_SUCCESS.getId());
                            }
                            updateDetailList.add(downloadListDetail);
                        }
                    }

                    // New rows are saved one by one, while updates go in one batch.
                    insertDetailList.forEach(o-> reconciliationDownloadListDetailService.save(o));

                    logger.info("对账单详情-新增记录--{}，更新条数：{}", insertDetailList.size(), updateDetailList.size());

                    reconciliationDownloadListDetailService.updateAll(updateDetailList);

                    // The archive rows collected above are deleted only after their extracted
                    // files have been saved, so the task never loses its rows partway through.
                    if (isSupportPushAll) {
                        // 删除之前的记录
                        reconciliationDownloadListDetailService.deleteAll(zipFileIds);
                    }

                    // The task is marked FINISH, with errors cleared and redo reset, before the
                    // upload, so a failed upload does not move the task back.
                    task.setExpmsg("");
                    task.setRedo(0);
                    task.setReconciliationNum(successOfCount);
                    updateTaskStatus(task, TaskStatus.FINISH.getId());
                    // The upload runs on this thread while the lock is still held.
                    upload(task);
                    return;
                }


                // 某条数据没有成功下载，需要重试一次
                logger.info("下载任务：" + task.getId() + "未完全下载完毕，设置重试一次。" + task.getAccNo() + "-" + task.getTransDate());
                // A partial download keeps the task in COMPLETED with redo increased by one, so a
                // later run downloads it again.
                task.setExpmsg(String.format(ResManager.loadKDString("共计%1$s个文件下载失败，%2$s。", "DownLoadTask_16", "ebg-receipt-business"), failedCount, expMsg));
                task.setRedo(task.getRedo() + 1);
                updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                return;
            }

            logger.info("对账单下载调度-download-无对账单记录-{}-{}", accNo, transDate);
            // With no returned files, an automatic re-download may take over. Otherwise redo is
            // increased by one and the task stays COMPLETED.
            if (isNeedRetryDownload(task, ResManager.loadKDString("无对账单记录", "DownLoadTask_14", "ebg-receipt-business"))) {
                return;
            }

            task.setRedo(task.getRedo() + 1);
            updateTaskStatus(task, TaskStatus.COMPLETED.getId());
        } catch (Exception e) {
            logger.error("对账单下载发生异常。" + e.getMessage(), e);
            // The detail rows are marked FAILED in memory first. They are saved only when no
            // automatic re-download is scheduled.
            List<ReconciliationDetail> details = reconciliationDownloadListDetailService.selectByRefId(taskId);
            for (ReconciliationDetail detail : details) {
                detail.setExpmsg(ReceiptExceptionUtil.formatException(e, 255));
                detail.setStatus(TaskStatus.FAILED.getId());
                detail.setCompleteTime(LocalDateTime.now());
            }
            // Returning here leaves the stored details unchanged, because the retry will reprocess
            // them.
            if (isNeedRetryDownload(task, e.getMessage())) {
                return;
            }

            // Details and task are persisted together. The task goes back to COMPLETED for another
            // download attempt.
            reconciliationDownloadListDetailService.updateAll(details);
            task.setExpmsg(ReceiptExceptionUtil.formatException(e, 255));
            task.setRedo(task.getRedo() + 1);
            updateTaskStatus(task, TaskStatus.COMPLETED.getId());
        }
    }

    /**
     * 判断账号存在交易流水时是否需要自动重新下载对账单
     */
    private boolean isNeedRetryDownload(ReconciliationInfo task, String message) {
        // Returns true only after it has itself saved the task as RETRYING. A true result
        // therefore means the caller must not change the status further.
        String bankVersionId = task.getBankVersionId();
        LocalDate transDate = task.getTransDate();
        String accNo = task.getAccNo();

        // Applies only when the bank login supports reconciliation. Other logins always return
        // false.
        if (RequestContextUtils.isSupportReconciliation(task.getBankLoginId())) {
            LocalDate endTransDate = transDate;

            // For monthly statements the transaction window runs from the task date to the last
            // day of that month. Otherwise it is that single day.
            if (RequestContextUtils.isMonthReconciliation()) {
                endTransDate = transDate.with(TemporalAdjusters.lastDayOfMonth());
            }


            List<DetailSyncRecord> detailSyncRecordList = detailSyncRecordRepository.findByCustomIDAndAccNoAndSyncDateBetween(task.getCustomNo(), accNo, transDate, endTransDate);
            // Sums the synced transaction-detail counts over the window. A total of 0 means the
            // account had no transactions, and no retry is tried.
            int finalTotal = detailSyncRecordList.stream().mapToInt(DetailSyncRecord::getDetailCount).sum();

            if (finalTotal > 0) {

                BankBusinessProperties bankBusinessProperties = EBConfigBuilder.getInstance().buildBusinessConfig(BankBusinessProperties.class, bankVersionId);


                // The key combines customer number, task id and a fixed suffix. The cache holds
                // the day of the first automatic retry.
                String cacheName = task.getCustomNo() + task.getId() + "_Reconciliation";
                String cacheValue = CosmicCache.get(cacheName);
                // Automatic re-download must also be switched on. Otherwise the method falls
                // through to false.
                if (RequestContextUtils.isReceiptAutoRetryDownload()) {
                    if (StringUtils.isNotEmpty(cacheValue)) {
                        LocalDate lastDate = LocalDateUtil.parserDate(cacheValue);
                        // minusDays(-3) adds three days. With first retry on day D and today D+4,
                        // D+3 is before D+4, so retrying stops and the caller records the failure.
                        // Until then each retry reuses the same cached date.
                        if (lastDate.minusDays(-3).isBefore(LocalDate.now())) {
                            return false;
                        }
                    } else {
                        // The first retry records today with a 4-day expiry, covering the
                        // three-day retry window.
                        CosmicCache.putIfAbsentWithExpire(cacheName, LocalDateUtil.formatDate(LocalDate.now()),
                                4, TimeUnit.DAYS);
                    }

                    // The bank message is wrapped in the retry notice and then cut to 255
                    // characters. redo is reset because the cache window, not the redo count,
                    // limits these retries.
                    task.setExpmsg(String.format(ResManager.loadKDString("该账号存在交易流水，对账单任务执行失败，正在重新下载电子对账单，请耐心等待，失败原因：%s。", "DownLoadTask_20", "ebg-receipt-business"), message));
                    task.setExpmsg(formatException(task.getExpmsg(), 255));
                    task.setRedo(0);
                    updateTaskStatus(task, TaskStatus.RETRYING.getId());
                    logger.info("存在流水，对账单任务自动重新下载-{}-{}-交易明细数-{}", accNo, transDate, finalTotal);
                    return true;
                }

            }

        }

        return false;
    }


    /**
     * Cuts a message to at most length characters, without any ellipsis. Null or empty input gives
     * "". For example, a 300-character message with length 255 keeps its first 255 characters.
     */
    public static String formatException(String message, int length) {
        if (EBGStringUtils.isNotEmpty(message)) {
            if (message.length() > length) {
                message = message.substring(0, length);
            }
        } else {
            message = "";
        }
        return message;
    }


    /**
     * Modifies and returns the same detail object, marking it FINISH and not uploaded, clearing
     * messages and upload retries, and copying the task's keys onto it.
     */
    private ReconciliationDetail installTaskDetailInfo(ReconciliationDetail downloadListDetail, String bakFilePath, ReconciliationInfo task) {
        downloadListDetail.setStatus(TaskStatus.FINISH.getId());
        downloadListDetail.setCompleteTime(LocalDateTime.now());
        downloadListDetail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
        // A path already set by the bank handler is kept. Otherwise the file is taken to sit in
        // the backup folder under its own name.
        if (StringUtils.isEmpty(downloadListDetail.getBankFilePath())) {
            downloadListDetail.setBankFilePath(bakFilePath + File.separator + downloadListDetail.getFileName());
        }
        downloadListDetail.setExpmsg("");
        downloadListDetail.setUploadRedo(0);
        downloadListDetail.setUploadExpMsg("");

        downloadListDetail.setRefid(task.getId());
        downloadListDetail.setTransDate(task.getTransDate());
        downloadListDetail.setAccNo(task.getAccNo());
        downloadListDetail.setBankLoginId(task.getBankLoginId());
        downloadListDetail.setBankVersionId(task.getBankVersionId());
        downloadListDetail.setCustomNo(task.getCustomNo());
        downloadListDetail.setRefid(task.getId());
        return downloadListDetail;
    }


    /**
     * Hands the finished task to a ReconciliationUploadTask of type UPLOAD and runs its preTask,
     * subProcess and afterTask inline on this thread. subProcess runs only when preTask returns
     * true.
     */
    public void upload(ReconciliationInfo downloadListTask) {
        String bankVersionId = downloadListTask.getBankVersionId();

        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
        receiptRequest.setBankVersion(downloadListTask.getBankVersionId());
        receiptRequest.setType(HandlerType.UPLOAD.getName());
        receiptRequest.setBankLoginId(downloadListTask.getBankLoginId());
        receiptRequest.setCustomId(downloadListTask.getCustomNo());
        receiptRequest.setAccNo(downloadListTask.getAccNo());
        receiptRequest.setTaskId(downloadListTask.getId());
        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        logger.info("对账单任务-将任务ID:{}-银行版本：{}-账号：{}-下载完成立刻进行文件上传", downloadListTask.getId(), bankVersionId, downloadListTask.getAccNo());
        // The upload request copies the task's bank version, login, customer, account, id and
        // formatted date, so the upload task finds the same task row.
        ReconciliationUploadTask uploadTask = new ReconciliationUploadTask(receiptRequest);
        if (uploadTask.preTask()) {
            uploadTask.subProcess();

            // The context current before the upload's afterTask is captured and set back after it.
            // Whatever that cleanup does, the thread still has a context for the rest of this run
            // and for this task's own afterTask.
            EBContext ebContext = EBContext.getContext();
            uploadTask.afterTask();
            EBContext.setContext(ebContext);
        }
    }



}
