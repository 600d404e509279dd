/*
 * Schedules receipt download tasks for the current tenant. For each bank that passes its checks,
 * it finds or creates a batch record for each business date, then submits one task per login and
 * date to a thread pool chosen by handler name, login and tenant. preJob must run first, because
 * it builds the EBContext and looks up the receipt-info service that subProcess uses; afterJob
 * then clears that context. The handler name picks the work: the CREATE name submits tasks for
 * past dates, and the TODAY_CREATE name submits a current-date task to logins that support
 * same-day receipts.
 */
package kd.ebg.receipt.business.receipt.impl.handler;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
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
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * @description: 创建下载回单任务 包括：前一天回单 当天回单
 */

public class CreateTaskHandler extends ScheduleHanlder {

    EBGLogger logger = EBGLogger.getInstance().getLogger(CreateTaskHandler.class);

    /**
     * Assigned in preJob and null until then, so subProcess works only after preJob has run.
     */
    private EBCReceiptInfoService ebcReceiptInfoService;

    /**
     * The name is kept by the superclass as the name field, which subProcess compares with
     * HandlerType names to choose between past-date tasks and today tasks.
     */
    public CreateTaskHandler(String name) {
        super(name);
    }

    @Override
    public boolean preJob() {
        String customId = RequestContext.get().getTenantId();
        // Both sequence IDs are generated afresh, so each scheduled run logs under its own
        // business and request sequence for this tenant.
        EBContext.setContext(EBContext.builder().customID(customId).logBizSeqID(Sequence.genSequence())
                .logRequestSeqID(Sequence.genSequence()).bizName("receipt").build());

        ebcReceiptInfoService = SpringContextUtil.getBean(EBCReceiptInfoService.class);
        return true;
    }

    @Override
    public void subProcess() {
        MDC_Schedule();

        DownloadTaskService receiptDownloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        BankAcntService bankAcntService = BankAcntService.getInstance();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        String customId = RequestContext.get().getTenantId();

        List<BankListEntity> bankListEntities = getBankListEntities();
        // An empty bank list or an empty login list ends the run before any batch record is
        // created or any task is submitted.
        if (bankListEntities.size() == 0) {
            logger.info("该租户-{}-启用的银行列表为空",customId);
            return;
        }

        List<BankLogin> bankLoginList = getBankLoginList();
        if (bankLoginList.size() == 0 ){
            logger.info("该租户-{}-未配置前置机",customId);
            return;
        }

        // Groups login IDs by bank version ID, and the set drops repeats: logins A, B, A under one
        // version give {A, B}.
        Map<String, Set<String>> allBankLoginMap = Maps.newHashMapWithExpectedSize(8);
        for (BankLogin bankLogin : bankLoginList) {
            Set<String> bankLoginSet = new HashSet<>();
            if (allBankLoginMap.containsKey(bankLogin.getBankVersionId())) {
                bankLoginSet = allBankLoginMap.get(bankLogin.getBankVersionId());
            }
            bankLoginSet.add(bankLogin.getKey().getBankLoginId());
            allBankLoginMap.put(bankLogin.getBankVersionId(),bankLoginSet);
        }



            //提前创建下载任务
            LocalDate startDate = LocalDate.now().minusDays(1);
            String startDateStr = LocalDateUtil.formatDate(startDate);
            ReceiptSystemProperties systemProperties = EBConfigBuilder
                    .getInstance().buildConfig(ReceiptSystemProperties.class);
            // createTaskPeriod sets how many past days, counted back from yesterday, get a task.
            int createTaskPeriod = systemProperties.getCreateTaskPeriod();
            List<String> createTaskDateList = new ArrayList<>(16);
            //若 周期大于一天，则提前创建任务
            if (createTaskPeriod > 1) {
                // With a period of 3, the list holds yesterday, two days ago and three days ago,
                // newest first.
                for (int i = 1; i <= createTaskPeriod; i++) {
                    LocalDate transDate = LocalDate.now().minusDays(i);
                    String transDateStr = LocalDateUtil.formatDate(transDate);
                    createTaskDateList.add(transDateStr);
                }
            }else {
                // A period of 1, 0 or any negative value leaves only yesterday in the list.
                createTaskDateList.add(startDateStr);
            }

            for (BankListEntity bankListEntity : bankListEntities) {
                String bankVersionId = bankListEntity.getNumber();
                // A bank is skipped if the superclass filter rejects it, it has no receipt module,
                // it is disabled, it has no login, or it has no receipt accounts.
                if (!isNeedExecuteOfBank(bankVersionId)) {
                    continue;
                }
                String enable = bankListEntity.getEnable();

                BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersionId);
                if (Objects.isNull(versionInfo)) {
                    logger.info("该租户{}-该银行-{}-还未开发回单模块",customId,bankVersionId);
                    continue;
                }
                // The flag is compared as the string "0", so any other value, null included,
                // counts as enabled.
                if (Objects.equals(enable, "0")) {
                    logger.info("该租户-{}-未启用该银行-{}",customId,bankVersionId);
                    continue;
                }
                if (!allBankLoginMap.containsKey(bankVersionId)){
                    logger.info("该租户-{}-该银行-{}-未配置前置机",customId,bankVersionId);
                    continue;
                }
                Set<String> bankLoginSet = allBankLoginMap.get(bankVersionId);
                logger.info("该租户{}-该银行-{}-一共配置了{}个前置机",customId,bankVersionId,bankLoginSet.size());

                List<BankAcnt> bankAcntList = bankAcntService
                        .selectReconciliationByCustomIdAndBankVersion(customId, bankVersionId);

                if (bankAcntList.size() == 0){
                    logger.info("该租户{}-该银行-{}-还未配置回单账号",customId,bankVersionId);
                    continue;
                }
                // Filled under either handler name, so batch records for the past dates are found
                // or created even when only today's task will be submitted.
                Map<String, String> requestSeqIDMap = Maps.newHashMapWithExpectedSize(16);
                for (String transDateStr : createTaskDateList) {
                    LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
                    EBCReceiptInfo ebcReceiptInfo = ebcReceiptInfoService.findByCustomIdAndTransDateAndBankVersionId(customId,
                            transDate, bankVersionId);
                    String requestSeqID;
                    // Reusing an existing record's batch number means that repeated runs on the
                    // same day attach their tasks to the same batch and do not make a second
                    // record for that bank and date.
                    if (ebcReceiptInfo == null) {
                        //需要创建新的任务
                        requestSeqID = receiptDownloadTaskService.getUniqueBatchNoByBankAndDateAndCustomId(bankVersionId,
                                transDate, customId);
                        ReceiptCommonAipUtil.handleReceiptInfo(customId,bankVersionId,requestSeqID,transDate);
                    } else {
                        requestSeqID = ebcReceiptInfo.getBatchNo();
                    }

                    // The bank part of the key does not change inside this loop, so within one
                    // bank the key varies only by date string.
                    String mapKey = bankVersionId + transDateStr;
                    requestSeqIDMap.put(mapKey, requestSeqID);
                }

                // The shared context carries the bank being processed, and for each login below,
                // the login ID as well.
                EBContext.getContext().setBankVersionID(bankVersionId);

                boolean isSupportTodayReceipt = false; //是否支持当日回单
                String todayRequestSeqID = "";
                // isBreak limits the lookup or creation of today's batch to once per bank, and
                // later supporting logins reuse todayRequestSeqID.
                boolean isBreak = false;
                for (String bankLoginId : bankLoginSet) {
                    EBContext.getContext().setBankLoginID(bankLoginId);
                    // A login takes today's path only if it supports same-day receipts and this
                    // handler's name equals the TODAY_CREATE name; otherwise the flag is reset to
                    // false for that login.
                    if (RequestContextUtils.isSupportTodayByBankLogin(bankVersionId,bankLoginId)
                            && Objects.equals(name, HandlerType.TODAY_CREATE.getName())){
                        isSupportTodayReceipt = true;
                    }else {
                        isSupportTodayReceipt = false;
                    }
                    if (!isBreak && isSupportTodayReceipt){
                        EBCReceiptInfo ebcReceiptInfo = ebcReceiptInfoService.findByCustomIdAndTransDateAndBankVersionId(customId,
                                LocalDate.now(), bankVersionId);

                        if (ebcReceiptInfo == null) {
                            //需要创建新的任务,当天业务日期
                            todayRequestSeqID = receiptDownloadTaskService.getUniqueBatchNoByBankAndDateAndCustomId(bankVersionId,
                                    LocalDate.now(), customId);
                            ReceiptCommonAipUtil.handleReceiptInfo(customId, bankVersionId, todayRequestSeqID, LocalDate.now());
                        }else {
                            todayRequestSeqID = ebcReceiptInfo.getBatchNo();
                        }
                        isBreak = true;
                    }
                    // Each supporting login gets its own today task, and all of them share the
                    // single batch number found or created above.
                    if (isSupportTodayReceipt){
                        logger.info("该租户{}-该银行-{} 支持创建当日回单",customId,bankVersionId);
                        ReceiptHandlerRequest receiptHandlerRequest = new ReceiptHandlerRequest();
                        receiptHandlerRequest.setBankVersion(bankVersionId);
                        receiptHandlerRequest.setBatchSeqId( todayRequestSeqID);
                        receiptHandlerRequest.setTransDate(LocalDateUtil.formatDate(LocalDate.now()));
                        receiptHandlerRequest.setType(name);
                        receiptHandlerRequest.setBankLoginId(bankLoginId);
                        receiptHandlerRequest.setCustomId(customId);

                        TaskActuator task = TaskFactory.getTask(receiptHandlerRequest);
                        // The pool is chosen by handler name, login and tenant, so tasks for
                        // different logins go to the pools returned for their own keys.
                        EBThreadPools.getThreadPool(name,bankLoginId,customId).submit(task);
                    }
                    // Under the CREATE name each login gets one task per date: 2 logins and a
                    // period of 3 give 6 tasks, each carrying the batch number stored in
                    // requestSeqIDMap for its date.
                    if (Objects.equals(name, HandlerType.CREATE.getName())){
                        for (String transDateStr : createTaskDateList) {
                            String mapKey = bankVersionId + transDateStr;
                            String requestSeqID = requestSeqIDMap.get(mapKey);

                            ReceiptHandlerRequest receiptHandlerRequest = new ReceiptHandlerRequest();
                            receiptHandlerRequest.setBankVersion(bankVersionId);
                            receiptHandlerRequest.setBatchSeqId(requestSeqID);
                            receiptHandlerRequest.setTransDate(transDateStr);
                            receiptHandlerRequest.setType(name);
                            receiptHandlerRequest.setBankLoginId(bankLoginId);
                            receiptHandlerRequest.setCustomId(customId);

                            TaskActuator task = TaskFactory.getTask(receiptHandlerRequest);
                            EBThreadPools.getThreadPool(name,bankLoginId,customId).submit(task);
                        }
                    }
                }

        }
        // Reached only when both lists were non-empty; the empty cases return earlier without this
        // message.
        logger.info("创建任务处理完成-{}",customId);

    }

    @Override
    public boolean afterJob() {
        // Clears the context built in preJob, so the values set for this run do not stay behind on
        // the thread.
        EBContext.destroy();
        return true;
    }


}
