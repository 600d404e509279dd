/*
 * Stores and queries statement download tasks of entity reconciliation_download_task as
 * ReconciliationInfo models. Bank login, bank version and account are reference fields: finders
 * filter on and read their numbers through dotted names, while pack resolves each number to the
 * referenced entity before saving. Every finder builds a QFilter array and passes it to query,
 * which maps rows through toInfo; save and update both write through pack. Status and upload flag
 * are stored as text, so filters compare string forms and toInfo parses them back.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/**
 * 对账单下载任务: one task per bank login, account (for banks reconciling by account) and date, the
 * statement counterpart of receipt_download_task.
 */
@Component
public class ReconciliationDownloadTaskRepository {

    private static final String ENTITY_NAME = "reconciliation_download_task";

    /**
     * Dotted names load the number of the referenced bank version, bank login and account.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,bank_login.number,acc_no.number,bank_version.number,batch_no,trans_date,"
            + "status,complete_time,exp_msg,redo,receipt_num,reconciliation_num,upload_num,upload_flag,custom_id,modifytime,createtime";

    /**
     * Saves a new task and returns it with its id.
     */
    public ReconciliationInfo save(ReconciliationInfo info) {
        // pack(null, ...) creates the entity and sets createtime; the returned info is read from
        // the saved object.
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[]{pack(null, info)});
        return toInfo(result[0]);
    }

    /**
     * The stored row is loaded first, so fields not written by pack keep their values. A task
     * whose id is not stored is saved as new.
     */
    public void update(ReconciliationInfo info) {
        DynamicObject dynamicObject = findOneById(info.getId());
        if (dynamicObject == null) {
            save(info);
            return;
        }
        SaveServiceHelper.update(new DynamicObject[]{pack(dynamicObject, info)});
    }

    public ReconciliationInfo findById(long id) {
        DynamicObject dynamicObject = findOneById(id);
        // Returns null when no task has this id.
        return dynamicObject == null ? null : toInfo(dynamicObject);
    }

    public DynamicObject findOneById(long id) {
        // Loads the full entity with the selected columns, which update then changes in place.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{new QFilter("id", "=", id)});
    }

    public List<ReconciliationInfo> findByStatus(Integer status) {
        // Status is stored as text (see pack), so the number is compared in string form; for
        // example, 2 becomes "2".
        return query(new QFilter[]{new QFilter("status", "=", String.valueOf(status))});
    }

    /**
     * Account and login filters are applied only when given; both dates are inclusive.
     */
    public List<ReconciliationInfo> findByAccNoAndBankVersionIDAndBankLoginIdAndTransDateBetween(String accNo, String bankVersionID,
                                                                                                 String bankLoginID, LocalDate startDate,
                                                                                                 LocalDate endDate) {
        List<QFilter> filters = new ArrayList<>(5);
        // The version filter is added on every call, unlike the account, login and date filters
        // below.
        filters.add(new QFilter("bank_version.number", "=", bankVersionID));
        if (StringUtils.isNotEmpty(accNo)) {
            filters.add(new QFilter("acc_no.number", "=", accNo));
        }
        if (StringUtils.isNotEmpty(bankLoginID)) {
            filters.add(new QFilter("bank_login.number", "=", bankLoginID));
        }
        if (startDate != null) {
            // For example, a start on the 1st and an end on the 3rd select tasks dated the 1st,
            // 2nd and 3rd.
            filters.add(new QFilter("trans_date", ">=", LocalDateUtil.localDate2Date(startDate)));
        }
        if (endDate != null) {
            filters.add(new QFilter("trans_date", "<=", LocalDateUtil.localDate2Date(endDate)));
        }
        return query(filters.toArray(new QFilter[0]));
    }

    /**
     * Tenant and version filters are applied only when given; an empty status list means any
     * status.
     */
    public List<ReconciliationInfo> findByCustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusList, String bankVersionID) {
        List<QFilter> filters = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(customId)) {
            filters.add(new QFilter("custom_id", "=", customId));
        }
        if (StringUtils.isNotEmpty(bankVersionID)) {
            filters.add(new QFilter("bank_version.number", "=", bankVersionID));
        }
        if (statusList != null && !statusList.isEmpty()) {
            // Statuses are matched as text, so [1, 3] becomes the in-list ["1", "3"].
            filters.add(new QFilter("status", "in", statusList.stream().map(String::valueOf).collect(Collectors.toList())));
        }
        // With no tenant, version or statuses given, the filter array is empty and no condition
        // narrows the query.
        return query(filters.toArray(new QFilter[0]));
    }

    /**
     * Finished tasks whose upload is pending or in progress. The date bounds are applied only when
     * given and are inclusive.
     */
    public List<ReconciliationInfo> findUnUploadCompleteTaskByBankVersionAndCustomId(String customId, String bankVersionID,
                                                                                      LocalDate startDate, LocalDate endDate) {
        List<QFilter> filters = new ArrayList<>(6);
        if (StringUtils.isNotEmpty(customId)) {
            filters.add(new QFilter("custom_id", "=", customId));
        }
        if (StringUtils.isNotEmpty(bankVersionID)) {
            filters.add(new QFilter("bank_version.number", "=", bankVersionID));
        }
        if (startDate != null) {
            filters.add(new QFilter("trans_date", ">=", LocalDateUtil.localDate2Date(startDate)));
        }
        if (endDate != null) {
            filters.add(new QFilter("trans_date", "<=", LocalDateUtil.localDate2Date(endDate)));
        }
        // Status is fixed to the finished id and, below, the upload flag to pending or processing,
        // both in the string form pack stores.
        filters.add(new QFilter("status", "=", String.valueOf(TaskStatusEnum.FINISH.getId())));
        filters.add(new QFilter("upload_flag", "in", Arrays.asList(String.valueOf(UploadTaskStatusEnum.UN_UPLOAD.getId()),
                String.valueOf(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId()))));
        return query(filters.toArray(new QFilter[0]));
    }

    private List<ReconciliationInfo> query(QFilter[] filters) {
        List<ReconciliationInfo> infos = new ArrayList<>(16);
        // Returns an empty list, never null, when nothing matches; each row is mapped by toInfo.
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_ALL_PROPERTIES, filters);
        if (collection == null || collection.isEmpty()) {
            return infos;
        }
        for (int i = 0; i < collection.size(); i++) {
            infos.add(toInfo(collection.get(i)));
        }
        return infos;
    }

    private ReconciliationInfo toInfo(DynamicObject dynamicObject) {
        ReconciliationInfo info = new ReconciliationInfo();
        info.setId(dynamicObject.getLong("id"));
        // References are read as the numbers of the referenced login, version and account, the
        // same identifiers pack resolves when writing.
        info.setBankLoginId(dynamicObject.getString("bank_login.number"));
        // A task without account (statements per login) reads back the "" it was created with.
        String accNo = dynamicObject.getString("acc_no.number");
        info.setAccNo(accNo == null ? "" : accNo);
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        info.setBatchNo(dynamicObject.getString("batch_no"));
        // trans_date and the time fields go through LocalDateUtil, reversing the conversions in
        // pack.
        info.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setCompleteTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("complete_time")));
        info.setExpmsg(dynamicObject.getString("exp_msg"));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        // Numbers are read as text, so both numeric and text values load; empty ones keep the
        // model's defaults (status stays null).
        String status = dynamicObject.getString("status");
        if (EBGStringUtils.isNotEmpty(status)) {
            // A non-numeric status throws NumberFormatException here.
            info.setStatus(Integer.parseInt(status));
        }
        // Each count falls back to the value the new model already holds, so an empty redo, for
        // example, keeps the model's default rather than becoming 0.
        info.setRedo(toInt(dynamicObject.getString("redo"), info.getRedo()));
        info.setReceiptNum(toInt(dynamicObject.getString("receipt_num"), info.getReceiptNum()));
        info.setReconciliationNum(toInt(dynamicObject.getString("reconciliation_num"), info.getReconciliationNum()));
        info.setUploadNum(toInt(dynamicObject.getString("upload_num"), info.getUploadNum()));
        info.setUploadFlag(toInt(dynamicObject.getString("upload_flag"), info.getUploadFlag()));
        return info;
    }

    /**
     * A null entity means a new task, which gets createtime; modifytime is set on every call.
     * References are resolved by number: the login by login id and tenant, the account only when
     * the task has one.
     */
    private DynamicObject pack(DynamicObject dynamicObject, ReconciliationInfo info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());
        }
        // modifytime is stamped with the current time on every save or update, whatever the info
        // holds, while createtime is set only for new entities.
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("batch_no", info.getBatchNo());
        dynamicObject.set("trans_date", LocalDateUtil.localDate2Date(info.getTransDate()));
        // Status and upload flag are written as text or null, matching the text comparisons in the
        // finders.
        dynamicObject.set("status", info.getStatus() == null ? null : info.getStatus().toString());
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("exp_msg", info.getExpmsg());
        dynamicObject.set("redo", info.getRedo());
        dynamicObject.set("receipt_num", info.getReceiptNum());
        dynamicObject.set("reconciliation_num", info.getReconciliationNum());
        dynamicObject.set("upload_num", info.getUploadNum());
        dynamicObject.set("upload_flag", info.getUploadFlag() == null ? null : info.getUploadFlag().toString());
        dynamicObject.set("custom_id", info.getCustomNo());

        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        // Each pack performs one lookup per referenced object, so every save and update reads
        // these references again.
        dynamicObject.set("bank_login", BankLoginRepository.getInstance().findDynamicByIdAndCustomId(bankLoginKey));
        // The bank version is resolved by version id alone, without the tenant.
        dynamicObject.set("bank_version", BankVersionRepository.getInstance().loadDynamicObjectByBankVersionID(info.getBankVersionId()));
        // With an empty account, acc_no is not written: a new task stays without an account, and
        // an update keeps whatever account the loaded entity had.
        if (StringUtils.isNotEmpty(info.getAccNo())) {
            dynamicObject.set("acc_no", BankAcntRepository.getInstance().findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo()));
        }
        return dynamicObject;
    }

    private static Integer toInt(String value, Integer defaultValue) {
        // Integer.valueOf throws NumberFormatException on non-numeric text; only null or empty
        // text falls back to the default.
        return EBGStringUtils.isEmpty(value) ? defaultValue : Integer.valueOf(value);
    }
}
