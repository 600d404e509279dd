/*
 * Reads and writes daily receipt summary rows of entity receipt_ebc_info as EBCReceiptInfo models.
 * toInfo maps a loaded row to the model, and pack copies the model onto a new or loaded row; the
 * lookup, save and update all go through these two. Dates cross in both directions through
 * LocalDateUtil. Counts and the completed flag are written from the model and read back as text
 * parsed by toInt.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;

/**
 * 回单日汇总: one row per tenant, bank version and receipt date.
 */
@Component
public class EBCReceiptInfoRepository {

    private static final String ENTITY_NAME = "receipt_ebc_info";

    /**
     * toInfo reads each of these columns, so this list and the mapping in toInfo have to stay in
     * step.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,batch_no,trans_date,bank_version_id,receipt_acnt_num,task_num,file_num,"
            + "custom_id,compeleted_flag,createtime,modifytime";

    /**
     * The first row for the tenant, version and date, or null.
     */
    public EBCReceiptInfo findByCustomIdAndTransDateAndBankVersionId(String customId, LocalDate transDate, String bankVersionId) {
        // The date goes through the same localDate2Date conversion that pack uses when writing
        // trans_date, so a row saved for a date is found by that date.
        QFilter filter = QFilter.of("custom_id=? and trans_date=? and bank_version_id=?",
                customId, LocalDateUtil.localDate2Date(transDate), bankVersionId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_ALL_PROPERTIES, filter.toArray());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return toInfo(dynamicObjects[0]);
    }

    public EBCReceiptInfo save(EBCReceiptInfo info) {
        // The saved object, converted back by toInfo, carries the stored values, including the id
        // the row received on saving.
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[]{pack(null, info)});
        return toInfo(result[0]);
    }

    /**
     * Updates the stored row with the info's id; an info whose id is not stored is saved as new.
     */
    public void update(EBCReceiptInfo info) {
        // A null id skips the lookup and goes straight to save, so an unsaved info is inserted
        // rather than queried with a null id.
        DynamicObject dynamicObject = info.getId() == null ? null
                : BusinessDataServiceHelper.loadSingle(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{new QFilter("id", "=", info.getId())});
        if (dynamicObject == null) {
            save(info);
            return;
        }
        SaveServiceHelper.update(new DynamicObject[]{pack(dynamicObject, info)});
    }

    private EBCReceiptInfo toInfo(DynamicObject dynamicObject) {
        EBCReceiptInfo info = new EBCReceiptInfo();
        info.setId(dynamicObject.getLong("id"));
        info.setBatchNo(dynamicObject.getString("batch_no"));
        info.setEbcTransDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("trans_date")));
        info.setBankVersionId(dynamicObject.getString("bank_version_id"));
        // Counts are read as text: null or "" gives 0, "12" gives 12, and non-numeric text makes
        // toInt throw NumberFormatException.
        info.setReceiptAcntNum(toInt(dynamicObject.getString("receipt_acnt_num")));
        info.setTaskNum(toInt(dynamicObject.getString("task_num")));
        info.setFileNum(toInt(dynamicObject.getString("file_num")));
        info.setCustomNo(dynamicObject.getString("custom_id"));
        info.setCompeletedFlag(toInt(dynamicObject.getString("compeleted_flag")));
        info.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        info.setModifytime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("modifytime")));
        return info;
    }

    private DynamicObject pack(DynamicObject dynamicObject, EBCReceiptInfo info) {
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            // createtime is set only when a new entity is made; on update the loaded value stays,
            // because pack writes createtime nowhere else.
            dynamicObject.set("createtime", new Date());
        }
        dynamicObject.set("batch_no", info.getBatchNo());
        dynamicObject.set("trans_date", LocalDateUtil.localDate2Date(info.getEbcTransDate()));
        dynamicObject.set("bank_version_id", info.getBankVersionId());
        dynamicObject.set("receipt_acnt_num", info.getReceiptAcntNum());
        dynamicObject.set("task_num", info.getTaskNum());
        dynamicObject.set("file_num", info.getFileNum());
        dynamicObject.set("custom_id", info.getCustomNo());
        dynamicObject.set("compeleted_flag", info.getCompeletedFlag());
        // Only a null modifytime becomes the current time. An info read through toInfo carries its
        // stored time, so updating it without changing that field writes the same time back.
        dynamicObject.set("modifytime", info.getModifytime() == null ? new Date() : LocalDateUtil.localDateTime2Date(info.getModifytime()));
        return dynamicObject;
    }

    private static int toInt(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
