/*
 * Converts receipt download task records between stored "receipt_download_task" DynamicObject
 * entities and DownloadListTask models, and creates new task entities for a range of transaction
 * dates. Each finder asks ReceiptDownloadTaskRepository for an entity array and maps every element
 * through toReceiptDownloadTaskInfo. Writes go the other way through packDetailInfo, which fills
 * either a fresh entity (save) or one reloaded by id (update, batchUpdate) before handing it back
 * to the repository. buildReceiptTaskDynamicObjects appends new, unsaved entities to a caller's
 * list for each day in a range that no existing task for the account covers, reusing one batch
 * number per date. The only instance state is the logger and the repository injected through the
 * constructor.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.constant.defect.ReceiptDefectTypeEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Exposed as a service through the annotation; the one repository dependency arrives through the
 * constructor and is never replaced.
 */
@Service
public class DownloadTaskService {

    /**
     * Used only to log how many milliseconds each new task entity takes to build in
     * buildReceiptTaskDynamicObjects.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(DownloadTaskService.class);

    private final ReceiptDownloadTaskRepository receiptDownloadTaskRepository;

    public DownloadTaskService(ReceiptDownloadTaskRepository receiptDownloadTaskRepository) {

        this.receiptDownloadTaskRepository = receiptDownloadTaskRepository;
    }

    /**
     * Returns tasks for one account and bank version within the date range as the repository query
     * defines it. A null array from the repository gives an empty list, never null, and a null
     * element becomes a null entry because toReceiptDownloadTaskInfo maps null to null.
     */
    public List<DownloadListTask> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionID,
                                                                              LocalDate startDate, LocalDate endDate) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByAccNoAndBankVersionIDAndTransDateBetween(accNo, bankVersionID, startDate, endDate);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * The repository's row order is kept, since elements are appended in array order.
     */
    public List<DownloadListTask> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String bankVersionID,
                                                                                                    String customId, LocalDate startDate, LocalDate endDate) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(bankVersionID, customId, startDate, endDate);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Returns null when the repository finds no entity for the id, because
     * toReceiptDownloadTaskInfo passes null through.
     */
    @SdkDeprecated
    public DownloadListTask findById(long id) {
        DynamicObject dynamicObject = receiptDownloadTaskRepository.findById(id);
        return toReceiptDownloadTaskInfo(dynamicObject);
    }

    public List<DownloadListTask> findByBankVersionIDAndTransDateAndCustomId(String bankVersionID
            , LocalDate transDate, String customId) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByBankVersionIDAndTransDateAndCustomId(bankVersionID, transDate, customId);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * The status codes are handed to the repository unchanged; an empty list is not special-cased
     * here.
     */
    public List<DownloadListTask> findByAccNoAndCoustomIdAndStatusList(String accNo, String customId, List<Integer> statusArray) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByAccNoAndCoustomIdAndStatusList(accNo, customId, statusArray);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Delegates to the repository method whose name begins with findToday, so any restriction to
     * the current day comes from that query, not from this method.
     */
    public List<DownloadListTask> findByCoustomIdAndStatusListAndBankVersionAndTransDate(String customId, List<Integer> statusArray, String bankVersionId, LocalDate transDate) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(customId, statusArray, bankVersionId, transDate);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Calls the repository query spelled with Custom, which is a different repository method from
     * the one used by the Coustom-spelled method below.
     */
    public List<DownloadListTask> findByCustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusArray, String bankVersionId) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByCustomIdAndStatusListAndBankVersion(customId, statusArray, bankVersionId);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Same mapping as the method above but calls the Coustom-spelled repository query; check both
     * queries before swapping one caller to the other.
     */
    public List<DownloadListTask> findByCoustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusArray, String bankVersionId) {
        List<DownloadListTask> detailInfos = new ArrayList<>();
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByCoustomIdAndStatusListAndBankVersion(customId, statusArray, bankVersionId);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Adds the bank login as a fifth filter on top of customer, statuses, bank version and
     * transaction date.
     */
    public List<DownloadListTask> findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(String customId, List<Integer> statusArray, String bankVersionId, LocalDate transDate, String bankLogin) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(customId, statusArray, bankVersionId, transDate, bankLogin);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Returns every task whose status equals the given code, mapped one by one.
     */
    public List<DownloadListTask> findByStatus(Integer status) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByStatus(status);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Which upload states count as unfinished is decided entirely by the repository query.
     */
    public List<DownloadListTask> findUnUploadCompleteTaskByBankAndCustomId(String customId, String bankVersion,
                                                                               LocalDate startDate, LocalDate endDate) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findUnUploadCompleteTaskByBankAndCustomId(customId,
                bankVersion, startDate, endDate);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }

    /**
     * Looks up the receipt info service from the Spring context on each call. If a receipt info
     * already exists for this customer, date and bank version, its batch number is reused so new
     * tasks join that batch; otherwise a new value comes from Sequence.genSequence. Note the
     * argument order differs between this method and the service call.
     */
    public String getUniqueBatchNoByBankAndDateAndCustomId(String bankVersion, LocalDate transDate, String customId) {
        EBCReceiptInfoService ebcReceiptInfoService = SpringContextUtil.getBean(EBCReceiptInfoService.class);
        EBCReceiptInfo ebcReceiptInfo = ebcReceiptInfoService.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersion);
        if (ebcReceiptInfo == null) {
            return Sequence.genSequence();
        }
        return ebcReceiptInfo.getBatchNo();
    }

    /**
     * Passing null makes packDetailInfo create a new entity with the current time as createtime
     * before it is saved.
     */
    public void save(DownloadListTask receiptDownloadTaskEntity) {
        DynamicObject dynamicObject = packDetailInfo(null, receiptDownloadTaskEntity);
        receiptDownloadTaskRepository.save(dynamicObject);
    }

    /**
     * Reloads the stored entity by id and overlays every field from the model. If no entity is
     * found, packDetailInfo builds a fresh one without an id, and that fresh entity is what
     * reaches repository.update.
     */
    public void update(DownloadListTask receiptDownloadTaskEntity) {
        DynamicObject dynamicObject = receiptDownloadTaskRepository.findById(receiptDownloadTaskEntity.getId());
        dynamicObject = packDetailInfo(dynamicObject, receiptDownloadTaskEntity);
        receiptDownloadTaskRepository.update(dynamicObject);
    }

    /**
     * Maps one stored entity to a model. Reference fields are read through their ".number"
     * sub-property, so the model holds the numbers of the linked account, login and bank version
     * rather than their internal ids.
     */
    private DownloadListTask toReceiptDownloadTaskInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }

        DownloadListTask receiptDownloadTask = new DownloadListTask();

        receiptDownloadTask.setId(dynamicObject.getLong("id"));

        receiptDownloadTask.setAccNo(dynamicObject.getString("acc_no.number"));

        receiptDownloadTask.setBankLoginId(dynamicObject.getString("bank_login.number"));

        receiptDownloadTask.setBankVersionId(dynamicObject.getString("bank_version.number"));

        receiptDownloadTask.setBatchNo(dynamicObject.getString("batch_no"));

        // The date-only trans_date column becomes a LocalDate, while modifytime and createtime
        // below become LocalDateTime values.
        receiptDownloadTask.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));

        // Status is stored as text; an empty or non-numeric value makes Integer.parseInt throw
        // NumberFormatException and aborts the whole finder call.
        receiptDownloadTask.setStatus(Integer.parseInt(dynamicObject.getString("status")));

        receiptDownloadTask.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));

        receiptDownloadTask.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));

        receiptDownloadTask.setDetailFlag(dynamicObject.getInt("detail_flag"));

        // When complete_time is null the model's complete time is simply not set, avoiding a
        // conversion of null.
        Date completeTime = dynamicObject.getDate("complete_time");
        if (completeTime != null) {
            receiptDownloadTask.setCompleteTime(LocalDateUtil.date2LocalDateTime(completeTime));
        }

        receiptDownloadTask.setExpmsg(dynamicObject.getString("exp_msg"));

        int redo = dynamicObject.getInt("redo");
        receiptDownloadTask.setRedo(redo);

        int receiptNum = dynamicObject.getInt("receipt_num");
        receiptDownloadTask.setReceiptNum(receiptNum);

        int matchNum = dynamicObject.getInt("match_num");
        receiptDownloadTask.setMatchNum(matchNum);

        int detailNum = dynamicObject.getInt("detail_num");
        receiptDownloadTask.setTxDetailNum(detailNum);

        int uploadNum = dynamicObject.getInt("upload_num");
        receiptDownloadTask.setUploadNum(uploadNum);

        // Upload and today flags are parsed only when non-empty, so an empty stored value leaves
        // the model's default in place instead of throwing.
        String uploadFlag = dynamicObject.getString("upload_flag");
        if(!EBGStringUtils.isEmpty(uploadFlag)){
            receiptDownloadTask.setUploadFlag(Integer.parseInt(uploadFlag));
        }

        String todaysFlag = dynamicObject.getString("todays_flag");
        if(!EBGStringUtils.isEmpty(todaysFlag)){
            receiptDownloadTask.setTodaysFlag(Integer.parseInt(todaysFlag));
        }

        // Empty defect type or suggestion leaves the model field unset rather than storing an
        // empty string.
        String defect_type = dynamicObject.getString("defect_type");
        if(!EBGStringUtils.isEmpty(defect_type)){
            receiptDownloadTask.setDefectType(defect_type);
        }

        String suggestion = dynamicObject.getString("suggestion");
        if(!EBGStringUtils.isEmpty(suggestion)){
            receiptDownloadTask.setSuggest(suggestion);
        }

        // custom_id is a plain text column, unlike acc_no, bank_login and bank_version which are
        // references.
        receiptDownloadTask.setCustomNo(dynamicObject.getString("custom_id"));

        // Zip names and file count are copied unconditionally here, whereas packDetailInfo writes
        // them back only when zip names are non-empty.
        String zipNames = dynamicObject.getString("zip_names_tag");
        receiptDownloadTask.setZipNames(zipNames);

        int file_num = dynamicObject.getInt("file_num");
        receiptDownloadTask.setFileNum(file_num);

        int sort=dynamicObject.getInt("sort");
        receiptDownloadTask.setSort(sort);
        return receiptDownloadTask;
    }



    /**
     * Fills an entity from the model. A null entity means a new record: one is created with
     * createtime set to now and sort 0. An existing one gets its id re-set from the model. Every
     * other field is then overwritten, so model fields left null are written as null.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, DownloadListTask info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("receipt_download_task");
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("sort", 0);
        } else {
            dynamicObject.set("id", info.getId());
        }

        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("exp_msg", info.getExpmsg());

        // Counts go through toString and Long.parseLong, so a null count in the model throws
        // NullPointerException here.
        dynamicObject.set("detail_num", Long.parseLong(info.getTxDetailNum().toString()));

        dynamicObject.set("match_num", Long.parseLong(info.getMatchNum().toString()));

        dynamicObject.set("upload_num", Long.parseLong(info.getUploadNum().toString()));

        dynamicObject.set("upload_flag", info.getUploadFlag());

        dynamicObject.set("detail_flag", info.getDetailFlag());

        // The login reference is resolved by login id together with customer number. Version and
        // account below are resolved the same way, so each call performs three lookups, once per
        // task inside batchUpdate.
        BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);

        BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);

        BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
        DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo());
        dynamicObject.set("acc_no", bankAcct);

        dynamicObject.set("batch_no", info.getBatchNo());

        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus());
        // redo and todays_flag are written as strings here, while buildReceiptTaskDynamicObject
        // writes todays_flag as an int.
        dynamicObject.set("redo", info.getRedo().toString());
        dynamicObject.set("receipt_num", Long.parseLong(info.getReceiptNum().toString()));
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("todays_flag", Integer.toString(info.getTodaysFlag()));

        // Defect rules. Empty means both columns are blank. The NULL code becomes blank, except
        // that a FAILED task gets the OTHER code. The FINISH code also becomes blank, and any
        // other code is kept. Example: defect type NULL with status FAILED stores the OTHER code
        // in both defect_type and suggestion, since suggestion always receives the same value as
        // defect_type.
        String defectType = info.getDefectType();
        if (!EBGStringUtils.isEmpty(defectType)) {
            if (Objects.equals(defectType, ReceiptDefectTypeEnum.NULL.getCode())) {
                defectType = "";
                if (Objects.equals(info.getStatus(), Integer.valueOf(TaskStatusEnum.FAILED.getId()))) {
                    defectType = ReceiptDefectTypeEnum.OTHER.getCode();
                }
            }
            if (Objects.equals(defectType, ReceiptDefectTypeEnum.FINISH.getCode())) {
                defectType = "";
            }
            dynamicObject.set("defect_type", defectType);
            dynamicObject.set("suggestion", defectType);
        } else {
            dynamicObject.set("defect_type", "");
            dynamicObject.set("suggestion", "");
        }

        // With empty zip names, the entity's existing zip_names_tag and file_num are left as they
        // were. On an update the stored values survive; on a new entity they stay at their
        // defaults.
        if(EBGStringUtils.isNotEmpty(info.getZipNames())){
            dynamicObject.set("zip_names_tag", info.getZipNames());
            dynamicObject.set("file_num", info.getFileNum());
        }

        //状态为已下载、完成、失败时，将sort置0
        if(info.getStatus().intValue()==TaskStatusEnum.DOWNLOADED.getId()||
                info.getStatus().intValue()==TaskStatusEnum.FINISH.getId()||
                info.getStatus().intValue()==TaskStatusEnum.FAILED.getId()){
            // Written as the string "0", whereas the new-entity default above is the int 0.
            dynamicObject.set("sort","0");
        }else{
            // For other statuses the model's sort value overwrites the 0 default even on a
            // brand-new entity.
            dynamicObject.set("sort",info.getSort());
        }

        return dynamicObject;
    }

    /**
     * Passes a null map, which makes the full overload create its own map, so batch numbers are
     * still tracked per date within this call.
     */
    public void buildReceiptTaskDynamicObjects(List<DownloadListTask> downloadListTasks, String accNo, List<DynamicObject> newTaskList, String bankVersion, LocalDate startDate, LocalDate endDate, DynamicObject accnoDynamicObject, String customID) {
        buildReceiptTaskDynamicObjects(downloadListTasks, accNo, newTaskList, bankVersion, startDate, endDate, accnoDynamicObject, customID, null);
    }
    /**
     * Appends one new task entity to newTaskList for each day from startDate to endDate inclusive
     * that has no existing task for accNo. Example: an end date two days after the start gives
     * days=2, so i runs 0,1,2 over three dates. If a task already exists on the middle date, two
     * entities are added. If endDate is before startDate, days is negative and nothing is added.
     */
    public void buildReceiptTaskDynamicObjects(List<DownloadListTask> downloadListTasks, String accNo, List<DynamicObject> newTaskList, String bankVersion,
                                               LocalDate startDate, LocalDate endDate, DynamicObject accnoDynamicObject, String customID, Map<LocalDate, String> needUpdReceiptInfoMap) {
        // Only tasks for this account count as existing; a task with a null account number throws
        // NullPointerException here.
        List<DownloadListTask> existTask = downloadListTasks.stream().filter(o -> o.getAccNo().equals(accNo)).collect(Collectors.toList());
        List<Date> existTransDates = new ArrayList<>(16);
        // Dates are kept distinct, so several tasks on one date count once.
        existTask.stream().forEach(t -> {
            Date existTransDate = LocalDateUtil.localDate2Date(t.getTransDate());
            if (!existTransDates.contains(existTransDate)) {
                existTransDates.add(existTransDate);
            }
        });

        long days = endDate.toEpochDay() - startDate.toEpochDay();
        for (int i = 0; i <= days; i++) {
            LocalDate date = LocalDateUtil.getDayAfter(startDate, i);
            Date transDate = LocalDateUtil.localDate2Date(date);
            // Matching uses Date equality, which relies on localDate2Date producing equal Date
            // values for equal LocalDates.
            if (!existTransDates.contains(transDate)) {
                long startTime = System.currentTimeMillis();
                String batchNo;
                // A null parameter is replaced by a local map that the caller never sees. A map
                // passed in by the caller is mutated instead.
                if (needUpdReceiptInfoMap == null) {
                    needUpdReceiptInfoMap = Maps.newHashMapWithExpectedSize(1);
                }
                // A batch number already recorded for this date takes priority over a fresh lookup
                // through getUniqueBatchNoByBankAndDateAndCustomId.
                if (needUpdReceiptInfoMap != null && needUpdReceiptInfoMap.containsKey(date)) {
                    batchNo = needUpdReceiptInfoMap.get(date);
                } else {
                    batchNo = getUniqueBatchNoByBankAndDateAndCustomId(bankVersion, date, customID);
                }
                // The bank version is taken from the account's "group" field and the login from
                // its "bank_login" field. todaysFlag is 1 only when the date equals today by the
                // system clock.
                DynamicObject newTask = buildReceiptTaskDynamicObject((DynamicObject) accnoDynamicObject.get("group"), (DynamicObject) accnoDynamicObject.get("bank_login"),
                        accnoDynamicObject, batchNo, transDate, LocalDate.now().isEqual(date) ? 1 : 0);
                // Records the batch number used, so the caller's map ends up holding the batch
                // number for every newly created date.
                if (needUpdReceiptInfoMap != null) {
                    needUpdReceiptInfoMap.put(date, batchNo);
                }
                // Entities are only collected here; saving them is up to the caller.
                newTaskList.add(newTask);
                long endTime = System.currentTimeMillis();
                logger.monitorInfo("buildReceiptTaskDynamicObjects-do：{} ms", endTime - startTime);
            }
        }
    }


    /**
     * Builds a new unsaved task entity with creation and modification times both set to now.
     * Counts, sort and defect fields are not set here.
     */
    DynamicObject buildReceiptTaskDynamicObject(DynamicObject bankVersion, DynamicObject bankLogin, DynamicObject accNo,
                                                        String batchNo, Date transDate, int todaysFlag) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("receipt_download_task");
        dataEntity.set("bank_version", bankVersion);
        dataEntity.set("bank_login", bankLogin);
        dataEntity.set("acc_no", accNo);
        dataEntity.set("batch_no", batchNo);
        dataEntity.set("trans_date", transDate);
        Date date = new Date();
        dataEntity.set("createtime", date);
        dataEntity.set("modifytime", date);
        dataEntity.set("todays_flag", todaysFlag);
        // 默认新建状态
        dataEntity.set("status", TaskStatusEnum.CREATE.getId());
        // 未上传
        dataEntity.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
        // 未下载明细
        dataEntity.set("detail_flag", DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
        // The customer id is the current request's tenant id, not the customID passed to
        // buildReceiptTaskDynamicObjects.
        dataEntity.set("custom_id", RequestContext.get().getTenantId());

        return dataEntity;
    }

    /**
     * Delegates the count directly to the repository.
     */
    public int countTaskNumByBankVersionIDAndTransDateAndCustomId(String bankVersionId, LocalDate transDate, String customId) {
        return receiptDownloadTaskRepository.countTaskNumByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
    }

    /**
     * Which statuses count as finished is defined by the repository query.
     */
    public int countFinishTaskNumByBankVersionIDAndTransDateAndCustomId(String bankVersionId, LocalDate transDate, String customId) {
        return receiptDownloadTaskRepository.countFinishTaskNumByBankVersionIDAndTransDateAndCustomId(bankVersionId, transDate, customId);
    }

    /**
     * Loads all tasks by id in one call, overlays each from its model, and writes them back in one
     * batch. Duplicate ids in the input make Collectors.toMap throw IllegalStateException before
     * anything is loaded.
     */
    public void batchUpdate(List<DownloadListTask> downloadListTasks) {
        List<Long> ids = downloadListTasks.stream().map(o -> o.getId()).collect(Collectors.toList());
        Map<Long, DownloadListTask> listMap = downloadListTasks.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.batchFindById(ids);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Long id = dynamicObject.getLong("id");
            // Loaded entities with no matching model are still included in the batch update,
            // unchanged.
            if (listMap.containsKey(id)) {
                DownloadListTask downloadListTask = listMap.get(id);
                dynamicObject = packDetailInfo(dynamicObject, downloadListTask);
                dynamicObjects[i] = dynamicObject;
            }
        }
        receiptDownloadTaskRepository.batchUpdate(dynamicObjects);
    }

    /**
     * Status here is a single int rather than a list of status codes.
     */
    public List<DownloadListTask> findByCustomIdAndBankLoginAndTransDateAndStatus(String customId, String bankLoginId, LocalDate startDate, LocalDate endDate, int status) {
        List<DownloadListTask> detailInfos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = receiptDownloadTaskRepository.findByCustomIdAndBankLoginAndTransDateAndStatus(customId, bankLoginId, startDate, endDate, status);
        if (dynamicObjects == null) {
            return detailInfos;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            detailInfos.add(toReceiptDownloadTaskInfo(dynamicObjects[i]));
        }
        return detailInfos;
    }
}
