/*
 * Uploads the reconciliation statement files of the current tenant that are waiting to be
 * uploaded. preJob looks up the services, sets the log context and then calls
 * applicationReSatrtHandle. That call moves details stuck in upload processing for longer than the
 * retry window back to not uploaded, so this run can pick them up again. subProcess groups the
 * tenant's non-deleted bank logins by bank version. For each bank version that is enabled and
 * supports reconciliation, it asks the base class for upload tasks from the last 365 days for each
 * login's reconciliation accounts of this tenant. Each task is submitted as a TaskActuator to a
 * pool keyed by handler name, login and tenant, and afterJob removes the context.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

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
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 对账单上传文件
 */
public class ReconciliationUploadHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationUploadHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    private static final String APPLICATION_WATCH_NODE = "/receipt_application_watch_node:%s";

    public ReconciliationUploadHandler(String name) {
        super(name);
    }

    /**
     * 初始化服务和日志上下文，并重置长时间处于上传中的明细
     *
     * @return boolean
     */
    @Override
    public boolean preJob() {
        this.bankLoginService = BankLoginService.getInstance();
        this.bankVersionService = BankVersionService.getInstance();
        this.bankAcntService = BankAcntService.getInstance();
        this.reconciliationDownloadTaskService = SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        // The reset runs before subProcess, so any detail that is reset can be selected in the
        // same run.
        this.applicationReSatrtHandle();
        return true;
    }


    /**
     * 应用重启导致判断
     */
    public void applicationReSatrtHandle() {
        // Any exception is logged and swallowed, so preJob still returns true. All changes are
        // saved in one updateAll at the end, so an exception thrown before that point saves none
        // of them.
        try {
            ReconciliationDownloadListDetailService reconciliationDownloadListDetailService = SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);
            List<Integer> uploadStatus = new ArrayList<>(2);
            uploadStatus.add(UploadStatusEnum.UPLOAD_PROCESSING.getId());
            List<ReconciliationDetail> jobList = reconciliationDownloadListDetailService.selectByUploadFlag(uploadStatus);
            List<ReconciliationDetail> updateList = new ArrayList<>(1);
            int retryHour = RequestContextUtils.getRetryHour();
            for (ReconciliationDetail detail : jobList) {
                // The complete time is used first, with the modify time as a fallback. A detail
                // that has neither is left unchanged.
                LocalDateTime dateTime = detail.getCompleteTime();
                if (detail.getCompleteTime() == null && detail.getModifytime() != null) {
                    dateTime = detail.getModifytime();
                }
                if (dateTime == null) {
                    continue;
                }
                // 实际相隔时间（秒）
                long seconds =Duration.between(dateTime,LocalDateTime.now()).getSeconds();
                if (seconds < 3600 * retryHour) {
                    continue;
                }
                // The redo count goes back to 0 and the flag goes back to UN_UPLOAD, so the detail
                // counts as a new candidate for upload.
                detail.setUploadRedo(0);
                detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                updateList.add(detail);
            }

            reconciliationDownloadListDetailService.updateAll(updateList);
        } catch (Exception e) {
            logger.error("回单应用监听异常：{}", e.getMessage());
        }
    }


    /**
     * 调度逻辑
     */
    @Override
    public void subProcess() {
        String customId = RequestContext.get().getTenantId();
        logger.info("对账单-文件上传任务处理开始-{}", customId);
        // The bank list and the non-deleted logins are read from the services set in preJob. If
        // either is empty, the method returns without scheduling anything.
        List<BankListEntity> bankListEntities = bankVersionService.findByCustomId(customId);
        if (bankListEntities.size() == 0) {
            logger.info("对账单-文件上传调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = bankLoginService.getNotDeleteByCustomId(customId);
        if (bankLoginList.size() == 0) {
            logger.info("对账单-文件上传调度-该租户-{}-未配置前置机", customId);
            return;
        }

        // Maps each bank version to the set of its login IDs. Logins of the same version are added
        // to the set that already exists.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())){
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            String enable = bankListEntity.getEnable();
            // The bank version is checked in this order: it must support reconciliation, must not
            // be disabled with "0", and must have at least one login. Each failed check skips the
            // version.
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)){
                // 该银行版本没有开通对账单，直接跳过
                logger.info("对账单下载调度-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }
            if (Objects.equals(enable, "0")) {
                logger.info("对账单-文件上传调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)){
                logger.info("对账单-文件上传调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            // The start date is today minus 365 days, and it is passed to the base class as the
            // lower bound of the task dates.
            int uploadPeriod= 365;
            //    获取该银行该租户能处理的日期范围
            LocalDate startDate = LocalDate.now().minusDays(uploadPeriod);
            logger.info("对账单-文件上传调度-该租户{}-该银行-{}-一共配置了{}个前置机",customId, bankVersionId,bankLoginSet.size());
            boolean isAccNoOfReconciliationByBank = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersionId);
            //按前置机提交待上传的任务
            for (String bankLoginId : bankLoginSet) {
                // Only accounts that have reconciliation enabled are loaded. They are then
                // narrowed to those whose customer ID equals the tenant of the current request
                // context.
                List<BankAcnt> bankAcntList = bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId,true);
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                if (bankAcntList.size() == 0) {
                    logger.info("对账单-文件上传调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }

                RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
                // The base class picks the tasks for this login. The account list and the
                // by-account flag decide whether the tasks are matched by account number or by
                // login.
                List<ReconciliationInfo> downloadListTasks = super.getReconciliationListTasksOfUpload(bankVersionId, bankLoginId, startDate, bankAcntList,isAccNoOfReconciliationByBank);
                for (ReconciliationInfo downloadListTask : downloadListTasks) {
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setType(super.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    // Unlike the download handler, the customer ID here is the tenant from the
                    // request context, not the task's customNo.
                    receiptRequest.setCustomId(customId);
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // The pool is looked up for each task using the handler name, login and
                    // tenant, so all tasks of one login share the same pool.
                    ThreadPool threadPool = EBThreadPools.getThreadPool(name, bankLoginId, customId);
                    logger.info("将任务ID:{}-银行版本：{}-账号：{}放入线程池中进行上传任务", downloadListTask.getId(), bankVersionId, downloadListTask.getAccNo());
                    threadPool.submit(task);
                }
            }
        }
        logger.info("对账单-文件上传任务处理完成-{}", customId);
    }

    /**
     * 清理日志上下文
     *
     * @return boolean
     */
    @Override
    public boolean afterJob() {
        // Removes the context set in preJob, so the IDs do not stay on the thread after the job.
        EBContext.destroy();
        return true;
    }
}
