/*
 * Creates reconciliation-statement download task records for one bank login and one transaction
 * date, skipping any account or period that already has a task. preTask puts the customer, bank
 * login, bank version and batch into EBContext and looks up the task service. subProcess reads the
 * customer back from that context and uses the service, so it depends on preTask having run first.
 * subProcess takes each reconciliation-enabled account of this customer under a per-account lock
 * and checks for existing tasks by day or by month. afterTask clears the logging context.
 */
package kd.ebg.receipt.business.receipt.impl.task.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.ReconciliationHandlerType;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.MDC;

/**
 * 创建对账单任务
 */
public class CreateTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(CreateTask.class);

    /**
     * Stays null until preTask looks it up from the Spring context; subProcess and createNewTask
     * use it.
     */
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService;

    public CreateTask(ReceiptHandlerRequest request) {
        super(request);
    }

    @Override
    public boolean preTask() {

        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String batchNo = this.receiptHandlerRequest.getBatchSeqId();
        // The batch sequence id is the business log id, and every run gets a new request sequence
        // id, so log lines of one batch share one id.
        EBContext
            .setContext(EBContext.builder().customID(customId).bankLoginID(bankLoginId).bankVersionID(bankVersionId)
                .logBizSeqID(batchNo).bizName("receipt").logRequestSeqID(Sequence.genSequence()).build());

        MDC.put("bankVersion", bankVersionId);
        EBContext.getContext().setType("create");
        // The service is looked up on each run rather than injected, because the task is built by
        // hand from a request.
        reconciliationDownloadTaskService =
            SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);

        return true;
    }

    /**
     * 清理日志上下文
     */
    @Override
    public boolean afterTask() {
        // Clears the logging keys and the EBContext set in preTask.
        MDC.remove("bankVersion");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    /**
     * 创建对账单下载任务
     */
    @Override
    public void subProcess() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String transDateStr = receiptHandlerRequest.getTransDate();

        BankAcntService bankAcntService = BankAcntService.getInstance();
        // The parsed date is both the start and the end of the task query and the month range
        // below, so each run covers a single day or its month.
        LocalDate transDate = LocalDateUtil.parserDate(transDateStr);

        // The account query filters only by version, login and the reconciliation flag, so the
        // stream below keeps just the accounts whose customer matches the one set in preTask.
        List<BankAcnt> bankAcntList =
            bankAcntService.findByBankVersionIdAndBankLoginIdAndHasReconciliation(bankVersionId, bankLoginId, Boolean.TRUE);
        String customID = EBContext.getContext().getCustomID();
        bankAcntList = bankAcntList.stream()
                                   .filter(item -> Objects.equals(customID, item.getCustomID()))
                                   .collect(Collectors.toList());

        logger.info("任务执行器：创建对账单任务 银行账户个数:{}-{}", bankLoginId, bankAcntList.size());
        // With no matching account, nothing is locked, queried or created.
        if (bankAcntList.isEmpty() || bankAcntList.size() == 0) {
            return;
        }
        RequestContextUtils.handBankAcntListByBankVersion(bankAcntList);

        for (BankAcnt bankAcnt : bankAcntList) {
            String accNo = bankAcnt.getAccNo();

            try {
                // The lock key is the login id joined with the account number, within the bank
                // version, so concurrent runs for one account cannot both create a task.
                FEPAccess access = FEPAccessUtil.access(bankVersionId, bankLoginId + accNo);
                if (Objects.nonNull(access)) {
                    logger.info("创建对账单任务-账号：{} 处理时间：{}-开始获取分布式锁", accNo, transDateStr);

                    try {
                        logger.info("创建对账单任务- 账号：{} 处理时间：{}-获取到分布式锁", accNo, transDateStr);
                        // 设置参数里银行账号不是银行发起的对账单接口，不传值
                        accNo = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersionId) ? accNo : "";
                        // When the bank version does not query reconciliation by account, accNo is
                        // now empty, and both this lookup and any task created below use the empty
                        // value.
                        List<ReconciliationInfo> downLoadTasks =
                            reconciliationDownloadTaskService.findByAccNoAndBankVersionIDAndTransDateBetween(accNo,
                                bankVersionId, bankLoginId, transDate, transDate);
                        // 获取是否按月下载对账单的配置
                        BankReconciliationProperties bankBusinessProperties = EBConfigBuilder.getInstance()
                            .buildConfig(BankReconciliationProperties.class, bankLoginId);
                        // The monthly setting is read per bank login and must be exactly the
                        // string "true"; any other value, or none, means one task per day.
                        if (Objects.equals(bankBusinessProperties.getIsMonthReconciliation(), "true")) {
                            Map<String, String> existTransDateMaps = Maps.newHashMapWithExpectedSize(16);
                            // Collects the yyyyMM month of each existing task; for example, a task
                            // dated 2024-03-15 adds "202403", so March gets no new task.
                            downLoadTasks.stream().forEach(t -> {
                                LocalDate date = t.getTransDate();
                                if (date != null) {
                                    String dateStr = LocalDateUtil.formatDate(date, "yyyyMM");
                                    if (!existTransDateMaps.containsKey(dateStr)) {
                                        existTransDateMaps.put(dateStr, dateStr);
                                    }
                                }
                            });
                            // 获取从一个日期开始到另一个日期的所有月份
                            List<String> monthsBetweenDate = LocalDateUtil.getMonthsBetweenDate(transDate, transDate);
                            for (String month : monthsBetweenDate) {
                                if (!existTransDateMaps.containsKey(month)) {
                                    // Appending "01" to the month string turns the new monthly
                                    // task's date into the first day of that month.
                                    LocalDate createLocalDate = LocalDateUtil.parserDate(month + "01");
                                    createNewTask(receiptHandlerRequest, accNo, createLocalDate);
                                }
                            }
                        } else {
                            // In daily mode, a task is created only when no task exists yet for
                            // this account and date.
                            if (downLoadTasks.size() == 0) {
                                //新增对账单任务
                                createNewTask(receiptHandlerRequest, accNo, transDate);
                            }
                        }
                        logger.info("创建对账单任务- 账号：{} 处理时间：{}-执行download完成", accNo, transDateStr);
                    } catch (Exception ex) {
                        // A failure here is logged and ends the work for this account only; the
                        // finally block still frees the lock.
                        logger.info("创建对账单任务-操作异常回滚- 账号：{} 处理时间：{}-异常原因：{}", accNo, transDateStr, ex.getMessage());
                        logger.error("创建对账单任务-操作异常：", ex);
                    } finally {
                        access.release();
                    }
                } else {
                    // This exception is caught by the outer catch just below, so an account
                    // without a lock is only logged and the loop moves on.
                    throw new ReceiptException(ResManager.loadKDString("创建对账单任务-当前任务获取前置机锁对象为空。", "CreateTask_0",
                        "ebg-receipt-business", new Object[0]));

                }
            } catch (Exception e) {
                // Catches any failure for one account so that the remaining accounts are still
                // processed.
                logger.info("创建对账单任务-账户{}-日期：{}-异常信息：{}", accNo, transDateStr, e.getMessage());
            }
        }
        logger.info("任务执行器：创建对账单任务");
    }

    /**
     * 新增对账单任务
     * @param request
     * @param accNo 账号
     * @param transDate 交易日期
     */
    public void createNewTask(ReceiptHandlerRequest request, String accNo, LocalDate transDate) {
        // Bank version, login and customer come from the instance's request field. The new record
        // starts in CREATE status and marked as not uploaded.
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        ReconciliationInfo downLoadTask = new ReconciliationInfo();
        downLoadTask.setAccNo(accNo);
        downLoadTask.setBankLoginId(bankLoginId);
        downLoadTask.setBankVersionId(bankVersionId);
        downLoadTask.setCustomNo(customId);
        downLoadTask.setStatus(TaskStatus.CREATE.getId());
        downLoadTask.setTransDate(transDate);
        downLoadTask.setUploadFlag(UploadTaskStatusEnum.UN_UPLOAD.getId());
        // Saves one record per call. Duplicates are avoided only by the existence checks in
        // subProcess, made while the account lock is held.
        reconciliationDownloadTaskService.save(downLoadTask);
        logger
            .info("新增对账单任务 -> 银行:" + bankVersionId + "; 账号:" + accNo + "; 交易日期:" + transDate);
    }
    /**
     * 请求类型为创建任务时匹配
     */
    @Override
    public boolean match() {
        // True only when the request type equals the CREATE handler name.
        return ReconciliationHandlerType.CREATE.getName()
            .equals(this.receiptHandlerRequest.getType());
    }

}
