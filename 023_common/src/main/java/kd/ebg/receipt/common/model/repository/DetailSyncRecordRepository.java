/*
 * Reads the pull records of one tenant and account over a date range and maps each row to a
 * DetailSyncRecord. Dates cross the storage boundary through LocalDateUtil: the range bounds
 * become Date for the filter, and stored dates become LocalDate or LocalDateTime again.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.DetailSyncRecord;

/**
 * 交易明细同步记录: one row per pull of an account's transaction details for a date.
 */
@Component
public class DetailSyncRecordRepository {

    private static final String ENTITY_NAME = "aqap_detail_sync_record";

    private static final String SELECT_ALL_PROPERTIES = "id,custom_id,bank_version_id,bank_login_id,acc_no,sync_date,detail_count,createtime";

    /**
     * Both dates are inclusive. No match gives an empty list.
     */
    public List<DetailSyncRecord> findByCustomIDAndAccNoAndSyncDateBetween(String customID, String accNo, LocalDate startDate, LocalDate endDate) {
        List<DetailSyncRecord> records = new ArrayList<>(16);
        // Both bounds use >= and <=, so a startDate equal to endDate selects that single day.
        QFilter filter = QFilter.of("custom_id=? and acc_no=? and sync_date>=? and sync_date<=?",
                customID, accNo, LocalDateUtil.localDate2Date(startDate), LocalDateUtil.localDate2Date(endDate));
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        // A null collection also yields the empty list.
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                records.add(toRecord(collection.get(i)));
            }
        }
        return records;
    }

    private DetailSyncRecord toRecord(DynamicObject dynamicObject) {
        DetailSyncRecord record = new DetailSyncRecord();
        record.setId(dynamicObject.getLong("id"));
        record.setCustomID(dynamicObject.getString("custom_id"));
        record.setBankVersionID(dynamicObject.getString("bank_version_id"));
        record.setBankLoginID(dynamicObject.getString("bank_login_id"));
        record.setAccNo(dynamicObject.getString("acc_no"));
        record.setSyncDate(LocalDateUtil.date2LocalDate(dynamicObject.getDate("sync_date")));
        // The count is read as text so that both numeric and text values load.
        String count = dynamicObject.getString("detail_count");
        // Null or empty text gives 0 and "12" gives 12; text that is not a number makes
        // Integer.parseInt throw NumberFormatException, which ends the whole query call.
        record.setDetailCount(count == null || count.isEmpty() ? 0 : Integer.parseInt(count));
        record.setCreatetime(LocalDateUtil.date2LocalDateTime(dynamicObject.getDate("createtime")));
        return record;
    }
}
