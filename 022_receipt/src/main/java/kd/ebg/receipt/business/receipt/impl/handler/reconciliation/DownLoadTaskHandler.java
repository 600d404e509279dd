/*
 * Turns the current tenant's pending reconciliation statement tasks into download jobs. preJob
 * reads the configured hour, looks up the services and sets the log context. afterJob removes that
 * context, so subProcess runs between the two calls. subProcess groups the tenant's bank logins by
 * bank version. For each bank version that is enabled and supports reconciliation, it loads the
 * tasks in CREATE or COMPLETED status and matches them to each supporting login, either by account
 * number or by login ID. A task whose login differs is rebound to the current login, together with
 * its details, and each task is submitted as a TaskActuator to a thread pool keyed by handler
 * name, login and tenant.
 */
package kd.ebg.receipt.business.receipt.impl.handler.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.ScheduleHanlder;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class DownLoadTaskHandler extends ScheduleHanlder {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadTaskHandler.class);
    private BankLoginService bankLoginService;
    private BankVersionService bankVersionService;
    private BankAcntService bankAcntService;
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;
    private ReconciliationDownloadListDetailService reconciliationDownloadListDetailService;
    //对账单下载调度时间点，默认9点，可由receipt.download.hour配置；早于该时间点时记录日志
    private int hour = 9;
    public DownLoadTaskHandler(String name) {
        super(name);
    }
    /**
     * 读取调度时间点，初始化服务和日志上下文
     *
     * @return boolean
     */
    @Override
    public boolean preJob() {

        // An empty or missing setting keeps the default of 9. A value below 1 is raised to 1, so
        // "0" gives 1. A value that cannot be parsed as an integer, such as "9h", sets the hour to
        // 2.
        String hourStr=ConfigurationUtil.getString("receipt.download.hour");
        try {
            if(!EBGStringUtils.isEmpty(hourStr)) {
                hour=Integer.parseInt(hourStr);
                if(hour<1)
                    hour=1;
            }
        }catch (Exception e){
            hour=2;
        }

        this.bankLoginService = BankLoginService.getInstance();
        this.bankVersionService = BankVersionService.getInstance();
        this.bankAcntService = BankAcntService.getInstance();
        this.reconciliationDownloadTaskService= SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);
        this.reconciliationDownloadListDetailService =SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);
        // Every run builds a new context with fresh business and request sequence IDs, so the log
        // lines of one run can be grouped. This depends on RequestContext already holding the
        // tenant.
        String customId = RequestContext.get().getTenantId();
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence()).logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());
        return true;
    }

    /**
     * 清理日志上下文
     * @return boolean
     */
    @Override
    public boolean afterJob() {
        // Clears the context installed in preJob. Without this call, the tenant and sequence IDs
        // would stay on the thread for whatever it runs next.
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        String customId = RequestContext.get().getTenantId();
        LocalDateTime nowTime=LocalDateTime.now();
        // getHour is 0 to 23 and is compared with the configured hour. An earlier hour is only
        // logged, and the method goes on to schedule tasks anyway.
        if(nowTime.getHour()<hour){
            logger.info("对账单下载调度-该租户-{}-不能在设定的指定时间之前执行-目前设置的时间点是-{}点",customId,hour);
        }
        // Both lists come from the base class. If either one is empty, the method returns without
        // scheduling anything.
        List<BankListEntity> bankListEntities = super.getBankListEntities();
        if (bankListEntities.size() == 0) {
            logger.info("对账单下载调度-该租户-{}-启用的银行列表为空", customId);
            return;
        }
        List<BankLogin> bankLoginList = super.getBankLoginList();
        if (bankLoginList.size() == 0) {
            logger.info("对账单下载调度-该租户-{}-未配置前置机", customId);
            return;
        }
        // Builds a map from bank version to the IDs of its logins. For example, logins A and B
        // under version V1 give {V1: {A, B}}. Because the existing set is reused, logins of the
        // same version accumulate, and the repeated put only stores the same set again.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(16);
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
            // be disabled with "0", and must have at least one login. Each failed check is logged
            // and the version is skipped.
            if (!RequestContextUtils.isSupportReconciliationOfBankVersion(bankVersionId)){
                // 该银行版本没有开通对账单，直接跳过
                logger.info("对账单下载调度-该租户-{}-该银行未开发对账单模块-{}", customId, bankVersionId);
                continue;
            }
            if (Objects.equals(enable, "0")) {
                logger.info("对账单下载调度-该租户-{}-未启用该银行-{}", customId, bankVersionId);
                continue;
            }
            if (!allBankLoginMap.containsKey(bankVersionId)){
                logger.info("对账单下载调度-该租户-{}-该银行-{}-未配置前置机", customId, bankVersionId);
                continue;
            }
            // Only tasks in CREATE or COMPLETED status are picked up for download.
            List<Integer> statusList = new ArrayList<>(16);
            statusList.add(TaskStatus.CREATE.getId());
            statusList.add(TaskStatus.COMPLETED.getId());
            // The task list is queried once per bank version, and every login of that version
            // filters the same list.
            List<ReconciliationInfo> downloadListTasks = reconciliationDownloadTaskService.findByCoustomIdAndStatusListAndBankVersion(customId,statusList, bankVersionId);

            // This flag decides how the tasks are matched to each login further down.
            boolean isAccNoOfReconciliationByBank = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersionId);
            Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
            logger.info("该租户{}-该银行-{}-一共配置了{}个前置机",customId, bankVersionId,bankLoginSet.size());
            for (String bankLoginId : bankLoginSet) {
                // 当前前置机不支持对账，直接跳过
                if(!RequestContextUtils.isSupportReconciliation(bankLoginId)){
                    continue;
                }

                // Each login's own accounts are fetched by the base class. A login with no
                // accounts is logged and skipped.
                List<BankAcnt> bankAcntList = super.getAcntsListByBankLogin(bankVersionId, bankLoginId);
                if (bankAcntList.size() == 0) {
                    logger.info("对账单下载调度-该租户-{}-该银行-{}-{}-不存在银行回单账户", customId, bankVersionId, bankLoginId);
                    continue;
                }

                // 按银行版本处理账号
                RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);
                // Both the key and the value are the account number, so the map works as a lookup
                // set. toMap raises IllegalStateException when the same account number appears
                // twice.
                Map<String, String> accNoMap = bankAcntList.stream().collect(Collectors.toMap(BankAcnt::getAccNo, BankAcnt::getAccNo));
                List<ReconciliationInfo> result;
                if (isAccNoOfReconciliationByBank) {
                    // 按账户下载完成之后，需要按银行版本/银行账号筛选数据
                    result = downloadListTasks.stream().filter(o -> accNoMap.containsKey(o.getAccNo())).collect(Collectors.toList());

                } else {
                    // 只按银行登录ID筛选
                    result = downloadListTasks.stream().filter(o -> o.getBankLoginId().equals(bankLoginId)).collect(Collectors.toList());
                }
                for (ReconciliationInfo downloadListTask : result) {
                    // 如果下载对账单的银行登录ID和下载任务的银行登录ID不一致,则设置为当前下载的银行登录ID
                    if (!Objects.equals(downloadListTask.getBankLoginId(), bankLoginId)){
                        downloadListTask.setBankLoginId(bankLoginId);
                        // The task row is saved first. Then every detail whose reference ID is the
                        // task ID is given the same login and saved in one batch, so the task and
                        // its details point to the same login.
                        reconciliationDownloadTaskService.update(downloadListTask);
                        List<ReconciliationDetail> detailList= reconciliationDownloadListDetailService.selectByRefId(downloadListTask.getId());
                        detailList.forEach(item -> item.setBankLoginId(bankLoginId));
                        reconciliationDownloadListDetailService.updateAll(detailList);
                    }

                    ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
                    receiptRequest.setBankVersion(bankVersionId);
                    // Every submitted task gets its own 8-digit batch sequence.
                    receiptRequest.setBatchSeqId(Sequence.gen8Sequence());
                    receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
                    receiptRequest.setType(super.name);
                    receiptRequest.setBankLoginId(bankLoginId);
                    // The customer ID is taken from the task's customNo, not from the tenant ID of
                    // the request context.
                    receiptRequest.setCustomId(downloadListTask.getCustomNo());
                    receiptRequest.setTaskId(downloadListTask.getId());
                    receiptRequest.setAccNo(downloadListTask.getAccNo());
                    TaskActuator task = TaskFactory.getTask(receiptRequest);
                    // The pool depends on the handler name, the login and the tenant, so tasks of
                    // different logins go into separate pools.
                    EBThreadPools.getThreadPool(super.name, bankLoginId, customId).submit(task);
                }
            }
        }

        // This line is logged once every bank version has been handled, and only when the early
        // returns above were not taken.
        logger.info("下载任务处理完成-{}", customId);
    }
}
