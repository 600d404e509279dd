/*
 * Creates the receipt download tasks of one bank version, login and date for a tenant, as one step
 * of the TaskActuator flow. preTask builds the EBContext and log MDC from the request and fetches
 * DownloadTaskService. subProcess then uses that service, and afterTask removes the MDC keys and
 * drops the context. subProcess depends on preTask having run first, because downloadTaskService
 * is only set there. The accounts to cover come from ReceiptCommonAipUtil; the tasks are built
 * with the date's stored tasks passed in, saved in one batch, and the summary is handled last.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.MDC;

/**
 * 创建回单下载任务：one bank login, one date (CREATE: a past date, TODAY_CREATE: today).
 * Every receipt account of the login and tenant that has no task for the bank version and date yet
 * gets one, in CREATE status, not uploaded, details not downloaded, under the request's batch
 * number (todays_flag 1 for today). Accounts that already have a task are left alone, so running
 * again creates nothing twice. The day's receipt summary is updated afterwards.
 */
public class CreateTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(CreateTask.class);

    /**
     * Null until preTask sets it, so subProcess must not run before preTask.
     */
    private DownloadTaskService downloadTaskService;

    public CreateTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String batchNo = receiptHandlerRequest.getBatchSeqId();
        // The context carries tenant, login, bank version and batch number for code called later
        // on this thread, with a request sequence generated here for this run.
        EBContext.setContext(EBContext.builder()
                .customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(batchNo)
                .logRequestSeqID(Sequence.genSequence())
                .bizName("receipt")
                .build());
        // These keys tag this thread's log lines with bank and date until afterTask removes them.
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", receiptHandlerRequest.getTransDate());
        EBContext.getContext().setType("create");
        // Fetched from the Spring context on each run; subProcess needs it to find the batch
        // number and the existing tasks.
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        // Always true, so this step never stops the run.
        return true;
    }

    @Override
    public boolean afterTask() {
        // Removes the keys and drops the context so that later work on the same thread does not
        // log or run under this request's values.
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        return true;
    }

    @Override
    public void subProcess() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String transDateStr = receiptHandlerRequest.getTransDate();
        // The same date is used below both as start and as end of each task's range.
        LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
        String batchNo = receiptHandlerRequest.getBatchSeqId();
        // An empty batch number on the request is replaced by one the service picks for bank, date
        // and tenant. From here on that number is used for the log, the tasks and the summary.
        if (EBGStringUtils.isEmpty(batchNo)) {
            batchNo = downloadTaskService.getUniqueBatchNoByBankAndDateAndCustomId(bankVersionId, transDate, customId);
        }
        logger.info("任务执行器：创建回单下载任务-银行：{}-前置机：{}-日期：{}-批次号：{}", bankVersionId, bankLoginId, transDateStr, batchNo);

        int created = 0;
        ReceiptCommonAipUtil receiptCommonAipUtil = new ReceiptCommonAipUtil();
        // Accounts that need a task for this bank version, login and date; an empty list goes
        // straight to the summary update.
        List<BankAcnt> needCreateAcntList = receiptCommonAipUtil.getNeedCreateTaskBankAcntList(bankVersionId, bankLoginId, transDate);
        if (needCreateAcntList.isEmpty()) {
            logger.info("创建回单下载任务-银行：{}-前置机：{}-日期：{}-没有需要创建任务的账户", bankVersionId, bankLoginId, transDateStr);
        } else {
            // Tasks already stored for this bank, date and tenant; the same list is passed to the
            // builder for every account.
            List<DownloadListTask> existTasks = downloadTaskService.findByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
            // Every task of this date gets the request's batch number.
            Map<LocalDate, String> batchNoMap = Maps.newHashMapWithExpectedSize(1);
            batchNoMap.put(transDate, batchNo);
            BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
            // Gathers the new task objects of all accounts so they are written in one batch call.
            List<DynamicObject> newTaskList = new ArrayList<>(needCreateAcntList.size());
            for (BankAcnt bankAcnt : needCreateAcntList) {
                // The account record is looked up by account number within this tenant. An account
                // without a record gets no task, and the loop goes on with the next account.
                DynamicObject acntDynamicObject = bankAcntRepository.findDataByAccNoAndCustomId(bankAcnt.getAccNo(), customId);
                if (acntDynamicObject == null) {
                    logger.info("创建回单下载任务-账号：{}-未找到账户资料，跳过", bankAcnt.getAccNo());
                    continue;
                }
                // The builder appends to newTaskList. Start and end date are both transDate, and
                // batchNoMap supplies the batch number for that date.
                downloadTaskService.buildReceiptTaskDynamicObjects(existTasks, bankAcnt.getAccNo(), newTaskList, bankVersionId,
                        transDate, transDate, acntDynamicObject, customId, batchNoMap);
            }
            // When the builder added nothing, no save is made and created stays 0.
            if (!newTaskList.isEmpty()) {
                ReceiptDownloadTaskRepository repository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
                // All built tasks go in one save; created is then the number of objects handed to
                // it.
                repository.batchSave(newTaskList.toArray(new DynamicObject[0]));
                created = newTaskList.size();
            }
        }
        // The summary's task count is refreshed whether or not tasks were added.
        ReceiptCommonAipUtil.handleReceiptInfo(customId, bankVersionId, batchNo, transDate, true);
        logger.info("任务执行器：创建回单下载任务完成-银行：{}-前置机：{}-日期：{}-新增任务数：{}", bankVersionId, bankLoginId, transDateStr, created);
    }

    @Override
    public boolean match() {
        // Accepts both CREATE and TODAY_CREATE; nothing in this class branches on the type, so the
        // date always comes from the request.
        return HandlerType.CREATE.getName().equals(receiptHandlerRequest.getType())
                || HandlerType.TODAY_CREATE.getName().equals(receiptHandlerRequest.getType());
    }
}
