/*
 * Schedules receipt matching work for the current tenant. preJob resolves the service singletons
 * and puts a logging context on the thread, and afterJob destroys that context. subProcess loads
 * the tenant's enabled banks and bank logins, groups login ids by bank version, and then walks
 * each bank through a chain of skip checks. For each remaining login it keeps only the tenant's
 * own accounts and fetches that login's match tasks. It turns each task into a request and hands
 * it to a task executor on a thread pool keyed by handler name, login and tenant.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.BankVersion;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class MatchHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(MatchHandler.class);

    /**
     * Set in preJob rather than in the constructor, so they stay null until preJob has run.
     */
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;


    public MatchHandler( String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        bankAcntService = BankAcntService.getInstance();

        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

        String customId = RequestContext.get().getTenantId();
        // The context holds the tenant id, two freshly generated sequence numbers and the business
        // name "receipt"; it stays on this thread until afterJob destroys it.
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .logBizSeqID(Sequence.genSequence())
                //设置流水号
                .logRequestSeqID(Sequence.genSequence())
                .bizName("receipt")
                .build());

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
        //容器单例
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();

        // The tenant id is read once here and reused for logging and as part of each thread pool
        // key.
        String customId = RequestContext.get().getTenantId();

        // 启用的银行
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        //未配置
        if (bankListEntities.size() == 0) {
            // With no enabled banks, the run ends before bank logins are even loaded.
            logger.info("匹配调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }

        //查询全量习得银行前置机配置
        List<BankLogin> bankLoginList = super.getBankLoginList();

        //未配置
        if (bankLoginList.size() == 0) {
            logger.info("匹配调度-该租户-{}-未配置前置机", customId);
            return;
        }

        //租户下的银行所对应的前置机 map
        // key: bankVersion  value 前置机列表
        //{key:"310-BOC-DIRECT_ENTERPRISE" , value:[dyj1,dyj2]}
        Map<String, Set<String>> allBankLoginMap= Maps.newHashMapWithExpectedSize(8);

        // Groups login ids under their bank version, and the set drops duplicate ids. For example,
        // logins (v1,a), (v1,b) and (v2,a) give {v1:[a,b], v2:[a]}.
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

        // Each bank must pass, in order, the need-to-execute check, a known bundle version, the
        // enable flag and the presence of logins before any task is built.
        for (BankListEntity bankListEntity : bankListEntities) {
            // 银行版本
            String bankVersionId = bankListEntity.getNumber();
            // 银行启用标志
            String enable = bankListEntity.getEnable();

            // 校验是否需要执行
            if (!isNeedExecuteOfBank(bankVersionId)) {
                continue;
            }

            // A bank version that the bundle manager cannot resolve is skipped without a log line.
            BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (versionInfo == null) {
                continue;
            }

            // 租户下、银行未启用
            if (Objects.equals(enable, "0")) {
                // Only the literal "0" counts as disabled, so a null or any other flag value lets
                // the bank through.
                logger.info("匹配调度-该租户-{}-未启用该银行-{}", new Object[]{customId, bankVersionId});
                continue;
            }

            // 租户下、银行下、未配置任何前置机情况下
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                // The bank is enabled but no login in the tenant's list points at this bank
                // version.
                logger.info("匹配调度-该租户-{}-该银行-{}-未配置前置机", new Object[]{customId, bankVersionId});
                continue;
            }

            // 租户下的银行所对应的前置机, 可能不止一个
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);

            // 租户下的银行所对应的前置机有 N 个
            logger.info("该租户{}-该银行-{}-一共配置了{}个前置机", new Object[]{customId, bankVersionId, bankLoginSet.size()});
            //bankLoginSet 租户下~ 某银行下配置的前置机
            for (String bankLoginId : bankLoginSet) {
                // 获取一个前置机下 下载账号列表
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                //租户隔离
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                // The stream above keeps only accounts whose customer id equals the current tenant
                // id; when none remain, this login is skipped.
                if (bankAcntList.size() == 0) {
                    logger.info("匹配调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", new Object[]{customId, bankVersionId, bankLoginId});
                    continue;
                }

                // 获取一个前置机下的匹配任务
                List<DownloadListTask> downloadListTasks = super.getDownloadListTasksOfMatch(bankVersionId, bankLoginId, bankAcntList);
                // 验证任务列表是否为空
                if (downloadListTasks.size() == 0) {
                    // A login with accounts but no pending match tasks yields nothing to submit.
                    continue;
                }
                // 进行循环操作
                for (DownloadListTask downloadListTask : downloadListTasks) {
                    // 任务实例构造
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    // The request is filled from the task, but its custom id comes from the task's
                    // own customer number rather than the tenant id. The thread pool is then
                    // looked up per task by handler name, login and tenant, so all tasks of one
                    // login and tenant share a pool.
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    receiptRequest.setType(this.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    receiptRequest.setCustomId(downloadListTask.getCustomNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    // 根据请求构造任务执行器
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // 每次获取一个前置机下对应租户的线程池
                    EBThreadPools.getThreadPool(this.name, bankLoginId, customId).submit(task);
                }
            }
        }
        // Logged once every task has been submitted, not when the pooled tasks finish.
        logger.info("匹配任务处理完成-{}", customId);
    }
}
