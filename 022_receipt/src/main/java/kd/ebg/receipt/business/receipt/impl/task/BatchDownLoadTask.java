/*
 * Runs as a TaskActuator in three phases that share the tasks list. preTask looks up the service
 * beans, sets up EBContext and MDC, then selects the tasks and moves them one status forward in
 * storage. subProcess holds the front-end processor lock while it runs fetch and then download.
 * afterTask calls the receipt-info hook for the tenant, bank version, batch and date, then clears
 * the context. Status changes are made on the in-memory task objects and saved at once, so a task
 * that fetch moves to DOWNLOADING is downloaded later in the same run. When preTask returns false,
 * it has already cleared the context itself.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptTaskHandleUtils;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.ofd.OfdSignUtil;

import org.slf4j.MDC;

/**
 * 回单批量下载：one bank call for all download tasks of a bank login and date that are in the same
 * status (the request's taskStatus), for logins that support batch download of file receipts. The
 * bank handle answers with the files of every account; they are split by account through
 * IBankReceiptHandle.getGroupList (the account a file name carries). When the names carry no
 * account, all files belong to the task the request was built for.
 * <ul>
 * <li>preTask: the tasks of the login, date and status; CREATE becomes PROCESSING, COMPLETED becomes
 * DOWNLOADING.</li>
 * <li>PROCESSING (file list): each task's list replaces its stored rows except those matched and
 * uploaded; the task becomes COMPLETED when the handle breaks after the list, else DOWNLOADING and
 * the download follows at once. A task without files is closed with zero receipts when its day has
 * no transactions (defect NULL), else RETRYING with redo + 1.</li>
 * <li>DOWNLOADING (files): the files that pass the OFD check are stored per task as DOWNLOADED rows
 * with their match numbers; the task becomes DOWNLOADED with its receipt count and is uploaded at
 * once in this thread. A task without files is closed as above or goes back to COMPLETED with
 * redo + 1.</li>
 * <li>A failed answer or an error puts every task back one step (PROCESSING to CREATE, DOWNLOADING to
 * COMPLETED) with redo + 1 and the reason.</li>
 * </ul>
 */
public class BatchDownLoadTask extends TaskActuator {

    EBGLogger logger = EBGLogger.getInstance().getLogger(BatchDownLoadTask.class);

    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService;
    private DetailInfoRepository detailInfoRepository;

    /**
     * The tasks selected in preTask; tasksInStatus and rollback read only this list, and
     * updateTaskStatus changes these same objects, so later filters see the new statuses.
     */
    private List<DownloadListTask> tasks = new ArrayList<>(16);

    public BatchDownLoadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    @Override
    public boolean preTask() {
        // The beans are looked up here, not in the constructor, so preTask must run before
        // subProcess or these fields stay null.
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        ebcReceiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);

        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String transDateStr = receiptHandlerRequest.getTransDate();
        long taskId = receiptHandlerRequest.getTaskId();
        // A new number per run for the detail log number; the request's task id serves as biz,
        // request and batch log id.
        String loggerBatchNo = Sequence.gen16Sequence();
        EBContext.setContext(EBContext.builder().customID(customId)
                .bankLoginID(bankLoginId)
                .bankVersionID(bankVersionId)
                .logBizSeqID(taskId + "")
                .bizSeqID(Sequence.gen18Sequence())
                .logRequestSeqID(taskId + "")
                .bizName("receipt")
                .loggerBatchNo(taskId + "")
                .loggerDetailNo(loggerBatchNo)
                .loggerBankNo(ID.genLongId() + "")
                .build());
        // Only the request's account number goes on the context, though the batch covers all
        // accounts of the login.
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(receiptHandlerRequest.getAccNo());
        EBContext.getContext().setBankAcnt(bankAcnt);
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDateStr);
        EBContext.initParameter();
        MDCUtil.initMDC(EBContext.getContext());
        MDC.put("bussiness_type", "bussiness_process");

        // The status comes from the request, or else from the stored trigger task; if that task is
        // missing, the status is null and the run stops below.
        Integer status = receiptHandlerRequest.getTaskStatus();
        if (status == null) {
            DownloadListTask trigger = downloadTaskService.findById(taskId);
            status = trigger == null ? null : trigger.getStatus();
        }
        // Only CREATE and COMPLETED are handled; any other status, including null, clears the
        // context and returns false so the run ends here.
        if (status == null || (status.intValue() != TaskStatus.CREATE.getId() && status.intValue() != TaskStatus.COMPLETED.getId())) {
            logger.info("回单批量下载-任务状态：{}-不是创建或预处理完成，不处理", status);
            clearContext();
            return false;
        }
        LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
        // The same date is used for both bounds, so the query covers one day; null entries and
        // tasks of other bank versions are then dropped.
        List<DownloadListTask> found = downloadTaskService.findByCustomIdAndBankLoginAndTransDateAndStatus(customId, bankLoginId,
                transDate, transDate, status.intValue());
        tasks = found.stream().filter(o -> o != null && Objects.equals(o.getBankVersionId(), bankVersionId)).collect(Collectors.toList());
        if (tasks.isEmpty()) {
            logger.info("回单批量下载-前置机：{}-日期：{}-没有需要下载的任务", bankLoginId, transDateStr);
            clearContext();
            return false;
        }
        // CREATE goes to PROCESSING and COMPLETED to DOWNLOADING; each is saved at once, before
        // any bank call.
        int nextStatus = status.intValue() == TaskStatus.CREATE.getId() ? TaskStatus.PROCESSING.getId() : TaskStatus.DOWNLOADING.getId();
        for (DownloadListTask task : tasks) {
            updateTaskStatus(task, nextStatus);
        }
        logger.info("回单批量下载-前置机：{}-日期：{}-任务数：{}-状态：{}", bankLoginId, transDateStr, tasks.size(), nextStatus);
        return true;
    }

    private void clearContext() {
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        EBContext.destroy();
    }

    @Override
    public boolean afterTask() {
        // Runs after subProcess whether or not it failed, since subProcess catches everything
        // itself; the "type" MDC key is removed here as well.
        ReceiptCommonAipUtil.handleReceiptInfo(receiptHandlerRequest.getCustomId(), receiptHandlerRequest.getBankVersion(),
                receiptHandlerRequest.getBatchSeqId(), LocalDateUtil.parserDate(receiptHandlerRequest.getTransDate()));
        MDC.remove("type");
        clearContext();
        return true;
    }

    @Override
    public void subProcess() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        try {
            // The lock is per bank version and login; a null lock throws, and the outer catch
            // turns that into a rollback.
            FEPAccess access = FEPAccessUtil.access(bankVersionId, bankLoginId);
            if (Objects.isNull(access)) {
                throw new ReceiptException(ResManager.loadKDString("“回单批量下载”获取前置机锁对象为空。",
                        "BatchDownLoadTask_0", "ebg-receipt-business"));
            }
            MDC.put("bussiness_type", "bussiness_bank");
            // Fetch runs first because it may move tasks to DOWNLOADING; the second filter then
            // picks them up. The lock is released in finally before the outer catch runs rollback.
            try {
                List<DownloadListTask> processing = tasksInStatus(TaskStatus.PROCESSING.getId());
                if (!processing.isEmpty()) {
                    EBContext.getContext().setType("fetch");
                    fetch(processing);
                }
                List<DownloadListTask> downloading = tasksInStatus(TaskStatus.DOWNLOADING.getId());
                if (!downloading.isEmpty()) {
                    EBContext.getContext().setType("download");
                    download(downloading);
                }
            } finally {
                access.release();
                MDC.put("bussiness_type", "bussiness_process");
            }
        } catch (Throwable e) {
            logger.error("回单批量下载异常回滚：", e);
            rollback(e.getMessage());
        }
    }

    private List<DownloadListTask> tasksInStatus(int status) {
        // Tasks with a null status match no status and are never processed.
        return tasks.stream().filter(o -> o.getStatus() != null && o.getStatus().intValue() == status).collect(Collectors.toList());
    }

    /**
     * The task the request was built for; its account and id go into the bank request.
     */
    private DownloadListTask triggerTask(List<DownloadListTask> list) {
        // The task whose id matches the request; when none matches, the first task in the list.
        // Callers pass only non-empty lists.
        Long taskId = receiptHandlerRequest.getTaskId();
        for (DownloadListTask task : list) {
            if (taskId != null && task.getId() == taskId.longValue()) {
                return task;
            }
        }
        return list.get(0);
    }

    private IBankReceiptHandle getHandle(BankReceiptHandleRequest request) {
        // With EVES open, the "EVES_DC" implementation handles every bank version.
        if (RequestContextUtils.isOpenEves()) {
            return BankBundleManager.getInstance().getImpl("EVES_DC", IBankReceiptHandle.class, request);
        }
        return BankBundleManager.getInstance().getImpl(receiptHandlerRequest.getBankVersion(), IBankReceiptHandle.class, request);
    }

    private BankReceiptHandleRequest buildRequest(DownloadListTask trigger, int taskStatus, String type) {
        // One bank request covers the whole batch and is built from the trigger task's account, id
        // and date.
        return BankReceiptHandleRequest.builder()
                .accNo(trigger.getAccNo())
                .bankLoginId(trigger.getBankLoginId())
                .bankVersionId(trigger.getBankVersionId())
                .taskId(trigger.getId())
                .taskStatus(taskStatus)
                .type(type)
                .transDate(trigger.getTransDate())
                .build();
    }

    /**
     * The bank's files split by account number; files without a known account go to the trigger
     * task's account.
     */
    private Map<String, List<DownloadListDetail>> groupByAccount(IBankReceiptHandle handle, List<DownloadListDetail> files,
                                                                 DownloadListTask trigger) {
        // A null or empty grouping puts every file under the trigger task's account, so the other
        // tasks find no files and go to noFiles.
        Map<String, List<DownloadListDetail>> groups = handle.getGroupList(files);
        if (groups == null || groups.isEmpty()) {
            groups = Maps.newHashMapWithExpectedSize(1);
            groups.put(trigger.getAccNo(), new ArrayList<>(files));
        }
        return groups;
    }

    private void fetch(List<DownloadListTask> processing) {
        DownloadListTask trigger = triggerTask(processing);
        BankReceiptHandleRequest request = buildRequest(trigger, TaskStatus.PROCESSING.getId(),
                BankReceiptHandleRequest.TypeEnum.FETCH.name());
        IBankReceiptHandle handle = getHandle(request);
        // init is called on the handle before doBiz in both phases.
        handle.init(request);
        BankReceiptHandleResponseEB response = handle.doBiz(request);
        // Any code other than SUCCESS sends every task of the phase back to CREATE with redo + 1
        // and the bank's message; no file rows are touched.
        if (response.getCode() != BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
            for (DownloadListTask task : processing) {
                task.setRedo(task.getRedo() + 1);
                task.setExpmsg(response.getMessage());
                updateTaskStatus(task, TaskStatus.CREATE.getId());
            }
            logger.info("回单批量下载-获取回单文件列表失败，重置状态为创建-失败原因：{}", response.getMessage());
            return;
        }
        // Null data counts as an empty list and null entries are dropped, so each task then takes
        // the no-files path.
        List<DownloadListDetail> files = (List<DownloadListDetail>) response.getData();
        if (files == null) {
            files = new ArrayList<>(1);
        }
        files = files.stream().filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, List<DownloadListDetail>> groups = groupByAccount(handle, files, trigger);
        String transDateStr = receiptHandlerRequest.getTransDate();
        for (DownloadListTask task : processing) {
            // The group key must equal the task's account number exactly, or the task counts as
            // having no files.
            List<DownloadListDetail> taskFiles = groups.get(task.getAccNo());
            if (taskFiles == null || taskFiles.isEmpty()) {
                noFiles(task, TaskStatus.RETRYING.getId(), ResManager.loadKDString("获取的下载列表为空。",
                        "BatchDownLoadTask_1", "ebg-receipt-business"));
                continue;
            }
            List<DownloadListDetail> stored = downloadListDetailService.selectByRefId(task.getId());
            Map<String, DownloadListDetail> keptByName = Maps.newHashMapWithExpectedSize(stored.size());
            List<Long> deleteIds = new ArrayList<>(16);
            // Rows that are matched and uploaded are kept, keyed by file name; if two kept rows
            // share a name, the later one wins. All other rows and their JSON records are deleted
            // before the new list is written.
            for (DownloadListDetail detail : stored) {
                if (isNeedSkip(detail)) {
                    keptByName.put(detail.getFileName(), detail);
                } else {
                    deleteIds.add(detail.getId());
                }
            }
            downloadListDetailService.deleteAll(deleteIds);
            ebcReceiptInfoJsonService.deleteByDetailIdList(deleteIds);

            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(8);
            List<DownloadListDetail> insertList = new ArrayList<>(taskFiles.size());
            List<DownloadListDetail> updateList = new ArrayList<>(1);
            boolean isNeedJsonSave = false;
            for (DownloadListDetail file : taskFiles) {
                // A file named like a kept row only refreshes that row's link and time; every
                // other file becomes a new COMPLETED row. Its number comes from the match rule
                // when the bank sent JSON, else from a new sequence.
                DownloadListDetail kept = keptByName.get(file.getFileName());
                if (kept != null) {
                    kept.setFileLink(file.getFileLink());
                    kept.setCompleteTime(LocalDateTime.now());
                    updateList.add(kept);
                    continue;
                }
                fillDetail(file, task, TaskStatus.COMPLETED.getId());
                if (EBGStringUtils.isNotEmpty(file.getReceiptJson())) {
                    file.setDetailNo(MatchRule.getInstance().getReceiptMatchNo(task.getAccNo(), transDateStr,
                            file.getReceiptJson()));
                    isNeedJsonSave = true;
                } else {
                    file.setDetailNo(Sequence.genSequence());
                }
                insertList.add(file);
            }
            // countMap is seeded with the kept rows before the new ones, as in download.
            MatchRule.getInstance().handleMatchNoRepeat(countMap, stored.stream().filter(this::isNeedSkip).collect(Collectors.toList()));
            MatchRule.getInstance().handleMatchNoRepeat(countMap, insertList);
            downloadListDetailService.updateAll(updateList);
            downloadListDetailService.saveAll(insertList);
            // Receipt JSON is saved only when at least one new file carried it.
            if (isNeedJsonSave) {
                saveReceiptJson(task.getId(), insertList);
            }
            // Success clears redo and the message; handle.isBreak decides whether the task stops
            // at COMPLETED or goes on to download in this run.
            task.setRedo(0);
            task.setExpmsg("");
            updateTaskStatus(task, handle.isBreak() ? TaskStatus.COMPLETED.getId() : TaskStatus.DOWNLOADING.getId());
            logger.info("回单批量下载-任务：{}-账号：{}-回单文件列表：{}", task.getId(), task.getAccNo(), taskFiles.size());
        }
    }

    private void download(List<DownloadListTask> downloading) {
        DownloadListTask trigger = triggerTask(downloading);
        BankReceiptHandleRequest request = buildRequest(trigger, TaskStatus.DOWNLOADING.getId(),
                BankReceiptHandleRequest.TypeEnum.DOWNLOAD.name());
        IBankReceiptHandle handle = getHandle(request);
        handle.init(request);
        BankReceiptHandleResponseEB response = handle.doBiz(request);
        if (response.getCode() != BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
            for (DownloadListTask task : downloading) {
                task.setRedo(task.getRedo() + 1);
                task.setExpmsg(response.getMessage());
                updateTaskStatus(task, TaskStatus.COMPLETED.getId());
            }
            logger.info("回单批量下载-下载回单文件失败，重置状态为预处理完成-失败原因：{}", response.getMessage());
            return;
        }
        List<DownloadListDetail> files = (List<DownloadListDetail>) response.getData();
        if (files == null) {
            files = new ArrayList<>(1);
        }
        files = files.stream().filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, List<DownloadListDetail>> groups = groupByAccount(handle, files, trigger);
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String transDateStr = receiptHandlerRequest.getTransDate();
        FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
        // Checks whether a parser is registered for this bank version, probing with a PDF file
        // name; it decides below whether JSON can be built from the file.
        boolean hasParser = fileParserRegister.getFileInfo(bankVersionId, "xx.pdf") != null;
        for (DownloadListTask task : downloading) {
            List<DownloadListDetail> taskFiles = groups.get(task.getAccNo());
            if (taskFiles == null || taskFiles.isEmpty()) {
                noFiles(task, TaskStatus.COMPLETED.getId(), ResManager.loadKDString("无回单记录", "BatchDownLoadTask_2",
                        "ebg-receipt-business"));
                continue;
            }
            // The backup folder per bank version, account and date, where the OFD check looks for
            // each file and where bankFilePath points.
            String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, task.getAccNo(), transDateStr);
            List<DownloadListDetail> stored = downloadListDetailService.selectByRefId(task.getId());
            Map<String, DownloadListDetail> storedByName = Maps.newHashMapWithExpectedSize(stored.size());
            stored.forEach(o -> storedByName.put(o.getFileName(), o));
            List<DownloadListDetail> insertList = new ArrayList<>(16);
            List<DownloadListDetail> updateList = new ArrayList<>(16);
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(8);
            // Numbers of receipts kept as they are count first, so a new one with the same number
            // gets a suffix instead of colliding.
            MatchRule.getInstance().handleMatchNoRepeat(countMap, stored.stream().filter(this::isNeedSkip).collect(Collectors.toList()));
            int receiptNum = 0;
            for (DownloadListDetail file : taskFiles) {
                String fileName = file.getFileName();
                // Files failing the OFD check are skipped and not counted.
                if (!OfdSignUtil.checkOFDFile(fileName, bakFilePath)) {
                    continue;
                }
                // Counted before the skip below, so a file already matched and uploaded still
                // counts. With 3 files passing and 1 of them skipped, receiptNum is 3 and two rows
                // are written.
                receiptNum++;
                DownloadListDetail detail = storedByName.get(fileName);
                boolean isNew = detail == null;
                if (isNew) {
                    detail = file;
                } else if (isNeedSkip(detail)) {
                    continue;
                }
                // JSON preference: the bank's new JSON, else the stored row's. When both are empty
                // and a parser exists, JSON is built from the file, with the date put under the
                // third default match-rule key.
                String receiptJson = EBGStringUtils.isNotEmpty(file.getReceiptJson()) ? file.getReceiptJson() : detail.getReceiptJson();
                if (EBGStringUtils.isEmpty(receiptJson) && hasParser) {
                    JSONObject jsonObject = JSONObject.parseObject(handle.installReceiptJson(fileName));
                    jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], transDateStr);
                    receiptJson = jsonObject.toJSONString();
                }
                fillDetail(detail, task, TaskStatus.DOWNLOADED.getId());
                detail.setBankFilePath(bakFilePath + File.separator + fileName);
                detail.setQueryFlag("0");
                // With JSON, the number is recomputed by the match rule; without it, an existing
                // number is kept and only a missing one gets a new sequence.
                if (EBGStringUtils.isNotEmpty(receiptJson)) {
                    detail.setReceiptJson(receiptJson);
                    detail.setDetailNo(MatchRule.getInstance().getReceiptMatchNo(task.getAccNo(), transDateStr, receiptJson));
                } else if (EBGStringUtils.isEmpty(detail.getDetailNo())) {
                    detail.setDetailNo(Sequence.genSequence());
                }
                if (isNew) {
                    insertList.add(detail);
                } else {
                    updateList.add(detail);
                }
            }
            // Updated rows enter countMap before new ones, so on a duplicate number the new row is
            // the one adjusted.
            MatchRule.getInstance().handleMatchNoRepeat(countMap, updateList);
            MatchRule.getInstance().handleMatchNoRepeat(countMap, insertList);
            downloadListDetailService.updateAll(updateList);
            downloadListDetailService.saveAll(insertList);
            List<DownloadListDetail> downloaded = new ArrayList<>(insertList);
            downloaded.addAll(updateList);
            // When any written row has JSON, the records are handled with the task's rows reloaded
            // after saving, together with the rows written here.
            if (downloaded.stream().anyMatch(o -> EBGStringUtils.isNotEmpty(o.getReceiptJson()))) {
                ReceiptTaskHandleUtils.getInstance().handReceiptJsonRecordOnDownload(downloadListDetailService.selectByRefId(task.getId()),
                        downloaded);
            }
            task.setExpmsg("");
            task.setRedo(0);
            // The task closes with defect FINISH and its count, then is uploaded synchronously. An
            // exception there stops the loop, and the outer catch rolls back the tasks still
            // stored as PROCESSING or DOWNLOADING.
            task.setReceiptNum(receiptNum);
            task.setDefectType(ReceiptDefectTypeEnum.FINISH.getCode());
            updateTaskStatus(task, TaskStatus.DOWNLOADED.getId());
            logger.info("回单批量下载-任务：{}-账号：{}-下载回单数：{}", task.getId(), task.getAccNo(), receiptNum);
            new DownLoadTask(receiptHandlerRequest).upload(task);
        }
    }

    /**
     * A task the bank returned no files for: closed with zero receipts when its day has no
     * transactions, else set to retryStatus with redo + 1 and the reason.
     */
    private void noFiles(DownloadListTask task, int retryStatus, String message) {
        // judgeReceiptIsPushAll runs first and the defect type is read after it; only NULL closes
        // the task.
        ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
        if (Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
            List<DownloadListDetail> stored = downloadListDetailService.selectByRefId(task.getId());
            // Matched-and-uploaded rows survive; the task ends as FINISH with 0 receipts and an
            // upload flag of UPLOAD_FAIL.
            List<Long> deleteIds = stored.stream().filter(o -> !isNeedSkip(o)).map(DownloadListDetail::getId).collect(Collectors.toList());
            downloadListDetailService.deleteAll(deleteIds);
            ebcReceiptInfoJsonService.deleteByDetailIdList(deleteIds);
            task.setExpmsg(ResManager.loadKDString("当天没有交易流水。", "BatchDownLoadTask_3", "ebg-receipt-business"));
            task.setRedo(0);
            task.setReceiptNum(0);
            task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_FAIL.getId());
            updateTaskStatus(task, TaskStatus.FINISH.getId());
            return;
        }
        // Otherwise the task waits at retryStatus: RETRYING from fetch, COMPLETED from download.
        task.setRedo(task.getRedo() + 1);
        task.setExpmsg(message);
        updateTaskStatus(task, retryStatus);
    }

    private void fillDetail(DownloadListDetail detail, DownloadListTask task, int status) {
        // A SUCCESS match flag and an UPLOAD_SUCCESS upload flag are kept; any other value, null
        // included, is reset to start and not uploaded. The upload retry count and messages always
        // reset.
        if (detail.getMatchFlag() == null || detail.getMatchFlag().intValue() != MatchStatusEnum.SUCCESS.getId()) {
            detail.setMatchFlag(MatchStatusEnum.SATRT.getId());
        }
        if (detail.getUploadFlag() == null || detail.getUploadFlag().intValue() != UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
        }
        detail.setUploadRedo(0);
        detail.setExpmsg("");
        detail.setUploadExpMsg("");
        detail.setStatus(status);
        detail.setCompleteTime(LocalDateTime.now());
        detail.setRefid(task.getId());
        detail.setTransDate(task.getTransDate());
        detail.setAccNo(task.getAccNo());
        detail.setBankLoginId(task.getBankLoginId());
        detail.setBankVersionId(task.getBankVersionId());
        detail.setCustomNo(task.getCustomNo());
    }

    /**
     * The rows just saved get their receipt JSON back by number and it is stored for them.
     */
    private void saveReceiptJson(long taskId, List<DownloadListDetail> saved) {
        // JSON keyed by detail number; if two saved rows share a number, the later one wins.
        Map<String, String> jsonMap = Maps.newHashMapWithExpectedSize(saved.size());
        saved.forEach(o -> {
            if (EBGStringUtils.isNotEmpty(o.getReceiptJson())) {
                jsonMap.put(o.getDetailNo(), o.getReceiptJson());
            }
        });
        List<DownloadListDetail> rows = downloadListDetailService.selectByRefId(taskId);
        for (DownloadListDetail row : rows) {
            // Every row of the task is set, so a row whose number is not in the map, such as a
            // kept row, gets null JSON here.
            row.setReceiptJson(jsonMap.get(row.getDetailNo()));
        }
        ReceiptTaskHandleUtils.getInstance().handReceiptJsonRecord(rows);
    }

    private boolean isNeedSkip(DownloadListDetail detail) {
        // True only when both flags are at success; such rows are neither deleted nor rewritten.
        return detail.getMatchFlag() != null && detail.getMatchFlag().intValue() == MatchStatusEnum.SUCCESS.getId()
                && detail.getUploadFlag() != null && detail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_SUCCESS.getId();
    }

    /**
     * Puts every task of this run back one step: PROCESSING to CREATE, DOWNLOADING to COMPLETED,
     * with redo + 1 and the reason (at most 255 characters).
     */
    private void rollback(String message) {
        // A 300-character message becomes its first 252 characters plus "...", 255 in all.
        if (message != null && message.length() > 255) {
            message = message.substring(0, 252) + "...";
        }
        for (DownloadListTask task : tasks) {
            // The stored status decides, not the in-memory one; tasks already moved to COMPLETED,
            // DOWNLOADED, RETRYING or FINISH are left as they are.
            DownloadListTask stored = downloadTaskService.findById(task.getId());
            if (stored == null) {
                continue;
            }
            int status = stored.getStatus().intValue();
            if (status == TaskStatus.PROCESSING.getId() || status == TaskStatus.DOWNLOADING.getId()) {
                stored.setExpmsg(message);
                stored.setRedo(stored.getRedo() + 1);
                updateTaskStatus(stored, status == TaskStatus.PROCESSING.getId() ? TaskStatus.CREATE.getId() : TaskStatus.COMPLETED.getId());
            }
        }
    }

    /**
     * Saves the status with the transaction count, detail flag and today flag of the task, as the
     * single download does.
     */
    private void updateTaskStatus(DownloadListTask task, Integer status) {
        // Each status save recounts transactions for the account and day; the detail flag is
        // success when records were pulled or the count is above zero.
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(task.getCustomNo(),
                task.getTransDate(), task.getAccNo());
        int detailCount = detailInfoRepository.countDetailByAccNoAndTransDate(task.getAccNo(), task.getTransDate());
        task.setTxDetailNum(detailCount);
        task.setDetailFlag(isPullDetail || detailCount > 0 ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId()
                : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        task.setStatus(status);
        task.setCompleteTime(LocalDateTime.now());
        // todaysFlag is 1 only when the transaction date is the current date.
        task.setTodaysFlag(task.getTransDate().equals(LocalDate.now()) ? 1 : 0);
        downloadTaskService.update(task);
    }

    @Override
    public boolean match() {
        // Selected only for requests typed as batch download.
        return HandlerType.BATCH_DOWNLOAD.getName().equals(receiptHandlerRequest.getType());
    }
}
