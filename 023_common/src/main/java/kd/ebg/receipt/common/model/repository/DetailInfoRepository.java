/*
 * Reads bank transaction detail rows from aqap_bd_detailinfo and writes receipt numbers back onto
 * them. The two finders apply the same filter shape and convert each row to a DetailInfo through
 * transDetailInfo. They keep only enabled rows not flagged as key repeats, with both date bounds
 * inclusive. updateBatchReceiptNo expects DetailInfo objects whose ids came from those finders,
 * reloads the rows by id and saves the new receipt numbers. countDetailByAccNoAndTransDate counts
 * the same kind of rows for one account on one day.
 */
package kd.ebg.receipt.common.model.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

/**
 * 单据明细数据访问接口
 */
@Component
public class DetailInfoRepository {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailInfoRepository.class);

    private static final String DETAILINFO_ENTITY = "aqap_bd_detailinfo";

    /**
     * trans_date, enable and is_key_repeat are only filtered on, not selected, so DetailInfo never
     * carries them.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,acc_no,bank_login_id,bank_name,bank_version_id,credit_amount,currency,custom_id,debit_amount,receipt_no";

    public List<DetailInfo> findByBankVersionIDAndTransDateBetween(String bankVersionID, LocalDate startDate, LocalDate endDate) {
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        // Both date bounds are inclusive, and rows with is_key_repeat = '1' are left out.
        QFilter filter = QFilter.of("bank_version_id=? and trans_date>=? and trans_date<=? and enable='1' and is_key_repeat!='1'", bankVersionID, startDate, endDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                detailInfos.add(transDetailInfo(collection.get(i)));
            }
        }
        // Never null; an empty list means no matching rows.
        return detailInfos;
    }

    public void updateBatchReceiptNo(List<DetailInfo> detailInfos) {
        // A null list is ignored without saving anything.
        if (detailInfos != null) {
            int len = detailInfos.size();
            Object[] pks = new Object[len];
            for (int i = 0; i < len; i++) {
                // Each id must be a decimal number string, or Long.parseLong throws
                // NumberFormatException and nothing is saved.
                pks[i] = Long.parseLong(detailInfos.get(i).getId());
            }
            // A throwaway new object is built only to obtain the entity type that load needs.
            DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(DETAILINFO_ENTITY).getDynamicObjectType();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks, type);
            // Collectors.toMap throws IllegalStateException if two entries share an id.
            Map<String, DetailInfo> listDetailMap = detailInfos.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject dynamicObject = dynamicObjects[i];
                Long id = dynamicObject.getLong("id");
                // The lookup key is the loaded Long id turned back into text, so it only matches
                // ids in plain decimal form: "42" matches, "042" parses to 42 but is not found and
                // that row keeps its old receipt number.
                if (listDetailMap.containsKey(id.toString())) {
                    DetailInfo detail = listDetailMap.get(id.toString());
                    dynamicObject.set("receipt_no", detail.getReceiptNo());
                    dynamicObjects[i] = dynamicObject;
                }
            }
            // Saves every loaded row in one call, including any that found no match.
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    private DetailInfo transDetailInfo(DynamicObject dynamicObject) {
        DetailInfo detailInfo = new DetailInfo();
        detailInfo.setId(dynamicObject.getString("id"));
        detailInfo.setAccNo(dynamicObject.getString("acc_no"));
        detailInfo.setBankLoginID(dynamicObject.getString("bank_login_id"));
        detailInfo.setBankVersionID(dynamicObject.getString("bank_version_id"));
        // setScale(2) without a rounding mode pads 12.5 to 12.50 but throws ArithmeticException
        // for a value such as 1.005 that needs rounding.
        detailInfo.setCreditAmount(dynamicObject.getBigDecimal("credit_amount").setScale(2));
        detailInfo.setCurrency(dynamicObject.getString("currency"));
        detailInfo.setCustomID(dynamicObject.getString("custom_id"));
        detailInfo.setDebitAmount(dynamicObject.getBigDecimal("debit_amount").setScale(2));
        detailInfo.setReceiptNo(dynamicObject.getString("receipt_no"));
        return detailInfo;
    }

    public List<DetailInfo> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionID, LocalDate startDate, LocalDate endDate) {
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        // Same filter as the version-only finder, narrowed further to one account.
        QFilter filter = QFilter.of("acc_no=? and bank_version_id=? and trans_date>=? and trans_date<=? and enable='1' and is_key_repeat!='1'", accNo, bankVersionID, startDate, endDate);
        DynamicObjectCollection collection = QueryServiceHelper.query(DETAILINFO_ENTITY, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            for (int i = 0; i < collection.size(); i++) {
                detailInfos.add(transDetailInfo(collection.get(i)));
            }
        }
        return detailInfos;
    }

    /**
     * 根据账号与交易日期统计明细数据
     *
     * @param accNo     账号
     * @param transDate 日期
     * @return
     */
    public int countDetailByAccNoAndTransDate(String accNo, LocalDate transDate) {
        // Using the same date as both bounds limits the count to that single day.
        QFilter filter = QFilter.of("acc_no=? and  trans_date>=? and enable='1' and is_key_repeat!='1' and trans_date<=?", accNo, transDate, transDate);
        // try-with-resources closes the DataSet even if counting fails; the class name serves as
        // the query key and the sort order is empty.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DetailInfoRepository.class.getName(), DETAILINFO_ENTITY, "id", filter.toArray(), "")) {
            return ds.count("id", false);
        } catch (Throwable e) {
            logger.error("统计明细数据异常：" + e.getMessage(), e);
            throw new RuntimeException("统计明细数据异常：" + e.getMessage(), e);
        }
    }
}
