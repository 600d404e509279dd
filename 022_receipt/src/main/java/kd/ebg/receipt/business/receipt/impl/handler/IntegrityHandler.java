/*
 * Schedules receipt integrity checks for the current tenant over the same bank and login structure
 * as the download handler. For each enabled bank with front-end logins it keeps the tenant's
 * accounts, asks the base class for that login's integrity tasks and submits one worker per task
 * to a pool keyed by handler name, login and tenant. Unlike the download handler it applies no
 * hour, interval or batch rules and does not update task rows before submission. preJob sets the
 * service references and the log context, and afterJob removes that context.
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

public class IntegrityHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(IntegrityHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private DownloadTaskService downloadTaskService;

    public IntegrityHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        bankLoginService = BankLoginService.getInstance();
        bankVersionService = BankVersionService.getInstance();
        bankAcntService = BankAcntService.getInstance();

        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

        //放置公共参数
        String customId = RequestContext.get().getTenantId();
        // Fresh sequences give each run its own business and request log ids under the tenant id;
        // afterJob clears this context.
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
     * 完整度调度处理
     * 1.当前租户下查询银行列表
     * 2.获取该银行的所有前置机 和 账号
     * 3.按前置机获取完整度检查任务并提交到线程池执行
     */
    @Override
    public void subProcess() {
        MDC_Schedule();
        logger.info("\u5b8c\u6574\u5ea6\u68c0\u67e5\u5904\u7406\u5f00\u59cb");
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();
        // An empty bank list or an empty login list ends the run before any request is built.
        List<BankListEntity> bankListEntities = super.getBankListEntities();

        if (bankListEntities.size() == 0) {
            logger.info("\u5339\u914d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u542f\u7528\u7684\u94f6\u884c\u5217\u8868\u4e3a\u7a7a", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("\u5339\u914d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u672a\u914d\u7f6e\u524d\u7f6e\u673a", customId);
            return;
        }
        // Sized to the login count; maps each bank version id to its set of login ids, merging
        // repeated logins of one version.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(bankLoginList.size());
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(), bankLoginSet);
        }
        //获取所有启用的银行 {模板对应的version参数}
        for (BankListEntity bankListEntity : bankListEntities) {

            String bankVersionId = bankListEntity.getNumber();
            // A bank is skipped, in this order, when the base class rules it out, has no bundle
            // version info, is flagged "0" or has no logins.
            if (!isNeedExecuteOfBank(bankVersionId)) {
                continue;
            }

            String enable = bankListEntity.getEnable();
            BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
            if (versionInfo == null) {
                continue;
            }
            if (Objects.equals(enable, "0")) {
                logger.info("\u5339\u914d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u672a\u542f\u7528\u8be5\u94f6\u884c-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)) {
                logger.info("\u5339\u914d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u8be5\u94f6\u884c-{}-\u672a\u914d\u7f6e\u524d\u7f6e\u673a", customId, bankVersionId);
                continue;
            }
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("\u8be5\u79df\u6237{}-\u8be5\u94f6\u884c-{}-\u4e00\u5171\u914d\u7f6e\u4e86{}\u4e2a\u524d\u7f6e\u673a", customId, bankVersionId, bankLoginSet.size());
            //处理每个前置机下载的回单任务
            for (String bankLoginId : bankLoginSet) {
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                // Only accounts whose custom id matches the request tenant are kept; a login with
                // none left is skipped.
                bankAcntList = bankAcntList.stream().filter(item -> Objects.equals(RequestContext.get().getTenantId(), item.getCustomID())).collect(Collectors.toList());
                if (bankAcntList.size() == 0) {
                    logger.info("\u5339\u914d\u8c03\u5ea6-\u8be5\u79df\u6237-{}-\u8be5\u94f6\u884c-{}-{}-\u4e0d\u5b58\u5728\u94f6\u884c\u56de\u5355\u8d26\u6237", customId, bankVersionId, bankLoginId);
                    continue;
                }

                //获取该银行信息--执行匹配任务
                List<DownloadListTask> downloadListTasks = super.getDownloadListTasksOfIntegrity(bankVersionId, bankLoginId, bankAcntList);
                if (downloadListTasks.size() == 0) {
                    continue;
                }
                for (DownloadListTask downloadListTask : downloadListTasks) {
                    //总录任务重新下载各个银行对应的明细信息
                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    // The handler name is passed as the request type, and the bank version and
                    // login come from the loop rather than from the task row.
                    receiptRequest.setType(name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    receiptRequest.setCustomId(downloadListTask.getCustomNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));


                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    //按照相同的前置机 放入同一个线程池进行执行
                    EBThreadPools.getThreadPool(name, bankLoginId, customId).submit(task);
                }
            }
        }
        logger.info("\u91cd\u65b0\u4e0b\u8f7d\u5904\u7406\u5b8c\u6210");
    }
}
