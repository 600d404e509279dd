/*
 * Stores and loads ReceiptJson rows through BusinessDataServiceHelper, SaveServiceHelper and
 * DeleteServiceHelper. Every write goes through pack, which builds a new entity when given null or
 * fills a loaded one, and every read goes through toReceiptJson; the model's customNo maps to the
 * custom_id column. update reloads the row by id first and falls back to save, so it works whether
 * or not the record is stored.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;

/**
 * 回单匹配字段JSON: one row per receipt detail, keyed by the detail id as text.
 */
@Component
public class EBCReceiptInfoJsonRepository {

    private static final String ENTITY_NAME = "receipt_info_json";

    private static final String SELECT_ALL_PROPERTIES = "id,receipt_detail_id,json,custom_id,createtime,modifytime";

    /**
     * Returns the saved record with its id.
     */
    public ReceiptJson save(ReceiptJson info) {
        // Passing null makes pack build a fresh entity, so any id on info is ignored and a new row
        // is always written.
        DynamicObject dynamicObject = pack(null, info);
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // The new id exists only on the saved entity, so the result is read back from result[0]
        // rather than returned from info.
        return toReceiptJson(result[0]);
    }

    /**
     * Saves all new rows in one batch; null or empty input does nothing.
     */
    public void saveAll(List<ReceiptJson> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            // Each entry becomes a new row, as in save; ids on the inputs are ignored and the new
            // ids are not written back to them.
            dynamicObjects[i] = pack(null, infos.get(i));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Updates the stored row with the record's id; a record whose id is not stored is saved as new.
     */
    public void update(ReceiptJson info) {
        // A null id and an id with no stored row both lead to save, which inserts a new row under
        // a new id.
        DynamicObject dynamicObject = info.getId() == null ? null : findOneById(info.getId());
        if (dynamicObject == null) {
            save(info);
            return;
        }
        // Packing into the loaded entity keeps its id and createtime and refreshes the other
        // fields.
        SaveServiceHelper.update(new DynamicObject[]{pack(dynamicObject, info)});
    }

    public ReceiptJson findById(Long id) {
        // A null id returns null without querying.
        if (id == null) {
            return null;
        }
        DynamicObject dynamicObject = findOneById(id);
        return dynamicObject == null ? null : toReceiptJson(dynamicObject);
    }

    /**
     * The first row of that detail, or null.
     */
    public ReceiptJson findByReceiptDetailId(String receiptDetailId) {
        // Several rows may share one detail id; the one returned is whichever the load puts first.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES,
                new QFilter[]{new QFilter("receipt_detail_id", "=", receiptDetailId)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return toReceiptJson(dynamicObjects[0]);
    }

    public void delete(ReceiptJson info) {
        // A null record or one without an id is ignored.
        if (info != null && info.getId() != null) {
            deleteById(info.getId());
        }
    }

    public void deleteById(long id) {
        // Deletes by filter, so no entity is loaded first.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Deletes every row of the given details; null or empty input does nothing.
     */
    public void batchDeleteByDetailIds(List<String> detailIds) {
        if (detailIds == null || detailIds.isEmpty()) {
            return;
        }
        // One delete with an "in" filter covers all the given ids.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("receipt_detail_id", "in", detailIds)});
    }

    private DynamicObject findOneById(long id) {
        // findById and update treat a null result as no stored row.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, SELECT_ALL_PROPERTIES,
                new QFilter[]{new QFilter("id", "=", id)});
    }

    private ReceiptJson toReceiptJson(DynamicObject dynamicObject) {
        ReceiptJson info = new ReceiptJson();
        info.setId(dynamicObject.getLong("id"));
        info.setReceiptDetailId(dynamicObject.getString("receipt_detail_id"));
        info.setJson(dynamicObject.getString("json"));
        // custom_id is read into customNo, the reverse of what pack writes.
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        return info;
    }

    /**
     * A null entity means a new row, which gets createtime; modifytime is set on every call.
     */
    private DynamicObject pack(DynamicObject dynamicObject, ReceiptJson info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            // A createtime already on the record is kept; otherwise the current time is used.
            dynamicObject.set("createtime", info.getCreatetime() == null ? new Date() : LocalDateUtil.localDateTime2Date(info.getCreatetime()));
        }
        dynamicObject.set("receipt_detail_id", info.getReceiptDetailId());
        dynamicObject.set("json", info.getJson());
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("modifytime", new Date());
        return dynamicObject;
    }
}
