/*
 * Stores and looks up rows of the receipt_detail entity, converting between platform DynamicObject
 * rows and DownloadListDetail domain objects. Every write goes through packDetailInfo, which fills
 * a new or already loaded row and resolves the bank login, bank version and account references
 * through other repositories. Reads load the columns listed in SELECT_ALL_PROPERTIES and map each
 * row back with toReceiptDownloadListDetailInfo, which returns null for a null row. Most finders
 * filter on batch id (refid), customer id, bank version number, transaction date, upload flag or
 * status. Because refid, status, upload_flag and match_flag are written as strings, numeric
 * arguments are turned into strings before they are used in filters.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.model.data.Page;
import kd.ebg.egf.common.model.data.PageImpl;
import kd.ebg.egf.common.model.data.Pageable;
import kd.ebg.egf.common.model.data.Sort;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * Each method works on the one entity named by DETAILINFO_ENTITY, and the class keeps no instance
 * fields, so results depend only on the arguments and the stored data.
 */
@Component
public class DownloadListDetailRepository {

    /**
     * Entity key passed to every load, query, save and delete call in this class.
     */
    private static final String DETAILINFO_ENTITY = "receipt_detail";
    /**
     * Columns read by every finder that uses it. Dotted names such as bank_version.number read the
     * number of the referenced record, which is the form the mapper copies into the id fields. A
     * column the mapper reads must appear here so that it is loaded with the row.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,"
            + "bank_version.number," + "bank_login.number," + "acc_no.number,"
            + "bank_file_path," + "file_name," + "upload_file_name,"
            + "file_link," + "custom_id,"
            + "complete_time,upload_time,detail_no,"
            + "match_flag,detail_id,md5,query_flag,refid," + "upload_flag,"
            + "upload_redo," + "upload_exp_msg,exp_msg,"
            + "trans_date,status,modifytime,createtime,"
            + "ofd_json,match_is_defect,match_defect_desc";

    public DownloadListDetailRepository() {
    }

    /**
     * Builds a fresh row with createtime set, saves it as a one-element batch and maps the first
     * returned row. The result therefore reflects what the save returned, not the argument object.
     */
    public DownloadListDetail save(DownloadListDetail downloadListDetail) {
        // 获取需要保存的内容
        DynamicObject dynamicObject = this.packDetailInfo(null, downloadListDetail);
        DynamicObject[] resultArray = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return this.toReceiptDownloadListDetailInfo(resultArray[0]);

    }

    /**
     * Counts the rows for one customer, bank version number and transaction date without mapping
     * them. Only the id column is selected, and the DataSet is closed by the try-with-resources
     * block once the count is read.
     */
    public int countDetailByCustomerBankAndTransDate(String customId, String bankVersionId, LocalDate transDate) {
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=?  and trans_date=?", customId, bankVersionId,
                transDate);
        try (DataSet ds = QueryServiceHelper.queryDataSet(DownloadListDetailRepository.class.getName(), DETAILINFO_ENTITY,
                "id", filter.toArray(), "")) {
            return ds.count("id", false);
        }
    }

    /**
     * Loads the stored row so that packDetailInfo overwrites its fields instead of creating a new
     * entity. If no row exists for the id, findOneById yields null and packDetailInfo builds a
     * fresh row with a new createtime, which is then passed to update.
     */
    public void update(DownloadListDetail downloadListDetail) {
        DynamicObject dynamicObject = this.findOneById(downloadListDetail.getId());
        dynamicObject = this.packDetailInfo(dynamicObject, downloadListDetail);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Passes an already populated row straight to the platform update with no field mapping, so
     * the caller owns every value on it.
     */
    public void update(DynamicObject dynamicObject) {
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Batch version of update: loads all target rows in one query, then overlays each one with the
     * matching domain object looked up by id.
     */
    public void updateAll(List<DownloadListDetail> downloadListDetails) {
        List<Long> ids = downloadListDetails.stream().map(o -> o.getId()).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException when two elements share an id, so the
        // input must hold each id once.
        Map<Long, DownloadListDetail> listDetailMap = downloadListDetails.stream()
                .collect(Collectors.toMap(item -> item.getId(), item -> item));
        // 修改Detail信息
        DynamicObject[] dynamicObjects = this.batchFindById(ids);
        // Only rows that were found in storage are visited. An id with no stored row is skipped
        // without any error.
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Long id = dynamicObject.getLong("id");
            if (listDetailMap.containsKey(id)) {
                DownloadListDetail detail = listDetailMap.get(id);
                dynamicObject = this.packDetailInfo(dynamicObject, detail);
                dynamicObjects[i] = dynamicObject;
            }
        }
        // Writes the whole array in one call, including any loaded row that had no matching domain
        // object, which keeps its stored values.
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * A null id returns at once without any delete call.
     */
    public void deleteById(Long id) {
        if (id == null) {
            return;
        }
        QFilter filter = QFilter.of("id=?", id);
        DeleteServiceHelper.delete(DETAILINFO_ENTITY, filter.toArray());
    }

    /**
     * Deletes by primary key through the entity's metadata type instead of building a filter. A
     * null or empty list returns without touching storage.
     */
    public void deleteAllByIds(List<Long> ids) {
        if (ids == null || ids.size() == 0) {

            return;

        }
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(DETAILINFO_ENTITY);
        DeleteServiceHelper.delete(dt, ids.toArray());
    }

    /**
     * Returns the raw row for an id, or whatever loadSingle gives when nothing matches. Callers
     * needing the domain object use findById instead.
     */
    public DynamicObject selectById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * 查询某批内人下明细信息
     *
     * @param taskId
     * @param uploadFlag
     * @return
     */
    public DynamicObject[] findByTaskIdAndUploadFlag(long taskId, Long uploadFlag) {
        // Both values are compared as strings because refid and upload_flag are stored as text.
        // uploadFlag must be non-null, since toString is called on it.
        QFilter filter = QFilter.of("refid=? and upload_flag = ?", String.valueOf(taskId), uploadFlag.toString());
        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());

    }

    /**
     * A null or empty list returns early. Otherwise every element is packed as a new row and all
     * rows are saved in a single batch call.
     */
    public void saveAll(List<DownloadListDetail> downloadListDetail) {
        if (downloadListDetail == null || downloadListDetail.size() == 0) {
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[downloadListDetail.size()];
        for (int i = 0; i < downloadListDetail.size(); i++) {
            DownloadListDetail detail = downloadListDetail.get(i);
            DynamicObject dynamicObject = this.packDetailInfo(null, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Returns null when no row exists for the id, so callers must check the result.
     */
    public DownloadListDetail findById(long id) {
        DynamicObject dynamicObject = this.findOneById(id);
        if (dynamicObject != null) {
            return this.toReceiptDownloadListDetailInfo(dynamicObject);
        }
        return null;
    }

    /**
     * Loads all rows whose id is in the list with one in-filter. The order of the returned array
     * is not tied to the order of ids.
     */
    public DynamicObject[] batchFindById(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * Same lookup as selectById but built with QFilter.of. Both updateMethods and findById depend
     * on it returning null for a missing id.
     */
    public DynamicObject findOneById(long id) {
        QFilter filter = QFilter.of("id=?", id);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY,
                SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * 根据批次号查询下面的所有明细
     *
     * @param refid
     * @return
     */
    public List<DownloadListDetail> findByRefid(Long refid) {
        // The list is always returned, even when empty, so callers never receive null.
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // The filter text is built by concatenation, so refid must be non-null. For example, refid
        // 42 gives the condition refid='42'.
        QFilter filter = QFilter.of("refid='".concat(refid.toString()).concat("'"));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    /**
     * 查本批次下指定银行账号下所有流水
     *
     * @param refid
     * @param accNo
     * @return
     */
    public List<DownloadListDetail> findByRefidInAndAccNo(List<Long> refid, String accNo) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // An empty or null batch list returns the empty list before any query is run.
        if (refid == null || refid.size() == 0) {
            // 直接返回List
            return downloadListDetails;
        }
        // Batch ids are turned to text because refid is stored as a string, then expanded into an
        // in-clause by packInOfStrByList.
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(this.packInOfStrByList("refid", refidList));
        QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
        // The two filters are combined by the query, so a row must match both a listed batch and
        // the account number.
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter, filter1});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    /**
     * 查指定批次下所有明细
     *
     * @param refid
     * @return
     */
    public List<DownloadListDetail> findByRefids(List<Long> refid) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // Guard so that packInOfStrByList is never asked to build an in-clause from an empty list.
        if (refid == null || refid.size() == 0) {
            // 直接返回List
            return downloadListDetails;
        }
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(this.packInOfStrByList("refid", refidList));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    /**
     * 查本批次下指定银行账号下所有明细后分页
     *
     * @param refid
     * @param accNo
     * @param pageRequest
     * @return
     */
    public Page<DownloadListDetail> findByRefidInAndAccNoPage(List<Long> refid, String accNo, Pageable pageRequest) {
        // Starts as an empty page, which is returned unchanged when no batch ids are given or when
        // the load returns null.
        Page page = new PageImpl();

        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // Page number and size are handed to the platform load unchanged, so their base and limits
        // follow what that load expects.
        int page1 = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();
        Sort sort = pageRequest.getSort();

        // The sort is read before the refid check, so pageRequest and its sort must be non-null
        // even when refid is empty.
        List<Sort.Order> orders = sort.toList();
        if (refid == null || refid.size() == 0) {
            // 直接返回空页
            return page;
        }
        // Joins the sort orders into a comma-separated clause, with no comma after the last entry.
        // For example, createtime ascending then id descending becomes createtime asc,id desc.
        // With no orders the clause is the empty string.
        for (int i = 0; i < orders.size(); i++) {
            if (i == (orders.size() - 1)) {
                if (orders.get(i).getDirection().isAscending()) {
                    orderBy.append(orders.get(i).getProperty()).append(" asc");
                } else {
                    orderBy.append(orders.get(i).getProperty()).append(" desc");
                }
            } else {
                if (orders.get(i).getDirection().isAscending()) {
                    orderBy.append(orders.get(i).getProperty()).append(" asc,");
                } else {
                    orderBy.append(orders.get(i).getProperty()).append(" desc,");
                }
            }
        }
        // 获取list
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(this.packInOfStrByList("refid", refidList));
        QFilter filter1 = QFilter.of("acc_no.number=?", accNo);
        // Loads only the requested page of rows with the built order clause.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter, filter1}, orderBy.toString(), page1, pageSize);
        // A second query with the same two filters supplies the total row count for the page,
        // independent of paging.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), DETAILINFO_ENTITY, "id",
                new QFilter[]{filter, filter1}, "")) {
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                    downloadListDetails.add(downloadListDetail);
                }
                // The total counts all matching rows, not only the ones on this page, which is
                // what PageImpl needs to compute the page count.
                long total = ds.count("id", false);
                page = new PageImpl(downloadListDetails, pageRequest, total);

            }

        }
        return page;
    }

    /**
     * Returns finished rows whose upload flag is any of the given values. The status filter uses
     * the id of TaskStatusEnum.FINISH as text, matching the string storage of status.
     */
    public List<DownloadListDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("status=?", String.valueOf(TaskStatusEnum.FINISH.getId()));
        // Upload flags are converted to text for the in-clause. With an empty list,
        // packInOfStrByList yields upload_flag in (), since there is no guard here as there is in
        // the refid finders.
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(this.packInOfStrByList("upload_flag", uploads));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter, filter1});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    /**
     * Builds the text of an in-condition with each value wrapped in single quotes and inserted as
     * given. For example, field upload_flag with values 0 and 2 gives upload_flag in ('0','2').
     * Callers pass the result to QFilter.of as a complete condition.
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        // refid in ('1','2','3')
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");
            // 最后一个不加,
            if (i < (arrayList.size() - 1)) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Same as selectByUploadFlag, but limited to one batch instead of finished status. The refid
     * argument is already a string here and is bound as a parameter.
     */
    public List<DownloadListDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=?", refid);
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter1 = QFilter.of(this.packInOfStrByList("upload_flag", uploads));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                new QFilter[]{filter, filter1});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    public List<DownloadListDetail> findByRefidAndStatus(String refid, Integer status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // status is converted to text to match how packDetailInfo writes it, and a null status
        // becomes the text null through String.valueOf.
        QFilter filter = QFilter.of("refid=? and status=?", refid, String.valueOf(status));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }

        return downloadListDetails;
    }

    /**
     * Matches all four keys exactly. The bank version and login arguments are compared against the
     * number of the referenced records, the same values the mapper stores as ids.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBankLoginIdAndTransDate(String customId,
                                                                                           String bankVersionId, String bankLoginId, LocalDate transDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and bank_login.number=? and trans_date=?",
                customId, bankVersionId, bankLoginId, transDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }

        return downloadListDetails;
    }

    /**
     * 根据批次和文件名查询
     * @param refid
     * @param file_name
     * @return
     */
    public DownloadListDetail findByRefidAndFileName(Long refid, String file_name) {
        // refid must be non-null because toString is called on it. When no row matches, the mapper
        // receives null and the method returns null.
        QFilter filter = QFilter.of("refid=? and file_name=?", refid.toString(), file_name);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY,
                SELECT_ALL_PROPERTIES, filter.toArray());
        return this.toReceiptDownloadListDetailInfo(dynamicObject);
    }

    /**
     * Single-day variant of the date range finders. The transaction date is bound as a LocalDate
     * parameter.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersion,
                                                                             LocalDate transDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date=?", customId, bankVersion,
                transDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
                downloadListDetails.add(downloadListDetail);
            }
        }
        return downloadListDetails;
    }

    /**
     * Both bounds are inclusive, so passing the same start and end date selects exactly one day.
     */
    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBetweenTransDate(String customId,
                                                                                    String bankVersion, LocalDate startTransDate, LocalDate endTransDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date >=? and trans_date <= ?",
                customId, bankVersion, startTransDate, endTransDate);
        // 不要在增加其他条件
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        // load returns an array, and the loop maps each row in the order the platform returned
        // them.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Uses the same inclusive date range filter as the method above. No sort argument is passed to
     * load, so rows come back in the platform's default order.
     */
    public List<DownloadListDetail> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String customId,
                                                                                                      String bankVersion, LocalDate startDate, LocalDate endDate) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date>=? and trans_date<=?",
                customId, bankVersion, startDate, endDate);
        // 不要在增加其他条件
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    public List<DownloadListDetail> findByRefidAndFileNameAndStatus(Long refid, String file_name,
                                                                    Integer t_status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        // Both refid and t_status must be non-null, since toString is called on each to match
        // their text storage.
        QFilter filter = QFilter.of("refid=? and file_name=? and status=?", refid.toString(), file_name,
                t_status.toString());
        // 不要在增加其他条件
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * Searches by file name and status across all batches. t_status must be non-null because of
     * the toString call.
     */
    public List<DownloadListDetail> findByFileNameAndStatus(String file_name, Integer t_status) {
        List<DownloadListDetail> downloadListDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("file_name=? and status=?", file_name, t_status.toString());
        // 不要在增加其他条件
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DownloadListDetail downloadListDetail = this.toReceiptDownloadListDetailInfo(dynamicObject);
            downloadListDetails.add(downloadListDetail);
        }
        return downloadListDetails;
    }

    /**
     * dynamicObject to  domain
     *
     * @param dynamicObject
     * @return
     */
    private DownloadListDetail toReceiptDownloadListDetailInfo(DynamicObject dynamicObject) {
        // A null row maps to null, which lets single-row finders pass loadSingle results straight
        // through.
        if(dynamicObject == null){
            return null;
        }
        DownloadListDetail info = new DownloadListDetail();
        info.setId(dynamicObject.getLong("id"));
        // Account, login and version fields receive the number of the referenced record, matching
        // the dotted column names in SELECT_ALL_PROPERTIES.
        info.setAccNo(dynamicObject.getString("acc_no.number"));
        info.setBankLoginId(dynamicObject.getString("bank_login.number"));
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        info.setBankFilePath(dynamicObject.getString("bank_file_path"));
        info.setFileName(dynamicObject.getString("file_name"));
        info.setUploadFileName(dynamicObject.getString("upload_file_name"));
        info.setFileLink(dynamicObject.getString("file_link"));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setDetailNo(dynamicObject.getString("detail_no"));
        info.setDetailId(dynamicObject.getString("detail_id"));
        info.setOfdJson(dynamicObject.getString("ofd_json"));
        info.setMatch_is_defect(dynamicObject.getString("match_is_defect"));
        info.setMatch_defect_desc(dynamicObject.getString("match_defect_desc"));
        info.setMd5(dynamicObject.getString("md5"));
        info.setUploadExpMsg(dynamicObject.getString("upload_exp_msg"));
        info.setExpmsg(dynamicObject.getString("exp_msg"));
        // Date columns are converted to java.time types through LocalDateUtil. transDate keeps
        // only the date part.
        info.setCompleteTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("complete_time")));
        info.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        // refid is read with getLong even though packDetailInfo writes it as a string.
        info.setRefid(dynamicObject.getLong("refid"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        //可能出现null空部分方法
        String matchFlag = dynamicObject.getString("match_flag");
        // Each text-stored integer field is parsed only when non-empty and otherwise left unset on
        // the domain object. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (!EBGStringUtils.isEmpty(matchFlag)) {
            info.setMatchFlag(Integer.parseInt(matchFlag));
        }
        String status = dynamicObject.getString("status");
        if (!EBGStringUtils.isEmpty(status)) {
            info.setStatus(Integer.parseInt(status));
        }
        String uploadFlag = dynamicObject.getString("upload_flag");
        if (!EBGStringUtils.isEmpty(uploadFlag)) {
            info.setUploadFlag(Integer.parseInt(uploadFlag));
        }
        String redo = dynamicObject.getString("upload_redo");
        if (!EBGStringUtils.isEmpty(redo)) {
            info.setUploadRedo(Integer.parseInt(redo));
        }
        // queryFlag stays a string in both directions, so it needs no parsing.
        info.setQueryFlag(dynamicObject.getString("query_flag"));
        return info;
    }

    /**
     * Fills a row from the domain object. A null row means insert: a new row is created and
     * createtime is stamped once. Otherwise the id is copied so the update targets the loaded row.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, DownloadListDetail info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(DETAILINFO_ENTITY);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());
        }
        // 可能存在null
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        // modifytime is set to the current time on every pack, for inserts and updates alike.
        dynamicObject.set("modifytime", new Date());

        dynamicObject.set("exp_msg", info.getExpmsg());

        dynamicObject.set("bank_file_path", info.getBankFilePath());
        dynamicObject.set("file_name", info.getFileName());
        dynamicObject.set("upload_file_name", info.getUploadFileName());
        dynamicObject.set("file_link", info.getFileLink());
        dynamicObject.set("custom_id", info.getCustomNo());

        dynamicObject.set("detail_no", info.getDetailNo());
        // matchFlag, refid, uploadFlag and status are turned into strings with toString, so each
        // must be non-null on the domain object or packing throws NullPointerException.
        dynamicObject.set("match_flag", info.getMatchFlag().toString());
        dynamicObject.set("detail_id", info.getDetailId());
        dynamicObject.set("md5", info.getMd5());
        dynamicObject.set("query_flag",info.getQueryFlag());
        dynamicObject.set("refid", info.getRefid().toString());
        dynamicObject.set("upload_flag", info.getUploadFlag().toString());
        // upload_redo is set as the Integer itself, while the mapper reads it back as a string and
        // parses it.
        dynamicObject.set("upload_redo", info.getUploadRedo());
        dynamicObject.set("upload_exp_msg", info.getUploadExpMsg());
        dynamicObject.set("exp_msg", info.getExpmsg());
        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus().toString());
        // OFD相关字段
        dynamicObject.set("ofd_json", info.getOfdJson());
        dynamicObject.set("match_is_defect", info.getMatch_is_defect());
        dynamicObject.set("match_defect_desc", info.getMatch_defect_desc());

        // 关联银行登录、银行版本和银行账号
        BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);
        BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
        // The bank version is looked up by the version id held on the domain object, and the
        // loaded record is stored as the reference.
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);
        BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
        // The account is resolved by account number and customer number. Whatever the lookup
        // returns, including null, is stored as the reference.
        DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo());
        dynamicObject.set("acc_no", bankAcct);
        return dynamicObject;
    }

    /**
     * Moves every row whose custom_id equals customId to newCustomId in one batch update.
     */
    public void update(String customId, String newCustomId) {
        // Loads every row with the old customer id through the array-returning findOneById
        // overload, which filters on custom_id.
        DynamicObject[] dynamicObject = this.findOneById(customId);
        for (DynamicObject row : dynamicObject) {
            row.set("custom_id", newCustomId);
        }
        // With no matching rows, an empty array is passed to update.
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * Despite its name, this overload filters on custom_id and returns every matching row as an
     * array.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", customID);
        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * Looks up the row whose detail_no equals the given number and returns it raw.
     */
    public DynamicObject selectByReceiptNo(String receiptNo) {
        QFilter filter = new QFilter("detail_no", "=", receiptNo);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    public void deleteBatchByRefIds(List<Long> ids) {

        if (ids == null || ids.size() == 0) {
            return;
        }

        // Batch ids are converted to text because refid is stored as a string, so a numeric
        // in-filter would not compare like for like.
        List<String> deleteRefIds = ids.stream().map(o -> Long.toString(o)).collect(Collectors.toList());

        QFilter filter = new QFilter("refid", "in", deleteRefIds);

        // Removes every detail row of the given batches in one delete call. A null or empty list
        // returns without deleting.
        DeleteServiceHelper.delete(DETAILINFO_ENTITY, filter.toArray());
    }

    public DynamicObject[] findBatchByRefIds(List<Long> refIds) {

        // Unlike the list finders, this returns null instead of an empty array for a null or empty
        // input, so callers must check for null.
        if (refIds == null || refIds.size() == 0) {
            return null;
        }

        List<String> deleteRefIds = refIds.stream().map(o -> Long.toString(o)).collect(Collectors.toList());

        // Same string conversion of batch ids as deleteBatchByRefIds, so both methods select the
        // same rows for the same input.
        QFilter filter = new QFilter("refid", "in", deleteRefIds);

        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                filter.toArray());

    }
}
