package kd.ebg.receipt.business.receipt.impl.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.utils.ErrorHandUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptConvert;
import kd.ebg.receipt.business.receipt.utils.ReceiptTaskHandleUtils;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.MatchDefectStatusEnum;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequestBody;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.match.MatchRule;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptExceptionUtil;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.framework.utils.CurrencyUtils;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.DetailInfoRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.ReceiptMatchUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.ofd.OfdSignUtil;

import org.slf4j.MDC;

/**
 * 银行回单下载调度任务
 */
public class DownLoadTask extends TaskActuator {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownLoadTask.class);
    /**
     * Looked up from the Spring context in preTask rather than injected, so every other method
     * that uses these four fields depends on preTask having run first on this instance.
     */
    private DownloadTaskService downloadTaskService;
    private DownloadListDetailService downloadListDetailService;
    private EBCReceiptInfoJsonService ebcReceiptInfoJsonService;
    private DetailInfoRepository detailInfoRepository;


    /**
     * Only passes the request to TaskActuator; all per-run setup happens in preTask.
     */
    public DownLoadTask(ReceiptHandlerRequest receiptHandlerRequest) {
        super(receiptHandlerRequest);
    }

    /**
     * Returns false when another run already holds the cache lock for this task id, having set up
     * no context. Otherwise it builds the context, logging keys and status and returns true.
     */
    @Override
    public boolean preTask() {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        ebcReceiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
        detailInfoRepository = SpringContextUtil.getBean(DetailInfoRepository.class);
        // The key comes from the task id alone, e.g. task 42 gives ebg_download_42_lock, so two
        // runs of the same task exclude each other while different tasks proceed in parallel.
        String key = getCacheKey(receiptHandlerRequest.getTaskId());
        // The lock expires after 12 hours, so it clears even if afterTask never deletes it.
        String lockToken = "download_" + Sequence.gen16Sequence();
        // putIfAbsent leaves an existing token in place. Reading the key back and comparing it
        // with this run's fresh token tells whether this run won the lock.
        CosmicCache.putIfAbsentWithExpire(key, lockToken, 12, TimeUnit.HOURS);
        // In the test environment this check is skipped, so a test run proceeds even while the key
        // holds another run's token.
        if (!FileCommonUtils.isTestEnv() && !lockToken.equals(CosmicCache.get(key))) {
            logger.monitorInfo("receipt_is_downloading:{}", key);
            return false;
        }
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String customId = receiptHandlerRequest.getCustomId();
        String batchSeqId = receiptHandlerRequest.getBatchSeqId();
        long taskId = receiptHandlerRequest.getTaskId();
        String transDate = receiptHandlerRequest.getTransDate();
        // A fresh sequence serves as the logger detail number and appears in the start log line,
        // while the task id fills the batch, business and request log ids, so all log lines of one
        // task share them.
        String loggerBatchNo = Sequence.gen16Sequence();
        EBContext.setContext(
                EBContext.builder().customID(customId)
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
        // Only the account number goes on the context account here; the currency is resolved later
        // in each stage, when the bank request header is built.
        String accNo = receiptHandlerRequest.getAccNo();
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        EBContext.getContext().setBankAcnt(bankAcnt);

        // afterTask removes these keys again. subProcess switches the bussiness_type key between
        // process and bank around the bank call.
        MDC.put("bankVersion", bankVersionId);
        MDC.put("transDate", transDate);
        //初始化通用图表和查询业务查询条件
        EBContext.initParameter();

        //调测环境--------设置超时时间为3s
        if (FileCommonUtils.isTestEnv()) {
            RequestContextUtils.setRunningParam("timeout", "3000");
        }
        MDCUtil.initMDC(EBContext.getContext());
        MDC.put("bussiness_type", "bussiness_process");
        logger.infoIndex("开始进行回单下载业务处理,{}", loggerBatchNo);
        DownloadListTask task = downloadTaskService.findById(taskId);
        // The stored status decides the stage: CREATE moves to PROCESSING (list fetch) and
        // COMPLETED to DOWNLOADING (file download). Any other status passes through unchanged, and
        // doTask acts only on PROCESSING or DOWNLOADING.
        if (task.getStatus() == TaskStatus.CREATE.getId()) {
            updateTaskStatus(task, TaskStatus.PROCESSING.getId());
        }
        if (task.getStatus() == TaskStatus.COMPLETED.getId()) {
            logger.info("回单下载调度-回单任务前置处理-{}-{}", task.getAccNo(), task.getId());
            //设置任务为下载中，
            updateTaskStatus(task, TaskStatus.DOWNLOADING.getId());
        }
        logger.info("回单下载调度-回单任务前置处理结果-{}-{}", task.getAccNo(), task.getId(), task.getStatus());
        return true;
    }

    /**
     * preTask takes the lock under this key and afterTask deletes it.
     */
    private String getCacheKey(long taskId) {
        return "ebg_download_" + taskId + "_lock";
    }

    /**
     * Runs the receipt info handling for the request's customer, bank version, batch and parsed
     * date. It then clears logging keys and the EBContext and deletes the cache lock, so the next
     * run of this task id can take it.
     */
    @Override
    public boolean afterTask() {
        String transDateStr = receiptHandlerRequest.getTransDate();
        LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
        ReceiptCommonAipUtil.handleReceiptInfo(receiptHandlerRequest.getCustomId(), receiptHandlerRequest.getBankVersion(), receiptHandlerRequest.getBatchSeqId(), transDate);
        MDC.remove("bankVersion");
        MDC.remove("transDate");
        MDC.remove("type");
        EBContext.destroy();
        String key = getCacheKey(receiptHandlerRequest.getTaskId());
        CosmicCache.delete(key);
        return true;
    }

    /**
     * Holds the front-end access for the bank version and login around doTask. Errors inside
     * doTask go to the inner catch; errors from taking the access, the null-access exception, and
     * errors raised by the inner handling fall to the outer catch, which applies the same rules.
     */
    @Override
    public void subProcess() {
        String bankVersionId = receiptHandlerRequest.getBankVersion();
        String bankLoginId = receiptHandlerRequest.getBankLoginId();
        String transDateStr = receiptHandlerRequest.getTransDate();
        String accNo = receiptHandlerRequest.getAccNo();
        long taskId = receiptHandlerRequest.getTaskId();
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);
        logger.info("下载回单任务-taskId:{} 账号：{} 回单日期：{}", taskId, accNo, transDateStr);
        try {
            FEPAccess access = FEPAccessUtil.access(bankVersionId, bankLoginId);
            MDC.put("bussiness_type", "bussiness_bank");
            if (Objects.nonNull(access)) {
                try {
                    //状态更新前则的逻辑处理-----获取文件链接时
                    updateTaskStatus(downloadListTask, downloadListTask.getStatus());
                    doTask(downloadListTask);
                } catch (Throwable throwable) {
                    MDC.put("bussiness_type", "bussiness_process");
                    logger.info("下载回单任务-操作异常回滚-taskId:{} 账号：{} 处理时间：{}-异常原因：{}", taskId, accNo, transDateStr, throwable.getMessage());
                    logger.error("下载回单任务-操作异常：", throwable);
                    String errorMsg = throwable.getMessage();
                    // A message that contains the localized not-found-implementation text fails
                    // the task outright with defect type OTHER. This skips the rollback, which
                    // would let a later run try again.
                    if (errorMsg != null && errorMsg.contains(ResManager.loadKDString("未找到实现",
                            "DownLoadTask_0", "ebg-receipt-business"))) {
                        // Messages over 255 characters keep their first 255 characters plus three
                        // dots, e.g. a 300-character message is stored as 258 characters.
                        if (!EBGStringUtils.isEmpty(errorMsg) && errorMsg.length() > 255) {
                            errorMsg = errorMsg.substring(0, 255) + "...";
                        }
                        downloadListTask.setDefectType(ReceiptDefectTypeEnum.OTHER.getCode());
                        downloadListTask.setExpmsg(errorMsg);
                        updateTaskStatus(downloadListTask, TaskStatus.FAILED.getId());
                        return;
                    }
                    // Any other error goes through rollback, which reverts the in-flight status
                    // read from storage.
                    rollback(taskId, errorMsg);
                } finally {
                    // Released in finally, so the access is returned whether doTask finished,
                    // failed or returned early.
                    access.release();
                    MDC.put("bussiness_type", "bussiness_process");
                }
            } else {
                // A null access becomes an exception here, so the outer catch applies the same
                // failure rules as for any other error.
                throw new ReceiptException(ResManager.loadKDString("“下载回单任务>当前任务”获取前置机锁对象为空。",
                        "DownLoadTask_1", "ebg-receipt-business"));
            }
        } catch (Throwable e) {
            // The task instance was loaded before the try, so its fields can still be set and
            // saved here.
            MDC.put("bussiness_type", "bussiness_process");
            String errorMsg = e.getMessage();
            if (errorMsg != null && errorMsg.contains(ResManager.loadKDString("未找到实现",
                    "DownLoadTask_0", "ebg-receipt-business"))) {
                if (!EBGStringUtils.isEmpty(errorMsg) && errorMsg.length() > 255) {
                    errorMsg = errorMsg.substring(0, 255) + "...";
                }
                downloadListTask.setDefectType(ReceiptDefectTypeEnum.OTHER.getCode());
                downloadListTask.setExpmsg(errorMsg);
                updateTaskStatus(downloadListTask, TaskStatus.FAILED.getId());
                return;
            }
            logger.info("下载回单任务-异常回滚-taskId:{} 账号：{} 处理时间：{}-异常原因：{}", taskId, accNo, transDateStr, e.getMessage());
            logger.error("下载回单任务-异常回滚：", e);
            // rollback reloads the task by id, so it examines the stored state rather than this
            // method's instance.
            rollback(taskId, errorMsg);
        }
    }

    /**
     * True for the plain download and the today-download handler types, both served by this task.
     */
    public boolean match() {
        return HandlerType.DOWNLOAD.getName().equals(receiptHandlerRequest.getType()) || HandlerType.TODAY_DOWNLOAD.getName().equals(receiptHandlerRequest.getType());
    }


    /**
     * 设置更新当前任务状态
     *
     * @param task
     * @param status
     */
    public void updateTaskStatus(DownloadListTask task, Integer status) {
        // The flag starts from whether transaction records were pulled for the customer, date and
        // account; a positive count from the detail repository below forces it to success anyway.
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(
                task.getCustomNo(),
                task.getTransDate(),
                task.getAccNo());
        //设置是否拉取交易流水标识
        task.setDetailFlag(isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        // The count is stored on every save and replaces any value a caller set on txDetailNum,
        // e.g. the zero set in updateNullReceipt becomes the repository count.
        int detailCount = detailInfoRepository.countDetailByAccNoAndTransDate(task.getAccNo(), task.getTransDate());
        //记录回单流水数量
        task.setTxDetailNum(detailCount);
        if (detailCount > 0) {
            task.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
        }
        task.setStatus(status);
        task.setCompleteTime(LocalDateTime.now());
        // todaysFlag is 1 only when the transaction date equals the current date at save time.
        task.setTodaysFlag(task.getTransDate().equals(LocalDate.now()) ? 1 : 0);
        // Final statuses drop the customNo+id cache entry that isNeedRetryDownload uses to
        // remember the first automatic retry date, so any later retry window starts afresh.
        if (status == TaskStatusEnum.FAILED.getId() || status == TaskStatusEnum.FINISH.getId()) {
            String cacheName = task.getCustomNo() + task.getId();
            CosmicCache.delete(cacheName);

        }

        // Saves every field the caller set together with the ones set here; callers rely on this
        // single save rather than updating the task themselves.
        downloadTaskService.update(task);
    }


    /**
     * 回滚机制
     *
     * @param taskId       任务ID
     * @param errorMessage 异常信息
     */
    public void rollback(long taskId, String errorMessage) {
        // Works on a fresh copy from storage, not the caller's instance.
        DownloadListTask rollbackTask = downloadTaskService.findById(taskId);
        String accNo = rollbackTask.getAccNo();
        LocalDate transDate = rollbackTask.getTransDate();
        // Messages over 255 characters are cut to 230 and suffixed with three dots, giving 233
        // characters; messages of 255 or fewer are kept whole.
        if (!EBGStringUtils.isEmpty(errorMessage) && errorMessage.length() > 255) {
            errorMessage = errorMessage.substring(0, 230) + "...";
        }
        // Only the two in-flight statuses are reverted, PROCESSING to CREATE and DOWNLOADING to
        // COMPLETED, and preTask advances both again on the next run. Any other stored status,
        // including one saved by the failed stage, is left as it is.
        if (rollbackTask.getStatus() == TaskStatus.PROCESSING.getId()) {
            rollbackTask.setExpmsg(errorMessage);
            updateTaskStatus(rollbackTask, TaskStatus.CREATE.getId());

        }
        // The first branch saves CREATE, which does not match here, so at most one of the two
        // reverts happens.
        if (rollbackTask.getStatus() == TaskStatus.DOWNLOADING.getId()) {
            rollbackTask.setExpmsg(errorMessage);
            updateTaskStatus(rollbackTask, TaskStatus.COMPLETED.getId());
        }
    }


    /**
     * 处理实际的回单流水信息
     *
     * @param task
     */
    public void doTask(DownloadListTask task) {
        // When receipts are not file-based, a PROCESSING task fetches and stores the receipt data
        // directly and skips both the list stage and the file stage.
        if (!RequestContextUtils.receiptFormatIsFile() && task.getStatus() == TaskStatus.PROCESSING.getId()) {
            EBContext.getContext().setType("download");
            dealXmlReceiptTask(task);
            return;
        }
        //状态为处理中的处理是执行下载回单URL地址，只处理状态为处理中的回单任务
        if (task.getStatus() == TaskStatus.PROCESSING.getId()) {
            // The context type is set before each stage runs.
            EBContext.getContext().setType("fetch");
            dealProcessingTask(task);
        }
        //状态为下载中时下载回单列表中的文件，只处理状态为下载中的回单任务
        if (task.getStatus() == TaskStatus.DOWNLOADING.getId()) {
            // Checked after the list stage on the same task instance. When dealProcessingTask
            // saves DOWNLOADING, the file download runs in this same call; a COMPLETED result
            // leaves it for a later run.
            EBContext.getContext().setType("download");
            dealDownloadingTask(task);
        }
    }


    /**
     * Calls the bank plugin in fetch mode to get the receipt file list and merges it into the
     * task's detail rows, keeping rows already matched and uploaded. It then moves the task to
     * COMPLETED or DOWNLOADING; on failure it chooses between a null-receipt finish, RETRYING and
     * CREATE.
     */
    private void dealProcessingTask(DownloadListTask task) {
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();
        String bankLoginId = task.getBankLoginId();
        LocalDate transDate = task.getTransDate();
        long taskId = task.getId();
        String customId = receiptHandlerRequest.getCustomId();
        String transDateStr = LocalDateUtil.formatDate(task.getTransDate());
        //记录回单编号出现的次数
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        // countMap numbers repeated match numbers within this fetch. jsonMap maps each final
        // detail number to its receipt JSON for the pass after insertion.
        Map<String, String> jsonMap = Maps.newHashMapWithExpectedSize(1);
        BankReceiptHandleRequest receiptRequest = BankReceiptHandleRequest.builder()
                .accNo(accNo)
                .bankLoginId(bankLoginId)
                .bankVersionId(bankVersionId)
                .taskId(taskId)
                .taskStatus(TaskStatus.PROCESSING.getId())
                .type(BankReceiptHandleRequest.TypeEnum.FETCH.name())
                .transDate(transDate)
                .build();

        // When the account is known for the context customer, the request carries a header with
        // the account and its bank-side currency code; otherwise no header is set.
        BankAcnt acnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, EBContext.getContext().getCustomID());

        if (acnt != null) {
            String currency = acnt.getCurrency();
            String bankCurrency = CurrencyUtils.convert2Bank(currency);
            BankAcnt bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
            bankAcnt.setCurrency(bankCurrency);
            BankHeader bankHeader = new BankHeader();
            bankHeader.setAcnt(bankAcnt);
            bankHeader.setBankCurrency(bankCurrency);
            receiptRequest.setHeader(bankHeader);
        }

        try {
            IBankReceiptHandle iBankReceipt;
            //判断是否开启电子回单
            if (RequestContextUtils.isOpenEves()) {
                // With electronic receipts enabled, a fixed plugin key replaces the task's bank
                // version.
                iBankReceipt = BankBundleManager.getInstance().getImpl("EVES_DC", IBankReceiptHandle.class, receiptRequest);
            } else {
                //获取对应银行的处理器
                iBankReceipt = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReceiptHandle.class, receiptRequest);
            }
            //执行插件的init方法
            iBankReceipt.init(receiptRequest);
            //执行银行的回单获取
            BankReceiptHandleResponseEB receiptResponseEB = iBankReceipt.doBiz(receiptRequest);
            // Required match fields for this bank version, used to flag rows whose JSON lacks
            // them.
            Map<String, String> receiptParamsMap = ReceiptMatchUtils.getInstance().selectMustFiledByBankVersion(bankVersionId);
            if (receiptResponseEB.getCode() == BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
                //处理成功
                List<DownloadListDetail> details = (List<DownloadListDetail>) receiptResponseEB.getData();
                // A null or empty list goes to the no-receipt handling below.
                if (Objects.nonNull(details) && details.size() > 0) {
                    // The task's existing rows are loaded to decide which of them survive the
                    // refetch.
                    List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(task.getId());

                    List<Long> detailIds = new ArrayList<>(16);
                    List<String> fileNameList = new ArrayList<>(16);

                    // Indexed by file name; if two rows share a name, the last one loaded wins.
                    Map<String, DownloadListDetail> existDetailMap = Maps.newHashMapWithExpectedSize(8);
                    detailList.forEach(o -> existDetailMap.put(o.getFileName(), o));
                    //删除未完成匹配上传的已有明细，已完成的保留
                    if (detailList.size() > 0) {
                        // Rows that are not both matched and uploaded are queued for deletion and
                        // dropped from the map, so afterwards the map and fileNameList hold only
                        // the fully processed rows, which are kept. Example: row a (matched,
                        // uploaded) and row b (matched, not uploaded) leave a in the map and
                        // delete b.
                        for (DownloadListDetail detail : detailList) {
                            if (!isNeedSkip(detail)) {
                                detailIds.add(detail.getId());
                                existDetailMap.remove(detail.getFileName());
                                continue;
                            }
                            fileNameList.add(detail.getFileName());
                        }
                        // The stored JSON records of the deleted rows are removed by the same id
                        // list.
                        downloadListDetailService.deleteAll(detailIds);
                        //清除对应的回单JSON数据
                        ebcReceiptInfoJsonService.deleteByDetailIdList(detailIds);
                    }
                    //设置任务总数量
                    RequestContextUtils.setZipNameAndFileNumInTask(task);
                    // Incoming entries are split: those whose name matches a kept row update that
                    // row, and all others become new rows.
                    List<DownloadListDetail> insertList = new ArrayList<>(details.size());
                    List<DownloadListDetail> updateList = new ArrayList<>(details.size());
                    // Set once any new row carries receipt JSON, which triggers the JSON pass
                    // after saving.
                    boolean isNeedJsonSave = false;
                    for (DownloadListDetail detail : details) {
                        //表示存在需要进行回单目录重新获取并且当前文件名存在
                        if (fileNameList.size() > 0 && fileNameList.contains(detail.getFileName())) {
                            // The bank's new link is kept while the rest of the kept row is
                            // reused, and the incoming entry object is discarded.
                            String fileLink = detail.getFileLink();
                            // The name is in fileNameList, so the map still holds its kept row,
                            // which is updated rather than inserted.
                            detail = existDetailMap.get(detail.getFileName());
                            if (detail != null) {
                                detail.setExpmsg("");
                                detail.setUploadExpMsg("");
                                detail.setStatus(TaskStatus.COMPLETED.getId());
                                // Kept rows already have match and upload success, so these guards
                                // leave their success flags in place while the row is reset to
                                // COMPLETED.
                                if (detail.getMatchFlag() != MatchStatusEnum.SUCCESS.getId()) {
                                    detail.setMatchFlag(MatchStatusEnum.SATRT.getId());
                                }
                                if (detail.getUploadFlag() != UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                                    detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                                }
                                detail.setCompleteTime(LocalDateTime.now());
                                detail.setFileLink(fileLink);
                                updateList.add(detail);
                            }
                        } else {
                            // Null entries in the plugin's list are ignored.
                            if (detail == null) {
                                continue;
                            }
                            // New rows start unmatched, not uploaded and with zero upload retries,
                            // and are tied to this task, account, login, bank version and
                            // customer.
                            detail.setMatchFlag(MatchStatusEnum.SATRT.getId());
                            detail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
                            detail.setUploadRedo(0);
                            detail.setExpmsg("");
                            detail.setUploadExpMsg("");
                            detail.setStatus(TaskStatus.COMPLETED.getId());
                            detail.setRefid(task.getId());
                            detail.setTransDate(task.getTransDate());
                            detail.setAccNo(accNo);
                            detail.setBankLoginId(bankLoginId);
                            detail.setBankVersionId(bankVersionId);
                            detail.setCustomNo(customId);
                            //如果当前保存JSON字段不空，则需要保存JSON字段
                            if (EBGStringUtils.isNotEmpty(detail.getReceiptJson())) {
                                // The detail number comes from the match rule applied to the
                                // account, the date and the row's JSON; rows without JSON get a
                                // generated sequence instead.
                                String detailNo = MatchRule.getInstance().getReceiptMatchNo(accNo,
                                        transDateStr, detail.getReceiptJson());
                                // The first use of a number records 0 and keeps it bare, and each
                                // later use increments the count and appends it, e.g. X, X-0001,
                                // X-0002.
                                if (countMap.containsKey(detailNo)) {
                                    int recount = countMap.get(detailNo);
                                    recount = recount + 1;
                                    //设置重复使用数量
                                    countMap.put(detailNo, recount);
                                    detailNo = detailNo + "-" + String.format("%04d", recount);
                                } else {
                                    countMap.put(detailNo, 0);
                                }
                                detail.setDetailNo(detailNo);
                                //将最新的JSON保存到结果数据集中
                                jsonMap.put(detailNo, detail.getReceiptJson());
                                // Flags the row when its JSON lacks any required match field.
                                isDefectMatchFiledValue(detail, receiptParamsMap);
                                isNeedJsonSave = true;
                            } else {
                                detail.setDetailNo(Sequence.genSequence());
                            }
                            insertList.add(detail);
                        }
                    }
                    // Updates are saved before inserts; either list may be empty.
                    downloadListDetailService.updateAll(updateList);
                    downloadListDetailService.saveAll(insertList);


                    if (isNeedJsonSave) {
                        // All rows of the task are reloaded so their stored ids are present. Each
                        // row gets the JSON saved under its detail number, or null when jsonMap
                        // has no entry for it, before the JSON records are written.
                        List<DownloadListDetail> downloadListDetailList = downloadListDetailService.selectByRefId(taskId);
                        for (DownloadListDetail downloadListDetail : downloadListDetailList) {
                            String receiptNo = downloadListDetail.getDetailNo();
                            String json = jsonMap.get(receiptNo);
                            downloadListDetail.setReceiptJson(json);
                        }
                        ReceiptTaskHandleUtils.getInstance().handReceiptJsonRecord(downloadListDetailList);
                    }

                    // A successful fetch resets redo to 0.
                    task.setCompleteTime(LocalDateTime.now());
                    task.setRedo(0);
                    //判断插件是否支持中断回单获取，如果支持，则状态直接标记为预处理结束，
                    // 如果不支持则标记为处理完成，下一步执行下载回单列表中的数据。
                    if (iBankReceipt.isBreak()) {
                        // When the plugin's isBreak is true, the task waits at COMPLETED and
                        // preTask moves it to DOWNLOADING on the next run; otherwise DOWNLOADING
                        // lets doTask download in this same call.
                        updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                    } else {
                        updateTaskStatus(task, TaskStatus.DOWNLOADING.getId());
                    }
                } else {
                    //无回单记录
                    ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                    //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
                    if (Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                        // When the empty result is classified as a day without receipts, the task
                        // finishes with zero receipts and is not retried.
                        updateNullReceipt(task);
                        return;
                    }
                    // A true result means isNeedRetryDownload has already saved the task as
                    // RETRYING.
                    if (isNeedRetryDownload(task, ResManager.loadKDString("获取的下载列表为空。",
                            "DownLoadTask_2", "ebg-receipt-business"))) {
                        return;
                    }
                    logger.info("获取的回单文件列表为空。");
                    // Otherwise the empty list counts as one more attempt, and the task is saved
                    // as RETRYING with the empty-list message.
                    task.setRedo(task.getRedo() + 1);
                    task.setExpmsg(ResManager.loadKDString("获取的下载列表为空。",
                            "DownLoadTask_2", "ebg-receipt-business"));
                    updateTaskStatus(task, TaskStatus.RETRYING.getId());
                }
            } else {
                //判断账号是否属于ALL类型处理
                ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                // A failed bank response resets the task to CREATE, so the next run fetches the
                // list again, unless the day is classified as a null-receipt day.
                if (!Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                    String message = receiptResponseEB.getMessage();
                    task.setRedo(task.getRedo() + 1);
                    task.setExpmsg(message);
                    //下载失败数据，不进行修改下载明细信息
                    updateTaskStatus(task, TaskStatus.CREATE.getId());
                    logger.info("下载回单任务-获取回单文件列表失败，重置状态为创建-任务ID:{}-账户:{}-回单日期：{}-失败原因：{}", taskId, accNo, transDate, message);
                } else {
                    //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
                    updateNullReceipt(task);
                    return;
                }
            }
        } catch (Throwable throwable) {
            // Classification runs before the defect type is read below.
            ErrorHandUtils.getInstance().classifyByErrorInfo(throwable, task);
            logger.error("执行获取列表过程发生异常:" + throwable.getMessage(), throwable);
            //保存异常信息
            setExpMsg(task, throwable);
            // Outside the test environment a null-receipt classification finishes the task; in the
            // test environment the error path continues.
            if (!FileCommonUtils.isTestEnv() && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                updateNullReceipt(task);
                return;
            }
            // Errors whose message is on the retry list set RETRYING with redo reset to 0, rather
            // than counting an attempt.
            if (RetryErrorEnum.isNeedRetryByMsg(throwable.getMessage())) {
                task.setRedo(0);
                task.setStatus(TaskStatus.RETRYING.getId());
                task.setCompleteTime(LocalDateTime.now());
                updateTaskStatus(task, TaskStatus.RETRYING.getId());
                return;
            }
            // Next comes the retry based on transaction details; if neither retry applies, the
            // task returns to CREATE with redo incremented.
            if (isNeedRetryDownload(task, throwable.getMessage())) {
                return;
            }
            task.setRedo(task.getRedo() + 1);
            task.setStatus(TaskStatus.CREATE.getId());
            updateTaskStatus(task, TaskStatus.CREATE.getId());
        }
    }

    /**
     * Handles message-format receipts in one pass: it fetches receipt data through the receipt
     * query interface and replaces every detail row of the task with the result. It then marks all
     * rows uploaded and saves the task as DOWNLOADED without calling upload.
     */
    public void dealXmlReceiptTask(DownloadListTask task) {
        String accNo = task.getAccNo();
        LocalDate transDate = task.getTransDate();
        long taskId = task.getId();
        try {
            String transDateStr = LocalDateUtil.formatDate(transDate);
            //根据回单日期和账号获得回单流水信息数据
            BankReceiptHandleResponseEB receiptResponseEB = getXmlReceiptByBank(accNo, transDateStr);
            // A successful response with no receipts throws inside the try, so the catch below
            // handles it like any other error.
            if (receiptResponseEB.getCode() == BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
                List<DownloadListDetail> successOfDetails = (List<DownloadListDetail>) receiptResponseEB.getData();
                logger.info("报文回单下载调度-download-{}-{}-下载到的回单数量：{}", accNo, transDate, successOfDetails.size());
                if (Objects.nonNull(successOfDetails) && successOfDetails.size() > 0) {
                    //获取已经存在的数据，全部删除，再将新的数据设置进去
                    List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(task.getId());
                    // Every existing row is deleted, including matched and uploaded ones, unlike
                    // in the file-based list stage.
                    List<Long> deleteDetailIds = new ArrayList<>(16);
                    detailList.forEach(o -> deleteDetailIds.add(o.getId()));
                    // The receipt count and the upload count are both set to the number returned,
                    // e.g. 5 receipts give receiptNum 5 and uploadNum 5.
                    int saveOfDataCount = successOfDetails.size();
                    List<DownloadListDetail> insertDetailList = new ArrayList<>(16);
                    // Shared across rows, so repeated detail numbers get -0001, -0002 suffixes.
                    Map<String, Integer> detailNoMap = Maps.newHashMapWithExpectedSize(16);
                    for (DownloadListDetail listDetail : successOfDetails) {
                        listDetail = installXmlTaskDetailInfo(listDetail, detailNoMap, task);
                        insertDetailList.add(listDetail);
                    }
                    //先进行删除JSON明细表中操作
                    ebcReceiptInfoJsonService.deleteByDetailIdList(deleteDetailIds);
                    //进行删除原始的数据
                    downloadListDetailService.deleteAll(deleteDetailIds);
                    //保存数据数据
                    downloadListDetailService.saveAll(insertDetailList);

                    // Reloaded after saving, so the JSON records are written against the stored
                    // rows.
                    List<DownloadListDetail> downloadListDetailList = downloadListDetailService.selectByRefId(task.getId());
                    ReceiptTaskHandleUtils.getInstance().handReceiptJsonRecord(downloadListDetailList);

                    // Error text and redo are cleared, and the task is marked upload success and
                    // defect FINISH before the DOWNLOADED save.
                    task.setExpmsg("");
                    task.setRedo(0);
                    task.setReceiptNum(saveOfDataCount);
                    task.setUploadNum(saveOfDataCount);
                    task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_SUCCESS.getId());
                    task.setDefectType(ReceiptDefectTypeEnum.FINISH.getCode());
                    updateTaskStatus(task, TaskStatus.DOWNLOADED.getId());
                    logger.info("下载任务：{}-报文回单下载-账号：{}-回单日期：{}-回单详情-新增记录条数--{}", task.getId(), accNo, transDate, insertDetailList.size());
                } else {
                    //运行正常，xml获取为空，结果为异常状态
                    throw new ReceiptException(ResManager.loadKDString("报文格式回单下载记录为空。", "DownLoadTask_3",
                            "ebg-receipt-business"));
                }
            } else {
                logger.info("报文回单下载-账号：{}-回单日期：{}-{}-无回单记录，设置重试一次。", accNo, transDate, task.getId());
                // isNeedRetryDownload returns false at its first check for non-file receipt
                // formats, which is the case that leads here. So while that setting holds, a
                // failed response ends with redo incremented and status CREATE.
                if (!isNeedRetryDownload(task, ResManager.loadKDString("无回单记录", "DownLoadTask_4",
                        "ebg-receipt-business"))) {
                    task.setRedo(task.getRedo() + 1);
                    updateTaskStatus(task, TaskStatus.CREATE.getId());
                }
            }
        } catch (Throwable throwable) {
            // Classification runs before the defect type is read below.
            ErrorHandUtils.getInstance().classifyByErrorInfo(throwable, task);
            logger.error("报文格式回单-回单下载调度-download-下载异常。" + throwable.getMessage(), throwable);
            //记录异常信息
            setExpMsg(task, throwable);
            // Rows not fully processed are marked FAILED with the stack trace cut to 255
            // characters. These changes are saved only on the final branch, not when the task
            // finishes as null-receipt or goes to retry.
            List<DownloadListDetail> details = downloadListDetailService.selectByRefId(taskId);
            for (DownloadListDetail detail : details) {
                if (!isNeedSkip(detail)) {
                    //记录异常信息
                    detail.setExpmsg(formatException(EBExceiptionUtil.stackTraceString(throwable.getStackTrace()), 255));
                    detail.setStatus(TaskStatus.FAILED.getId());
                    detail.setCompleteTime(LocalDateTime.now());
                }
            }
            //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
            if (!FileCommonUtils.isTestEnv() && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                updateNullReceipt(task);
                return;
            }
            if (isNeedRetryDownload(task, throwable.getMessage())) {
                return;
            }
            // Saves the failed rows, counts the attempt and returns the task to CREATE, so the
            // next run fetches again.
            downloadListDetailService.updateAll(details);
            task.setRedo(task.getRedo() + 1);
            updateTaskStatus(task, TaskStatus.CREATE.getId());
        }
    }


    /**
     * 获得报文回单流水信息
     *
     * @param accNo         账号
     * @param transDateStr  回单日期
     * @return 回单流水信息封装实体类
     */
    public BankReceiptHandleResponseEB getXmlReceiptByBank(String accNo, String transDateStr) {
        // Stays null on failure, because any exception from the plugin is rethrown as
        // ReceiptException.
        ReceiptResponseEB receiptResponse = null;
        EBContext.initParameter();
        FEPAccess access = null;
        EBContext context = EBContext.getContext();
        //将回单流水信息接口进行包装处理，此处为了模拟创建一个ReceiptRequest对象
        QueryReceiptRequest queryReceiptRequest = new QueryReceiptRequest();
        // A one-day query: the start and end dates are both the transaction date.
        QueryReceiptRequestBody body = new QueryReceiptRequestBody();
        body.setStartDate(transDateStr);
        body.setEndDate(transDateStr);
        queryReceiptRequest.setBody(body);
        EBHeader header = new EBHeader();
        header.setAccNo(accNo);
        header.setCustomId(context.getCustomID());
        header.setLogBizSeqID(Sequence.gen16Sequence());
        header.setBizType("receipt");
        header.setSubBizType("receipt");
        header.setClientName("SYSTEM_RECEIPT_API");
        header.setClientVersion("1.0");
        queryReceiptRequest.setHeader(header);
        // The query request is converted into the ReceiptRequest form that the IReceipt plugin
        // takes.
        ReceiptRequest receiptRequest = ReceiptConvert.convert(queryReceiptRequest);
        try {
            // The plugin is chosen by the context's bank version, which preTask set.
            IReceipt receiptImpl = BankBundleManager.getInstance().getImpl(context.getBankVersionID(), IReceipt.class, receiptRequest);
            receiptResponse = receiptImpl.queryReceipt(receiptRequest);
        } catch (Exception e) {
            throw new ReceiptException(e);
        } finally {
            FEPAccessUtil.release(access);
        }
        // Each returned ReceiptInfo becomes one detail row whose receipt number serves as its
        // detail number, file name and file link.
        List<ReceiptInfo> receiptInfos = receiptResponse.getReceiptInfos();
        List<DownloadListDetail> details = new ArrayList<>(16);
        for (ReceiptInfo receiptDetail : receiptInfos) {
            DownloadListDetail detail = new DownloadListDetail();
            // A receipt with neither a number nor JSON aborts the whole batch with an exception.
            if (StringUtils.isEmpty(receiptDetail.getReceiptNo()) && StringUtils.isEmpty(receiptDetail.getJson())) {
                throw new ReceiptException(ResManager.loadKDString("报文格式的回单，返回的回单记录json字段不能为空。", "DownLoadTask_5",
                        "ebg-receipt-business"));
            }
            detail.setAccNo(accNo);
            detail.setReceiptJson(receiptDetail.getJson());
            detail.setDetailNo(receiptDetail.getReceiptNo());
            detail.setFileName(receiptDetail.getReceiptNo());
            detail.setFileLink(receiptDetail.getReceiptNo());
            // The JSON is cleared on the info object after being copied to receiptJson, so the raw
            // response kept in ofdJson does not hold it twice.
            receiptDetail.setJson("");
            //设置原始接口返回
            detail.setOfdJson(JSONObject.toJSONString(receiptDetail));
            details.add(detail);
        }
        // Reports success whenever the loop completes; the caller handles an empty list.
        return BankReceiptHandleResponseEB.success(details);
    }

    /**
     * 执行完成任务的下载
     *
     * @param task 下载任务实体
     */
    private void dealDownloadingTask(DownloadListTask task) {
        // Runs the bank plugin in download mode and compares the number of files returned with the
        // expected count. On a match it rebuilds the detail rows from the files and uploads at
        // once; on a mismatch, a failure or an exception the task returns to COMPLETED, so the
        // next run downloads again.
        String accNo = task.getAccNo();
        String bankVersionId = task.getBankVersionId();
        String bankLoginId = task.getBankLoginId();
        LocalDate transDate = task.getTransDate();
        long taskId = task.getId();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        BankReceiptHandleRequest receiptRequest = BankReceiptHandleRequest.builder()
                .accNo(accNo)
                .bankLoginId(bankLoginId)
                .bankVersionId(bankVersionId)
                .taskId(taskId)
                .taskStatus(TaskStatus.DOWNLOADING.getId())
                .type(BankReceiptHandleRequest.TypeEnum.DOWNLOAD.name())
                .transDate(transDate)
                .build();
        //补充识别币种信息
        BankAcnt bankAccInfo = BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, EBContext.getContext().getCustomID());
        // Same currency header as in the list stage.
        if (bankAccInfo != null) {
            String currency = bankAccInfo.getCurrency();
            String bankCurrency = CurrencyUtils.convert2Bank(currency);
            BankAcnt bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
            bankAcnt.setCurrency(bankCurrency);
            BankHeader bankHeader = new BankHeader();
            bankHeader.setAcnt(bankAcnt);
            bankHeader.setBankCurrency(bankCurrency);
            receiptRequest.setHeader(bankHeader);
        }

        // These two values fill the file-failure message in the count-mismatch branch.
        String expMsg = "";
        int failedCount = 0;

        try {
            Map<String, String> receiptParamsMap = ReceiptMatchUtils.getInstance().selectMustFiledByBankVersion(bankVersionId);
            IBankReceiptHandle downloadHandle;
            //判断是否开启电子回单
            if (RequestContextUtils.isOpenEves()) {
                downloadHandle = BankBundleManager.getInstance().getImpl("EVES_DC", IBankReceiptHandle.class, receiptRequest);
            } else {
                //获取对应银行的处理器
                downloadHandle = BankBundleManager.getInstance().getImpl(task.getBankVersionId(), IBankReceiptHandle.class, receiptRequest);
            }
            //判断当前银行的插件是否适配自动识别金融票据编码的插件
            FileParserRegister fileParserRegister = SpringContextUtil.getBean(FileParserRegister.class);
            // A placeholder PDF file name is used only to ask whether a parser is registered for
            // this bank version; a null result turns off computing receipt numbers from downloaded
            // files.
            IFileInfo iFileInfo = fileParserRegister.getFileInfo(bankVersionId, "xx.pdf");
            //银行未注册文件解析器时，下载后不识别回单编码
            boolean isNeedHandReceiptNoOnDownload = true;
            if (iFileInfo == null) {
                isNeedHandReceiptNoOnDownload = false;
            }
            // init is called before doBiz with the same request, as in the list stage.
            downloadHandle.init(receiptRequest);
            BankReceiptHandleResponseEB receiptResponseEB = downloadHandle.doBiz(receiptRequest);
            if (receiptResponseEB.getCode() == BankReceiptHandleResponseEB.ResultEnum.SUCCESS.getCode()) {
                //处理成功,
                List<DownloadListDetail> successOfDetails = (List<DownloadListDetail>) receiptResponseEB.getData();
                logger.info("回单下载调度-download-{}-{}-返回的回单结果条数：{}", accNo, transDate, successOfDetails.size());
                // A null or empty result goes to the no-receipt handling.
                if (Objects.nonNull(successOfDetails) && successOfDetails.size() > 0) {
                    //获取已经存在的回单任务列表
                    List<DownloadListDetail> detailList = downloadListDetailService.selectByRefId(task.getId());
                    // Existing rows whose file name ends in .zip, .rar, .gz or .tar, compared
                    // case-insensitively, are archive parents; their ids are collected for
                    // deletion once the archive contents are stored.
                    List<Long> zipFileIds = new ArrayList<>(detailList.size());
                    detailList.forEach(o -> {
                        if (o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".zip")
                                || o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".rar") ||
                                o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".gz") ||
                                o.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".tar")) {
                            //保存需要删除的Zip的整个文件明细
                            zipFileIds.add(o.getId());
                        }
                    });

                    //创建当前文件临时存放位置
                    String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
                    //检查下载的文件是否获取成功，如成功，则进行标识完成下载
                    //表示成功的数量已经等于保存的数量，则进行保存回单流水记录，并且重置失败原因为空,
                    //判断文件夹是否有压缩包，如果有则需要进行上传压缩的附件，校验数量没有意义，同时需要将当前压缩包内容在数据库中删除。
                    boolean isSupportPushAll = false;
                    //保存数量=所有获取列表数量
                    int saveOfDataCount = detailList.size();
                    //成功数量-获取到的回单列表的数量
                    int successOfCount = successOfDetails.size();

                    // FTP properties for this bank login tell whether today's receipts are
                    // supported.
                    BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
                    //判断是否所有格式都支持最新的回单，账号下的获取列表会把所有的日期下的回单都获取到
                    if (Objects.equals(ftpProperties.isSupportTodayReceipt(), "true")) {
                        //成功数量-获取到的回单列表的数量
                        saveOfDataCount = successOfCount;
                    }
                    //存在压缩回单，则设置需要保存压缩文件里面的总数=实际返回的数据
                    if (zipFileIds.size() > 0) {
                        // With an archive present the expected count becomes the returned count,
                        // so the check below passes and the archive rows are deleted later.
                        saveOfDataCount = successOfCount;
                        isSupportPushAll = true;
                    }
                    //设置本次回单下载的文件数量
                    RequestContextUtils.setFileNum(successOfDetails.size());
                    //设置任务总数量
                    RequestContextUtils.setZipNameAndFileNumInTask(task);
                    // Example: 3 rows from the list stage and 3 files returned pass. 3 rows and 2
                    // files fail when there is neither today-receipt support nor an archive, and
                    // the task waits for another attempt.
                    if (saveOfDataCount == successOfCount) {
                        //校验OFD文件，只保留校验通过的明细
                        if (saveOfDataCount > 0) {
                            // Only files that pass the OFD check at the backup path are kept, yet
                            // the saved receiptNum still uses the count from before filtering.
                            List<DownloadListDetail> checkedList = new ArrayList<>(1);
                            for (DownloadListDetail downloadListDetail : successOfDetails) {
                                if (OfdSignUtil.checkOFDFile(downloadListDetail.getFileName(), bakFilePath)) {
                                    checkedList.add(downloadListDetail);
                                }
                            }
                            successOfDetails = checkedList;
                        }


                        //将获取到的具体流水信息与文件名，通过文件名进行记录保存
                        Map<String, DownloadListDetail> existDetailMap = Maps.newHashMapWithExpectedSize(detailList.size());
                        // Existing rows, looked up by file name, decide between update and insert.
                        detailList.forEach(o -> existDetailMap.put(o.getFileName(), o));
                        List<DownloadListDetail> updateDetailList = new ArrayList<>(16);
                        List<DownloadListDetail> insertDetailList = new ArrayList<>(16);
                        // Detail numbers seen so far, shared with installTaskDetailInfo so repeats
                        // get numbered suffixes.
                        Map<String, Integer> detailNoMap = Maps.newHashMapWithExpectedSize(successOfCount);

                        for (DownloadListDetail listDetail : successOfDetails) {
                            //获取当前文件名
                            String fileName = listDetail.getFileName();
                            //获取回单JSON
                            String receiptJsonStr = listDetail.getReceiptJson();
                            // Once any file arrives with JSON, the flag stays true for all later
                            // files in this loop.
                            if (EBGStringUtils.isNotEmpty(receiptJsonStr)) {
                                //表示插件默认在下载时处理JSON逻辑
                                isNeedHandReceiptNoOnDownload = true;
                            }
                            // When numbers are computed here, files without JSON get it built by
                            // the plugin from the file, with the transaction date added under the
                            // third default match-rule key.
                            if (StringUtils.isEmpty(receiptJsonStr) && isNeedHandReceiptNoOnDownload) {
                                receiptJsonStr = downloadHandle.installReceiptJson(fileName);
                                JSONObject jsonObject = JSONObject.parseObject(receiptJsonStr);
                                jsonObject.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], transDateStr);
                                receiptJsonStr = jsonObject.toJSONString();
                            }
                            //根据文件名获取存在的明细
                            DownloadListDetail downloadListDetail = existDetailMap.get(fileName);
                            // A file with no existing row becomes a new row. Its JSON and defect
                            // flag are set only when numbers are computed here.
                            if (downloadListDetail == null) {
                                if (isNeedHandReceiptNoOnDownload) {
                                    listDetail.setReceiptJson(receiptJsonStr);
                                    isDefectMatchFiledValue(listDetail, receiptParamsMap);
                                }
                                listDetail = installTaskDetailInfo(listDetail, detailNoMap,
                                        bakFilePath, task, false, isNeedHandReceiptNoOnDownload);
                                insertDetailList.add(listDetail);
                            } else {
                                //表示可以进行更新
                                if (!isNeedSkip(downloadListDetail)) {
                                    // An existing row that is not both matched and uploaded is
                                    // rebuilt through installTaskDetailInfo, which resets its
                                    // flags to unmatched and not uploaded.
                                    downloadListDetail.setReceiptJson(receiptJsonStr);
                                    // Upload success is read before the rebuild so it can be
                                    // restored afterwards, and a row already uploaded keeps that
                                    // flag.
                                    boolean uploaded = Objects.equals(downloadListDetail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId());
                                    downloadListDetail = installTaskDetailInfo(downloadListDetail, detailNoMap,
                                            bakFilePath, task, false, isNeedHandReceiptNoOnDownload);
                                    if (downloadListDetail.getMatchFlag() != MatchStatusEnum.SUCCESS.getId()) {
                                        downloadListDetail.setMatchFlag(MatchStatusEnum.SATRT.getId());
                                    }
                                    if (uploaded) {
                                        downloadListDetail.setUploadFlag(UploadStatusEnum.UPLOAD_SUCCESS.getId());
                                    }
                                    updateDetailList.add(downloadListDetail);
                                } else {
                                    // Fully processed rows are not rewritten, but their detail
                                    // number is counted, so a new row with the same number gets a
                                    // suffix.
                                    String detailNo = downloadListDetail.getDetailNo();
                                    if (detailNoMap.containsKey(detailNo)) {
                                        int recount = detailNoMap.get(detailNo);
                                        recount = recount + 1;
                                        detailNoMap.put(detailNo, recount);
                                    } else {
                                        detailNoMap.put(detailNo, 0);
                                    }
                                }
                            }
                        }
                        //处理主键重复的情况
                        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(8);
                        // A single countMap spans both lists, so a number repeated across an
                        // updated row and an inserted row is handled too.
                        MatchRule.getInstance().handleMatchNoRepeat(countMap, updateDetailList);
                        MatchRule.getInstance().handleMatchNoRepeat(countMap, insertDetailList);
                        logger.info("回单详情-新增记录--{}，更新条数：{}", insertDetailList.size(), updateDetailList.size());
                        //根据文件名更新或者新增本次下载的所有明细信息
                        downloadListDetailService.updateAll(updateDetailList);
                        downloadListDetailService.saveAll(insertDetailList);
                        List<DownloadListDetail> listDetailsByDownload = new ArrayList<>(1);
                        listDetailsByDownload.addAll(insertDetailList);
                        listDetailsByDownload.addAll(updateDetailList);
                        // All rows of the task are reloaded and passed, together with this run's
                        // inserted and updated rows, to merge the JSON records.
                        List<DownloadListDetail> downloadListDetailList = downloadListDetailService.selectByRefId(task.getId());
                        //合并电子回单和回单获取流水号
                        ReceiptTaskHandleUtils.getInstance().handReceiptJsonRecordOnDownload(downloadListDetailList,
                                listDetailsByDownload);
                        // Archive parent rows are deleted only when an archive was found, after
                        // their contents were saved as separate rows.
                        if (isSupportPushAll) {
                            //进行删除需要下载的Zip的主文件信息
                            downloadListDetailService.deleteAll(zipFileIds);

                        }
                        //此次回单任务已经下载完毕，立即上传
                        task.setExpmsg("");
                        task.setRedo(0);
                        // receiptNum is the expected count, which equals the returned count in
                        // this branch.
                        task.setReceiptNum(saveOfDataCount);
                        task.setDefectType(ReceiptDefectTypeEnum.FINISH.getCode());
                        updateTaskStatus(task, TaskStatus.DOWNLOADED.getId());
                        // The upload runs in this thread right after the DOWNLOADED save, using
                        // its own request built from the task.
                        upload(task);
                    } else {
                        //当设置表示支持最新的单据，然后保存数量与拉取到的数据数量不一致
                        //表示进行重试
                        logger.info("下载任务：" + task.getId() + "未完全下载完毕，设置重试一次。" + task.getAccNo() + "-" + task.getTransDate());
                        // The message is formatted from failedCount and expMsg, the values
                        // declared before the try.
                        task.setExpmsg(String.format(ResManager.loadKDString("共计%1$s个文件下载失败，%2$s。",
                                "DownLoadTask_16", "ebg-receipt-business"), failedCount, expMsg));
                        task.setRedo(task.getRedo() + 1);
                        // preTask moves COMPLETED to DOWNLOADING, so the next run downloads again;
                        // redo counts this attempt.
                        updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                    }
                } else {
                    //无回单记录
                    logger.info("回单下载调度-download-无回单记录-{}-{}", accNo, transDate);
                    //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
                    ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                    if (Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                        updateNullReceipt(task);
                        return;
                    }
                    if (isNeedRetryDownload(task, ResManager.loadKDString("无回单记录", "DownLoadTask_4",
                            "ebg-receipt-business"))) {
                        return;
                    }
                    // Without a retry, an empty download counts as an attempt and waits at
                    // COMPLETED.
                    task.setRedo(task.getRedo() + 1);
                    updateTaskStatus(task, TaskStatus.COMPLETED.getId());

                }

            } else {
                //判断PUSH_ALL进行回滚操作本次回单设置回单数量=0
                //判断ALL 类型账号是否进行重试操作
                ErrorHandUtils.getInstance().judgeReceiptIsPushAll(task);
                // A failed response leaves the detail rows unchanged and waits at COMPLETED with
                // the bank's message, unless the day is classified as a null-receipt day.
                if (!Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                    logger.info("回单下载调度-download-下载失败-{}-{}", accNo, transDate);
                    String message = receiptResponseEB.getMessage();
                    task.setExpmsg(message);
                    task.setRedo(task.getRedo() + 1);
                    //下载失败数据，不进行修改下载明细信息
                    updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                    logger.info("下载回单任务-获取回单文件列表失败，重置状态为预处理完成-任务ID:{}-账户:{}-日期：{}-失败原因：{}", taskId, accNo, transDate, message);
                } else {
                    //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
                    updateNullReceipt(task);
                    return;
                }


            }
        } catch (Throwable throwable) {
            //保存异常信息
            setExpMsg(task, throwable);

            // Errors on the retry list reset redo and wait at COMPLETED without touching the
            // detail rows.
            if (RetryErrorEnum.isNeedRetryByMsg(throwable.getMessage())) {
                task.setRedo(0);
                task.setStatus(TaskStatus.COMPLETED.getId());
                task.setCompleteTime(LocalDateTime.now());
                updateTaskStatus(task, TaskStatus.COMPLETED.getId());
                return;
            }
            // Otherwise rows not fully processed are marked FAILED with the formatted exception;
            // they are saved only when the task ends in the final branch.
            List<DownloadListDetail> details = downloadListDetailService.selectByRefId(taskId);
            for (DownloadListDetail detail : details) {
                if (!isNeedSkip(detail)) {
                    //记录异常信息,截取异常信息
                    detail.setExpmsg(ReceiptExceptionUtil.formatException(throwable, 255));
                    detail.setStatus(TaskStatus.FAILED.getId());
                    detail.setCompleteTime(LocalDateTime.now());
                }
            }
            // Classification runs before the defect type is read below.
            ErrorHandUtils.getInstance().classifyByErrorInfo(throwable, task);
            logger.error("执行download过程发生异常:{}" + throwable.getMessage(), throwable);
            //存在需要回退标识，不设置失败原因产生，以当前空记录原因回滚数据
            if (!FileCommonUtils.isTestEnv() && Objects.equals(task.getDefectType(), ReceiptDefectTypeEnum.NULL.getCode())) {
                updateNullReceipt(task);
                return;
            }
            if (isNeedRetryDownload(task, throwable.getMessage())) {
                return;
            }

            downloadListDetailService.updateAll(details);
            task.setRedo(task.getRedo() + 1);
            // The failed rows are saved, and the task counts an attempt and waits at COMPLETED.
            updateTaskStatus(task, TaskStatus.COMPLETED.getId());
        }
    }


    /**
     * 设置具体异常信息
     *
     * @param task      回单任务
     * @param throwable 异常信息
     */
    public void setExpMsg(DownloadListTask task, Throwable throwable) {
        //记录异常信息
        if (EBGStringUtils.isEmpty(throwable.getMessage())) {
            // An exception without a message records its stack trace instead; either text is cut
            // to 255 characters.
            task.setExpmsg(formatException(EBExceiptionUtil.stackTraceString(throwable.getStackTrace()), 255));
        } else {
            task.setExpmsg(formatException(throwable.getMessage(), 255));
        }
    }


    /**
     * 更新无回单记录的情况
     *
     * @param task 下载回单任务实体
     */
    private void updateNullReceipt(DownloadListTask task) {
        // Ends the task as a day with no receipts: it removes rows not fully processed, zeroes the
        // counts, marks the upload failed and saves FINISH, and that save also drops the
        // retry-date cache entry.
        long taskId = task.getId();
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(taskId);
        List<Long> deleteDetailIds = new ArrayList<>(16);
        details.forEach(o -> {
            if (!isNeedSkip(o)) {
                deleteDetailIds.add(o.getId());
            }
        });
        //删除符合条件的数据列表明细信息
        downloadListDetailService.deleteAll(deleteDetailIds);

        task.setExpmsg(ResManager.loadKDString("当天没有交易流水。",
                "DownLoadTask_8", "ebg-receipt-business"));
        task.setRedo(0);
        task.setReceiptNum(0);
        //记录回单流水数量
        task.setTxDetailNum(0);
        // updateTaskStatus computes the detail flag and the transaction count again from the
        // repository before saving.
        boolean isPullDetail = ReceiptCommonAipUtil.isPullRecordByCustomIdTransDateAndAccNo(
                task.getCustomNo(),
                task.getTransDate(),
                task.getAccNo());
        //设置是否拉取交易流水标识
        task.setDetailFlag(isPullDetail ? DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() : DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        task.setUploadFlag(UploadTaskStatusEnum.UPLOAD_FAIL.getId());
        updateTaskStatus(task, TaskStatus.FINISH.getId());
    }


    /**
     * 判断是否需要重试当前任务
     *
     * @param task 回单下载任务
     * @return true-表述需要重试，false 标识不需要进行重试
     */
    private boolean isNeedRetryDownload(DownloadListTask task, String errorMessage) {
        // Returns true only after saving the task as RETRYING. That needs file-based receipts,
        // transaction details for the account, bank version and date, auto retry switched on, and
        // a retry window that has not passed; callers return at once on true.
        String bankVersionId = task.getBankVersionId();
        LocalDate transDate = task.getTransDate();
        String accNo = task.getAccNo();
        // Non-file receipt formats never take this retry.
        if (!RequestContextUtils.receiptFormatIsFile()) {
            return false;
        }
        // A one-day range on the transaction date. When there are no details the result is false
        // and the cache entry is left as it is.
        List<DetailInfo> detailInfoList = detailInfoRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionId, transDate, transDate);
        if (detailInfoList.size() > 0) {
            // Keyed by customer number plus task id, e.g. customer C1 and task 7 give C17.
            String cacheName = task.getCustomNo() + task.getId();
            String cacheValue = CosmicCache.get(cacheName);
            //如果当前含有交易流水，且存在让失败的单据回单进行下载操作，需要将状态设置为进行中
            //表示需要强制下载
            if (RequestContextUtils.isReceiptAutoRetryDownload()) {
                ReceiptSystemProperties systemProperties = EBConfigBuilder.getInstance().buildConfig(ReceiptSystemProperties.class);
                int retryingDay = systemProperties.getRetryingDay();
                // The first retry stores today's date and keeps it for retryingDay+1 days plus an
                // hour, e.g. retryingDay 3 gives 4*86400+3600 = 349200 seconds; putIfAbsent keeps
                // any earlier date.
                if (StringUtils.isNotEmpty(cacheValue)) {
                    //获取缓存重新执行日期
                    LocalDate lastDate = LocalDateUtil.parserDate(cacheValue);
                    // minusDays with a negative value adds days. With retryingDay 3 and a first
                    // retry on day D, retries stop from day D+4, once D+3 is before today.
                    if (lastDate.minusDays(-retryingDay).isBefore(LocalDate.now())) {
                        return false;
                    }
                } else {
                    //记录首次重试日期，缓存保留重试天数加一天
                    CosmicCache.putIfAbsentWithExpire(cacheName, LocalDateUtil.formatDate(LocalDate.now()),
                            (retryingDay + 1) * 24 * 60 * 60 + 3600,
                            TimeUnit.SECONDS);
                }

                // The retry message embeds the error text and is then cut to 255 characters.
                task.setExpmsg(String.format(ResManager.loadKDString("该账号存在交易流水，" +
                        "回单任务执行失败，正在重新下载电子回单，请耐心等待，失败原因：%s。", "DownLoadTask_17",
                        "ebg-receipt-business"), errorMessage));
                task.setExpmsg(formatException(task.getExpmsg(), 255));
                // Redo is reset to 0, and the transaction count and flag are set before the
                // RETRYING save, which then recomputes them from the repository.
                task.setRedo(0);
                task.setTxDetailNum(detailInfoList.size());
                task.setDetailFlag(DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId());
                updateTaskStatus(task, TaskStatus.RETRYING.getId());
                logger.info("存在流水，回单任务自动重新下载-{}-{}-交易明细数-{}", accNo, transDate, detailInfoList.size());
                return true;
            } else {
                // With auto retry off, any stored first-retry date is deleted.
                CosmicCache.delete(cacheName);
            }
        }
        return false;
    }

    /**
     * Returns an empty string for null or empty input and otherwise at most length characters,
     * with no suffix added, e.g. 300 characters with length 255 keep the first 255.
     */
    public static String formatException(String message, int length) {
        if (EBGStringUtils.isNotEmpty(message)) {
            if (message.length() > length) {
                message = message.substring(0, length);
            }
        } else {
            message = "";
        }
        return message;
    }

    /**
     * 适配账号格式：19位账号保留，21位账号去掉前两位，其余账号截取后15位
     *
     * @param accNo 原始账号
     * @return 过滤后的账号
     */
    public static String fixAccNoTo15Or19(String accNo) {
        // Null input returns null. Length is judged on the trimmed value: a length of 19 returns
        // the input as given, untrimmed; a length of 21 drops the first two characters; any other
        // length keeps the last 15, e.g. 18 characters become 15 and 12 stay 12.
        String retAccNo = null;
        if(null != accNo){
            String trimmedAccNo = accNo.trim();
            if(trimmedAccNo.length() == 19){
                retAccNo = accNo;//保留19位
            }else if(trimmedAccNo.length() == 21){
                //咔嚓成19位
                retAccNo = trimmedAccNo.substring(2);
            }else {
                retAccNo = getLastNString(trimmedAccNo,15);//截取后15位
            }
        }
        return retAccNo;
    }
    /**
     * Returns the input itself when it has count characters or fewer.
     */
    private static String getLastNString(String accNo, int count) {
        String result = accNo;
        if (accNo.length() > count) {
            int startIndex = accNo.length() - count;
            result = accNo.substring(startIndex);
        }
        return result;
    }

    /**
     * 安装报文格式的回单明细明细
     *
     * @param downloadListDetail 待回单的明细信息
     * @param detailNoMap        存储每一个文件出现的系列号
     * @return 安装后的结果集
     */
    private DownloadListDetail installXmlTaskDetailInfo(DownloadListDetail downloadListDetail, Map<String, Integer> detailNoMap, DownloadListTask task) {
        // XML rows pass an empty backup path and always compute a number when the bank gave no
        // receipt number.
        installTaskDetailInfo(downloadListDetail, detailNoMap, "", task, true, true);
        // Set after installTaskDetailInfo, because that call resets the upload flag to UN_UPLOAD.
        downloadListDetail.setUploadFlag(UploadStatusEnum.UPLOAD_SUCCESS.getId());
        return downloadListDetail;
    }


    /**
     * 安装回单明细信息
     *
     * @param downloadListDetail 待回单的明细信息
     * @param detailNoMap        存储每一个文件出现的系列号
     * @param bakFilePath        存放的回单路径位置
     * @param task               回单任务集合
     * @param isXmlReceipt       是否是报文的回单
     * @return 安装后的结果集
     */
    private DownloadListDetail installTaskDetailInfo(DownloadListDetail downloadListDetail, Map<String, Integer> detailNoMap,
                                                     String bakFilePath, DownloadListTask task, boolean isXmlReceipt, boolean isNeedHandReceiptNoOnDownload) {
        // For one bank version the account is reshaped by fixAccNoTo15Or19 before the match number
        // is computed, but the stored accNo is still the task's own.
        String fixAccount = task.getAccNo();
        //对账号做适配过滤
        if (Objects.equals(task.getBankVersionId(), "ABC_DC")) {
            fixAccount = fixAccNoTo15Or19(fixAccount);
        }

        String detailNo = downloadListDetail.getDetailNo();
        // File rows always recompute the number, while XML rows keep the bank's receipt number
        // when present. The number is recomputed only when isNeedHandReceiptNoOnDownload is true;
        // otherwise the row's existing number stays.
        if (!isXmlReceipt || StringUtils.isEmpty(detailNo)) {
            if (isNeedHandReceiptNoOnDownload) {
                //回单编码生成规则：
                //账号+回单日期+回单匹配码
                //如果回单编码重复则后加"-XXXX"
                detailNo = MatchRule.getInstance().getReceiptMatchNo(fixAccount,
                        LocalDateUtil.formatDate(task.getTransDate()), downloadListDetail.getReceiptJson());
            }
        }
        // A missing number aborts the whole download with ReceiptDownLoadException, which the
        // caller's catch handles.
        if (EBGStringUtils.isEmpty(detailNo)) {
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("回单匹配码不能为空-账号：%1$s，回单日期：%2$s。", "DownLoadTask_18",
                    "ebg-receipt-business"), downloadListDetail.getAccNo(), downloadListDetail.getTransDate()));
        }
        //防止回单存在重复的情况
        if (detailNoMap.containsKey(detailNo)) {
            // Same scheme as in the list stage: the first use stays bare and the n-th repeat gets
            // -000n, e.g. the third X becomes X-0002.
            int recount = detailNoMap.get(detailNo);
            recount = recount + 1;
            detailNoMap.put(detailNo, recount);
            detailNo = detailNo + "-" + String.format("%04d", recount);
        } else {
            detailNoMap.put(detailNo, 0);
        }
        //修改长度
        if (detailNo.length() > 255) {
            // The suffix is added before this 255-character cut.
            detailNo = detailNo.substring(0, 255);
        }
        downloadListDetail.setDetailNo(detailNo);
        // Every rebuilt row is reset to DOWNLOADED, unmatched and not uploaded, with cleared
        // messages and zero upload retries, so callers restore any flag they want to keep.
        downloadListDetail.setStatus(TaskStatus.DOWNLOADED.getId());
        downloadListDetail.setCompleteTime(LocalDateTime.now());
        downloadListDetail.setMatchFlag(MatchStatusEnum.SATRT.getId());
        downloadListDetail.setUploadFlag(UploadStatusEnum.UN_UPLOAD.getId());
        // With the empty XML path, the stored path is the separator followed by the file name.
        downloadListDetail.setBankFilePath(bakFilePath + File.separator + downloadListDetail.getFileName());
        downloadListDetail.setExpmsg("");
        downloadListDetail.setQueryFlag("0");
        downloadListDetail.setUploadRedo(0);
        downloadListDetail.setUploadExpMsg("");
        downloadListDetail.setRefid(task.getId());
        downloadListDetail.setTransDate(task.getTransDate());
        downloadListDetail.setAccNo(task.getAccNo());
        downloadListDetail.setBankLoginId(task.getBankLoginId());
        downloadListDetail.setBankVersionId(task.getBankVersionId());
        downloadListDetail.setCustomNo(task.getCustomNo());
        downloadListDetail.setRefid(task.getId());
        return downloadListDetail;
    }

    /**
     * 是否需要跳过，已经处理过的数据
     *
     * @param downloadListDetail 当前处理集合数据
     * @return 已匹配成功且已上传成功时返回true
     */
    private boolean isNeedSkip(DownloadListDetail downloadListDetail) {
        // True only when both match and upload succeeded. Such rows are kept by the file list
        // stage, by failure marking and by null-receipt cleanup.
        if (downloadListDetail.getMatchFlag() == MatchStatusEnum.SUCCESS.getId() && downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            return true;
        }
        return false;
    }

    /**
     * 回单完成后立即进行上传
     *
     * @param downloadListTask 上传任务实体
     */
    public void upload(DownloadListTask downloadListTask) {
        // Builds an UPLOAD request from the task's fields and runs ReceiptUploadTask's preTask,
        // subProcess and afterTask in this thread. When its preTask returns false, nothing is
        // uploaded and no error is raised here.
        String bankVersionId = downloadListTask.getBankVersionId();
        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
        receiptRequest.setBankVersion(downloadListTask.getBankVersionId());
        receiptRequest.setType(HandlerType.UPLOAD.getName());
        receiptRequest.setBankLoginId(downloadListTask.getBankLoginId());
        receiptRequest.setCustomId(downloadListTask.getCustomNo());
        receiptRequest.setAccNo(downloadListTask.getAccNo());
        receiptRequest.setTaskId(downloadListTask.getId());
        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
        logger.info("将任务ID:{}-银行版本：{}-账号：{}-下载完成立刻进行文件上传", downloadListTask.getId(), bankVersionId, downloadListTask.getAccNo());
        ReceiptUploadTask uploadTask = new ReceiptUploadTask(receiptRequest);
        if (uploadTask.preTask()) {
            uploadTask.subProcess();
            // The context in effect after the upload's subProcess is captured and set back after
            // its afterTask, so whatever that afterTask does to the context, the rest of this
            // download run sees the captured one.
            EBContext ebContext=EBContext.getContext();
            uploadTask.afterTask();
            EBContext.setContext(ebContext);
        }
    }


    /**
     * 判断回单匹配字段是否缺失，缺失时标记明细
     *
     * @param detailListDetail 回单详情
     * @param receiptParamsMap 参数
     */
    public void isDefectMatchFiledValue(DownloadListDetail detailListDetail, Map<String, String> receiptParamsMap) {
        // Only marks a defect: no message means no change, and a row already marked is never
        // cleared here.
        ReceiptMatchUtils receiptMatchUtils = ReceiptMatchUtils.getInstance();
        String defectMsg = receiptMatchUtils.isDefectByMatchNo(detailListDetail.getReceiptJson(), receiptParamsMap);
        if (StringUtils.isNotEmpty(defectMsg)) {
            detailListDetail.setMatch_is_defect(MatchDefectStatusEnum.YES.getCode());
            detailListDetail.setMatch_defect_desc(defectMsg);
        }
    }


}
