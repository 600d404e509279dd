/*
 * Runs as a scheduled job in three steps. preJob puts a tenant-scoped EBContext in place with two
 * freshly generated sequence ids, subProcess builds and submits the tasks, and afterJob destroys
 * the context, so subProcess relies on preJob having run first. subProcess groups the tenant's
 * logins by bank version and computes the past dates once. It then walks the bank list through a
 * chain of filters and hands one TaskActuator per login and date to a thread pool. The tasks run
 * asynchronously and this job does not wait for them.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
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
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * 创建对账单下载任务：start of the statement chain. For every enabled bank version with a statement
 * module and every bank login of it that supports statements, it submits one statement create task
 * per date of the create period (ReceiptSystemProperties createTaskPeriod days back, at least
 * yesterday; for monthly statements one per month, dated the first). The create task adds the
 * missing tasks per account (per month for monthly statements).
 */
public class CreateTaskHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(CreateTaskHandler.class);

    public CreateTaskHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        // The tenant id comes from the platform RequestContext; biz and request log ids are two
        // separate generated sequences.
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    @Override
    public boolean afterJob() {
        // Drops the context set in preJob; the job reports success whatever subProcess did.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        // An empty bank list or login list ends the run before anything is submitted, with only a
        // log line.
        if (bankListEntities.size() == 0) {
            logger.info("创建对账单任务调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("创建对账单任务调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Bank version id to the set of its login ids; the HashSet drops a login id listed twice,
        // and the order of logins within a version is not fixed.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(8);
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }

        ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
        // The period is floored at 1, so a zero or negative setting still yields yesterday; a
        // period of 3 gives today minus 1, 2 and 3 days, newest first.
        int createTaskPeriod = Math.max(1, systemProperties.getCreateTaskPeriod());
        List<String> transDateList = new ArrayList<>(createTaskPeriod);
        for (int i = 1; i <= createTaskPeriod; i++) {
            transDateList.add(LocalDateUtil.formatDate(LocalDate.now().minusDays(i)));
        }

        for (BankListEntity bankListEntity : bankListEntities) {
            String bankVersionId = bankListEntity.getNumber();
            // Filters run in order: bank allowed for this handler, version info loaded, version
            // supports statements, bank enabled, logins configured; only the last two are logged.
            if (!isNeedExecuteOfBank(bankVersionId)) {
                continue;
            }
            if (bankBundleManager.getBankVersionInfo(bankVersionId) == null) {
                continue;
            }
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)) {
                continue;
            }
            // Only the exact string "0" counts as disabled; null or any other value passes.
            if (Objects.equals(bankListEntity.getEnable(), "0")) {
                logger.info("创建对账单任务调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("创建对账单任务调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            for (String bankLoginId : allBankLoginMap.get(bankVersionId)) {
                if (!RequestContextUtils.isSupportReconciliation(bankLoginId)) {
                    continue;
                }
                // Monthly statements: one create task per month, dated the first of the month as
                // the monthly tasks are, so that CreateTask finds the month's existing task.
                boolean isMonth = Objects.equals(EBConfigBuilder.getInstance()
                        .buildConfig(BankReconciliationProperties.class, bankLoginId).getIsMonthReconciliation(), "true");
                // The LinkedHashSet merges dates that fall in the same month while keeping
                // newest-first order; with a period of 3 run on the 2nd, the dates map to this
                // month's 1st and last month's 1st, giving two tasks.
                Set<String> loginDateSet = new LinkedHashSet<>();
                for (String transDateStr : transDateList) {
                    loginDateSet.add(isMonth ? LocalDateUtil.formatDate(LocalDateUtil.parserDate(transDateStr).withDayOfMonth(1)) : transDateStr);
                }
                for (String transDateStr : loginDateSet) {
                    ReceiptHandlerRequest request = new ReceiptHandlerRequest();
                    request.setBankVersion(bankVersionId);
                    request.setBankLoginId(bankLoginId);
                    request.setCustomId(customId);
                    // Each task gets its own batch sequence id, and its type is this handler's
                    // name, which TaskFactory receives with the request.
                    request.setBatchSeqId(Sequence.gen8Sequence());
                    request.setTransDate(transDateStr);
                    request.setType(name);
                    TaskActuator task = TaskFactory.getTask(request);
                    // The pool is picked by handler name, login and tenant; submit returns at
                    // once.
                    EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
                }
            }
        }
        // Logged when submission ends, not when the submitted tasks finish.
        logger.info("创建对账单任务处理完成-{}", customId);
    }
}
