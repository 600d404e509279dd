/*
 * Runs the retry stage of the receipt schedule for the current tenant. preJob sets up the
 * EBContext that subProcess relies on, and afterJob destroys it. subProcess first groups the bank
 * logins by bank version, then checks each bank in turn. For each file-receipt bank that passes
 * the checks, it takes every login's accounts that belong to this tenant, fetches their pending
 * upload tasks and submits one retry actuator per task. Actuators come from TaskFactory under this
 * handler's name.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.BankVersion;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/**
 * Last stage of the receipt chain. For every enabled bank version with file receipts, bank bundle
 * and logins, it submits one retry task per finished download task of the upload period
 * (ReceiptSystemProperties uploadPeriod days back) whose upload is not complete. Tasks go to a pool
 * keyed by handler name, bank login and tenant.
 */
public class RetryHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(RetryHandler.class);

    public RetryHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // Sets up the per-run context with the tenant and freshly generated log sequence IDs, so
        // each run's logs can be told apart.
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence())
                .bizName("receipt")
                .build());
        return true;
    }

    @Override
    public boolean afterJob() {
        // Clears the context set in preJob so it does not leak into later work on the same thread.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();

        List<BankListEntity> bankListEntities = super.getBankListEntities();
        // Ends the run when the tenant has no banks, before any logins are loaded.
        if (bankListEntities.size() == 0) {
            logger.info("重试调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("重试调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Groups login IDs by bank version. For example, logins (v1,L1), (v1,L2) and (v2,L1) give
        // {v1:{L1,L2}, v2:{L1}}, and a repeated login collapses into one entry of the Set.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(8);
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            // Reuses the existing set for the version. The put after it then stores the same set
            // again.
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        // The window starts uploadPeriod days before today; for example, 7 gives the date seven
        // days back and 0 gives today.
        LocalDate startDate = LocalDate.now().minusDays(systemProperties.getUploadPeriod());

        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            if (!isNeedExecuteOfBank(bankVersionId)) {
                continue;
            }
            BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            // A version with no bundle info loaded is skipped without a log line.
            if (versionInfo == null) {
                continue;
            }
            // Only the text "0" counts as disabled. Because Objects.equals is null-safe, a null
            // flag lets the bank through.
            if (Objects.equals(bankListEntity.getEnable(), "0")) {
                logger.info("重试调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("重试调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            // Checked last, so banks that fail the earlier checks are logged for their own reason
            // first.
            if (!RequestContextUtils.receiptFormatIsFile(bankVersionId)) {
                continue;
            }
            for (String bankLoginId : allBankLoginMap.get(bankVersionId)) {
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                // Keeps only the accounts of the running tenant, because a login's account list
                // can include other tenants' accounts.
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(customId, item.getCustomID())).collect(Collectors.toList());
                if (bankAcntList.size() == 0) {
                    continue;
                }
                // Fetches the tasks from startDate onward for these accounts that are still
                // awaiting upload.
                List<DownloadListTask> downloadListTasks = super.getDownloadListTasksOfUpload(bankVersionId, bankLoginId, startDate, bankAcntList);
                for (DownloadListTask downloadListTask : downloadListTasks) {
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    // The handler's own name becomes the request type, so TaskFactory picks the
                    // actuator registered under that name, for example RetryTask for "retry".
                    receiptRequest.setType(this.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    receiptRequest.setCustomId(downloadListTask.getCustomNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    // An unmapped name throws here, which ends subProcess for every remaining bank
                    // and login.
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // The pool is keyed by handler, login and tenant, so a slow login does not
                    // hold up the others. submit returns without waiting for the task to finish.
                    EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                }
            }
        }
        // Logged once every task has been submitted, not when the tasks finish.
        logger.info("重试任务处理完成-{}", customId);
    }
}
