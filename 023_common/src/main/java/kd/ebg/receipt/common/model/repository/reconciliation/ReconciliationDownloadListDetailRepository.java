/*
 * Maps reconciliation detail records between the ReconciliationDetail model and the
 * reconciliation_detail platform entity, and offers save, update, delete and query operations over
 * them. Writes go through packDetailInfo, which copies model fields onto a new or loaded
 * DynamicObject and resolves the bank login, bank version and, for some bank versions, account
 * references. Reads go through toReconciliationDetail, which turns loaded rows back into models.
 * refid, status and upload_flag are stored as strings, so queries turn their numeric arguments
 * into strings before comparing. Paged queries load one sorted page and count the total with a
 * second query over the same filters.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;

/**
 * 电子回单对账文件下载明细
 */
@Component
public class ReconciliationDownloadListDetailRepository {
    /**
     * Entity name used by every load, query, save and delete in this repository.
     */
    private static final String DETAILINFO_ENTITY = "reconciliation_detail";
    /**
     * Field list loaded by every read; the dotted names pull the number of the referenced bank
     * version, bank login and account. toReconciliationDetail reads fields by these names, so a
     * field mapped there must also be listed here or it will not be loaded.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,org,bank_version.number,bank_login.number," +
            "acc_no.number,bank_file_path," +
            "file_name,upload_file_name,file_link,custom_id," +
            "complete_time,upload_time,refid,upload_flag," +
            "upload_redo,upload_exp_msg,exp_msg,trans_date,status,modifytime,createtime,reconciliation_no,year_month,protocol_no,feed_result";


    /**
     * Inserts one detail: packDetailInfo with a null object builds a new entity and stamps
     * createtime. The first object returned by the save call is converted back, so the result
     * reflects what was stored rather than the argument.
     */
    public ReconciliationDetail save(ReconciliationDetail reconciliationDetail) {
        DynamicObject dynamicObject = packDetailInfo(null, reconciliationDetail);
        DynamicObject[] resultArray = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return toReconciliationDetail(resultArray[0]);
    }

    /**
     * Loads the stored row by id and overlays every mapped field from the model. If no row
     * matches, findOneById yields null and packDetailInfo builds a new object instead, which is
     * then passed to update.
     */
    public void update(ReconciliationDetail reconciliationDetail) {
        DynamicObject dynamicObject = findOneById(reconciliationDetail.getId());
        dynamicObject = packDetailInfo(dynamicObject, reconciliationDetail);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Batch form of update: one load for all ids, then each loaded row is overlaid with the model
     * that has the same id. Collectors.toMap throws IllegalStateException if two details share an
     * id, so the list must hold distinct ids.
     */
    public void updateAll(List<ReconciliationDetail> reconciliationDetails) {
        List<Long> ids = reconciliationDetails.stream().map(o -> o.getId()).collect(Collectors.toList());
        Map<Long, ReconciliationDetail> listDetailMap = reconciliationDetails.stream().collect
                (Collectors.toMap(item -> item.getId(), item -> item));

        DynamicObject[] dynamicObjects = batchFindById(ids);
        // Rows whose id is not in the map are left unchanged and still passed to update; each
        // loaded id comes from the input list, so normally every row is overlaid.
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Long id = dynamicObject.getLong("id");
            if (listDetailMap.containsKey(id)) {
                ReconciliationDetail detail = listDetailMap.get(id);
                dynamicObject = packDetailInfo(dynamicObject, detail);
                dynamicObjects[i] = dynamicObject;
            }
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * Loads full entities for the given ids with a single "id in" filter; the result can be
     * modified and passed to an update call.
     */
    public DynamicObject[] batchFindById(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);

        return BusinessDataServiceHelper
                .load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * A null id is ignored, so no delete is issued.
     */
    public void deleteById(Long id) {
        if (id != null) {
            QFilter filter = QFilter.of("id=?", id);
            DeleteServiceHelper.delete(DETAILINFO_ENTITY, filter.toArray());
        }
    }

    /**
     * Deletes by primary key through the entity type; a null or empty list returns before the
     * metadata lookup.
     */
    public void deleteAllByIds(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(DETAILINFO_ENTITY);
        DeleteServiceHelper.delete(dt, ids.toArray());
    }

    public void delete(ReconciliationDetail reconciliationDetail) {
    }

    /**
     * Loads one full entity by id; same query as findOneById(long), built with the QFilter
     * constructor instead of a parsed expression.
     */
    public DynamicObject selectById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        
    }

    /**
     * refid is stored as a string, so the task id is turned into a string; uploadFlag must be
     * non-null because toString is called on it.
     */
    public DynamicObject[] findByTaskIdAndUploadFlag(long taskId, Long uploadFlag) {
        QFilter filter = QFilter.of("refid=? and upload_flag = ?", String.valueOf(taskId), uploadFlag.toString());
        return BusinessDataServiceHelper
                .load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * Inserts all details in one save call; a null or empty list does nothing. Each element goes
     * through packDetailInfo with a null object, so each gets a new entity and its own createtime.
     */
    public void saveAll(List<ReconciliationDetail> reconciliationDetails) {
        if (reconciliationDetails == null || reconciliationDetails.size() == 0) {
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[reconciliationDetails.size()];
        for (int i = 0; i < reconciliationDetails.size(); i++) {
            ReconciliationDetail detail = reconciliationDetails.get(i);
            DynamicObject dynamicObject = packDetailInfo(null, detail);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Returns null when no row has this id, since the mapper is only called on a loaded object.
     */
    public ReconciliationDetail findById(long id) {
        DynamicObject dynamicObject = findOneById(id);
        if (dynamicObject != null) {
            return toReconciliationDetail(dynamicObject);
        }
        return null;
    }

    /**
     * Loads the editable entity for one id; update uses it as the base to overlay.
     */
    public DynamicObject findOneById(long id) {
        QFilter filter = QFilter.of("id=?", id);
        return BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

    /**
     * refid must be non-null as toString is called on it; the value is written between quotes
     * because the stored column is a string.
     */
    public List<ReconciliationDetail> findByRefid(Long refid) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid='" + refid.toString() + "'");
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        // A null or empty result leaves the list empty, so callers get an empty list, never null;
        // the same holds for the list queries below.
        if (collection == null || collection.isEmpty()) {

        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }



    /**
     * Returns rows whose refid is in the list, narrowed to one account number when accNo is
     * non-empty. An empty or null list returns an empty list before packInOfStrByList could build
     * an empty "in ()" clause.
     */
    public List<ReconciliationDetail> findByRefidInAndAccNo(List<Long> refid, String accNo) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return reconciliationDetails;
        }
        // Ids become strings because the refid column holds strings.
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter[] qFilters;
        if (StringUtils.isNotEmpty(accNo)) {
            QFilter accNoFilter = QFilter.of("acc_no.number=?", accNo);
            qFilters = new QFilter[]{filter, accNoFilter};
        } else {
            qFilters = new QFilter[]{filter};
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters);
        if (collection == null || collection.isEmpty()) {

        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Same as the account-based lookup but narrows by protocol number; the one-filter array is
     * replaced by a two-filter array only when protocolNo is non-empty.
     */
    public List<ReconciliationDetail> findByRefidsAndProtocolNo(List<Long> refid, String protocolNo) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return reconciliationDetails;
        }
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        QFilter[] qFilters ;
        qFilters = new QFilter[]{filter};
        if (StringUtils.isNotEmpty(protocolNo)) {
            QFilter protocolFilter = QFilter.of("protocol_no=?", protocolNo);
            qFilters = new QFilter[]{filter, protocolFilter};
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, qFilters);
        if (collection == null || collection.isEmpty()) {

        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Returns all rows for the given refids with no further filter; a null or empty list yields an
     * empty list.
     */
    public List<ReconciliationDetail> findByRefids(List<Long> refid) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        if (refid == null || refid.size() == 0) {
            return reconciliationDetails;
        }
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,new
                QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {

        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Returns one page of rows for the refids, optionally narrowed by account number. The page
     * rows are loaded with the requested sort, and the total comes from a separate id-only query
     * over the same filters. pageRequest and its sort are read before the empty-refid check, so
     * they must be non-null even when an empty page is returned.
     */
    public Page<ReconciliationDetail> findByRefidInAndAccNoPage(List<Long> refid, String accNo, Pageable pageRequest) {
        PageImpl impl = new PageImpl();
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        int page = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();  // 排序

        Sort sort = pageRequest.getSort();
        List<Sort.Order> orders = sort.toList();

        if (refid == null || refid.size() == 0) {
            return impl;
        }

        // Builds the order clause from the sort orders, with a comma after all but the last. For
        // orders createtime descending then id ascending the text is "createtime desc,id asc"; no
        // orders give an empty string.
        for (int i = 0; i < orders.size(); i++) {
            if (i == orders.size() - 1) {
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
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter qFilters[] = null;
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        if (StringUtils.isNotEmpty(accNo)) {
            QFilter accNoFilter = QFilter.of("acc_no.number=?", accNo);
            qFilters = new QFilter[]{filter, accNoFilter};
        } else {
            qFilters = new QFilter[]{filter};
        }
        // Loads only the requested page; page number and size are passed unchanged from the
        // Pageable.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                qFilters, orderBy.toString(),
                page, pageSize);

        // The count query selects only id with the same filters and no order; try-with-resources
        // closes the DataSet on every path.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                DETAILINFO_ENTITY, "id", qFilters, "")) {
            // If the page load returns null, the empty PageImpl built at the start is returned and
            // the count is not taken.
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
                    reconciliationDetails.add(reconciliationDetail);
                }
                long total = ds.count("id", false);
                impl = new PageImpl(reconciliationDetails, pageRequest, total);
            }

        }
        return impl;
    }

    /**
     * Paged lookup like findByRefidInAndAccNoPage, with an extra optional protocol number filter.
     * pageRequest and its sort must be non-null, as they are read before the empty-refid check.
     */
    public Page<ReconciliationDetail> findByRefidInAndAccNoAndProtocolNoPage(List<Long> refid, String accNo,String protocolNo, Pageable pageRequest) {
        PageImpl impl = new PageImpl();
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        int page = pageRequest.getPageNumber();
        int pageSize = pageRequest.getPageSize();
        StringBuilder orderBy = new StringBuilder();  // 排序

        Sort sort = pageRequest.getSort();
        List<Sort.Order> orders = sort.toList();

        if (refid == null || refid.size() == 0) {
            return impl;
        }

        // Same order clause building as in findByRefidInAndAccNoPage: properties with asc or desc,
        // joined by commas.
        for (int i = 0; i < orders.size(); i++) {
            if (i == orders.size() - 1) {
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
        List<String> refidList = refid.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter qFilters[] = null;
        // The refid filter is always present; account and protocol filters are added only when
        // their value is non-empty, giving one to three filters.
        List<QFilter> qFilterList = new ArrayList<>(3);
        QFilter filter = QFilter.of(packInOfStrByList("refid", refidList));
        qFilterList.add(filter);
        if (StringUtils.isNotEmpty(accNo)) {
            QFilter accNoFilter = QFilter.of("acc_no.number=?", accNo);
            qFilterList.add(accNoFilter);
        }
        if (StringUtils.isNotEmpty(protocolNo)) {
            QFilter protocolFilter = QFilter.of("protocol_no=?", protocolNo);
            qFilterList.add(protocolFilter);
        }
        qFilters = qFilterList.toArray(new QFilter[qFilterList.size()]);

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,
                qFilters, orderBy.toString(),
                page, pageSize);

        // The total counts rows matching every applied filter, not only the rows on this page.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                DETAILINFO_ENTITY, "id", qFilters, "")) {
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    ReconciliationDetail reconciliationDetail = toReconciliationDetail(dynamicObject);
                    reconciliationDetails.add(reconciliationDetail);
                }
                long total = ds.count("id", false);
                impl = new PageImpl(reconciliationDetails, pageRequest, total);
            }

        }
        return impl;
    }

    /**
     * Returns finished rows, status equal to the FINISH id, whose upload flag is in the given
     * list; uploadFlags must be non-null as it is streamed directly.
     */
    public List<ReconciliationDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("status=?", String.valueOf(TaskStatusEnum.FINISH.getId()));
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        QFilter uploadFilter = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,new
                QFilter[]{filter, uploadFilter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Builds an "in" expression with each value quoted. For field "refid" and values 5 and 7 the
     * result is "refid in ('5','7')"; an empty list gives "refid in ()".
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");
            if (i < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Rows for one refid whose upload flag is in the list; the flags become strings because the
     * column stores strings. uploadFlags must be non-null.
     */
    public List<ReconciliationDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        QFilter filter = QFilter.of("refid=?", refid);
        List<String> uploads = uploadFlags.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());

        QFilter uploadFilter = QFilter.of(packInOfStrByList("upload_flag", uploads));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES,new
                QFilter[]{filter, uploadFilter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Rows for one refid with the given status; status is turned into a string to match the stored
     * column.
     */
    public List<ReconciliationDetail> findByRefidAndStatus(String refid, Integer status) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("refid=? and status=?", refid, String.valueOf(status));
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Exact match on customer id, bank version number, bank login number and transaction date; the
     * version and login arguments are compared against the referenced numbers, not entity ids.
     */
    public List<ReconciliationDetail> findByCustomIdAndBankVersionAndBankLoginIdAndTransDate(String customId,
                                                                                             String bankVersionId,
                                                                                             String bankLoginId,
                                                                                             LocalDate transDate) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and bank_login.number=? and trans_date=?",
                customId, bankVersionId, bankLoginId, transDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Rows whose refid is in the list and whose status equals the given value; a null or empty
     * list returns an empty list.
     */
    public List<ReconciliationDetail> findByRefidInAndStatus(List<Long> refids, Integer status) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);
        if (refids == null || refids.size() == 0) {
            return reconciliationDetails;
        }

        List<String> refidList = refids.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());

        QFilter refidFilter = QFilter.of(packInOfStrByList("refid", refidList));

        QFilter statusFilter = new QFilter("status", "=", String.valueOf(status));

        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{refidFilter, statusFilter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Rows carrying this reconciliation number; any number of rows may match.
     */
    public List<ReconciliationDetail> findByReconciliationNo(String reconciliationNo) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter2 = new QFilter("reconciliation_no", "=", reconciliationNo);

        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter2});

        if (collection == null || collection.isEmpty()) {

        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }

        return reconciliationDetails;
    }

    /**
     * refid must be non-null as toString is called on it. If no row matches, loadSingle gives null
     * and the mapper passes the null through.
     */
    public ReconciliationDetail findByRefidAndFileName(Long refid, String fileName) {
        QFilter filter = QFilter.of("refid=? and file_name=?", refid.toString(), fileName);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
        return toReconciliationDetail(dynamicObject);
    }

    /**
     * Exact match on customer id, bank version number and transaction date.
     */
    public List<ReconciliationDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersion,
                                                                               LocalDate transDate) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date=?"
                , customId, bankVersion, transDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Transaction date range is inclusive at both ends. The query passes no sort, so rows come in
     * whatever order the query service returns.
     */
    public List<ReconciliationDetail> findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String customId, String bankVersion,
                                                                                                        LocalDate startDate, LocalDate endDate) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date>=? and trans_date<=?"
                , customId, bankVersion, startDate, endDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * refid and status must be non-null as toString is called on both; both are compared as
     * strings.
     */
    public List<ReconciliationDetail> findByRefidAndFileNameAndStatus(Long refid, String fileName, Integer status) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("refid=? and file_name=? and status=?", refid.toString(), fileName, status.toString());
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Rows with this file name and status; status must be non-null.
     */
    public List<ReconciliationDetail> findByFileNameAndStatus(String fileName, Integer status) {
        List<ReconciliationDetail> reconciliationDetails = new ArrayList<>(16);

        QFilter filter = QFilter.of("file_name=? and status=?", fileName, status.toString());
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
        } else {
            for (int i = 0; i < collection.size(); i++) {
                ReconciliationDetail reconciliationDetail = toReconciliationDetail(collection.get(i));
                reconciliationDetails.add(reconciliationDetail);
            }
        }
        return reconciliationDetails;
    }

    /**
     * Turns a loaded row back into a model; null input gives null, which findByRefidAndFileName
     * relies on.
     */
    private ReconciliationDetail toReconciliationDetail(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        ReconciliationDetail info = new ReconciliationDetail();

        info.setId(dynamicObject.getLong("id"));
        info.setBankLoginId(dynamicObject.getString("bank_login.number"));
        info.setBankVersionId(dynamicObject.getString("bank_version.number"));
        // The account number is read only for bank versions that reconcile by account, mirroring
        // packDetailInfo, which sets acc_no only under the same check.
        if (RequestContextUtils.isAccNoOfReconciliationByBank(info.getBankVersionId())) {
            info.setAccNo(dynamicObject.getString("acc_no.number"));
        }
        info.setBankFilePath(dynamicObject.getString("bank_file_path"));
        info.setFileName(dynamicObject.getString("file_name"));
        info.setUploadFileName(dynamicObject.getString("upload_file_name"));
        info.setFileLink(dynamicObject.getString("file_link"));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setUploadExpMsg(dynamicObject.getString("upload_exp_msg"));
        info.setExpmsg(dynamicObject.getString("exp_msg"));

        info.setCompleteTime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("complete_time")));
        info.setTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setRefid(dynamicObject.getLong("refid"));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));

        // status, upload_flag and upload_redo are read as strings and parsed to integers; an empty
        // value leaves the model field unset rather than failing in parseInt.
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
        info.setReconciliationNo(dynamicObject.getString("reconciliation_no"));
        info.setYearMonth(dynamicObject.getString("year_month"));
        info.setReconciliationProtocolNo(dynamicObject.getString("protocol_no"));
        info.setFeedResult(dynamicObject.getString("feed_result"));

        return info;
    }

    /**
     * Copies the model onto an entity for saving. A null object means a new row: a fresh entity is
     * made and createtime stamped. Otherwise the loaded row keeps its createtime and has its id
     * reset from the model. modifytime is stamped on every call.
     */
    private DynamicObject packDetailInfo(DynamicObject dynamicObject, ReconciliationDetail info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject(DETAILINFO_ENTITY);
            dynamicObject.set("createtime", new Date());
        } else {
            dynamicObject.set("id", info.getId());
        }
        dynamicObject.set("complete_time", LocalDateUtil.localDateTime2Date(info.getCompleteTime()));
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("exp_msg", info.getExpmsg());
        dynamicObject.set("bank_file_path", info.getBankFilePath());
        dynamicObject.set("file_name", info.getFileName());
        dynamicObject.set("upload_file_name", info.getUploadFileName());
        dynamicObject.set("file_link", info.getFileLink());
        dynamicObject.set("custom_id", info.getCustomNo());
        // refid, upload_flag and status are written as strings, which is why every query compares
        // them as strings; all three must be non-null here, as toString is called on them.
        dynamicObject.set("refid", info.getRefid().toString());
        dynamicObject.set("upload_flag", info.getUploadFlag().toString());
        dynamicObject.set("upload_redo", info.getUploadRedo());
        dynamicObject.set("upload_exp_msg", info.getUploadExpMsg());
        dynamicObject.set("exp_msg", info.getExpmsg());
        Date transDate = LocalDateUtil.localDate2Date(info.getTransDate());
        dynamicObject.set("trans_date", transDate);
        dynamicObject.set("status", info.getStatus().toString());
        // org is always taken from the current request context, overwriting any stored value on
        // update.
        dynamicObject.set("org",RequestContext.get().getOrgId());
        // year_month is a four-digit year followed by a two-digit month, so a March transaction
        // date gives a value ending in 03. With no transaction date the field is left as it was:
        // unset for a new row, unchanged on update.
        if (info.getTransDate() != null) {
            String yearMonth = LocalDateUtil.formatDate(info.getTransDate(), "yyyyMM");
            dynamicObject.set("year_month", yearMonth);
        }
        dynamicObject.set("reconciliation_no", info.getReconciliationNo());
        dynamicObject.set("protocol_no", info.getReconciliationProtocolNo());
        dynamicObject.set("feed_result", info.getFeedResult());
        // The bank login reference is resolved from the login id together with the customer
        // number, so both must match an existing login for the reference to be set.
        BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();
        BankLoginKey bankLoginKey = new BankLoginKey();
        bankLoginKey.setBankLoginId(info.getBankLoginId());
        bankLoginKey.setCustomId(info.getCustomNo());
        DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(bankLoginKey);
        dynamicObject.set("bank_login", bankLogin);

        BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
        DynamicObject bankVersion = bankVersionRepository.loadDynamicObjectByBankVersionID(info.getBankVersionId());
        dynamicObject.set("bank_version", bankVersion);

        // The account reference is resolved from account number and customer number only for bank
        // versions that reconcile by account; for other versions acc_no is left untouched.
        if (RequestContextUtils.isAccNoOfReconciliationByBank(info.getBankVersionId())) {//获取账号信息
            BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
            DynamicObject bankAcct = bankAcntRepository.findDataByAccNoAndCustomId(info.getAccNo(), info.getCustomNo());
            dynamicObject.set("acc_no", bankAcct);
        }


        return dynamicObject;
    }

    /**
     * Rewrites the customer id on every row that carries customId, then updates them in one call;
     * with no matching rows an empty array is passed to update.
     */
    public void update(String customId, String newCustomId) {
        DynamicObject[] dynamicObject = findOneById(customId);
        for (DynamicObject detail : dynamicObject) {
            detail.set("custom_id",newCustomId);
        }
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * Despite taking a customer id, this loads every row whose custom_id matches, as an array of
     * editable entities.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", customID);
        return BusinessDataServiceHelper.load(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, filter.toArray());
    }

}
