package kd.ebg.egf.common.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.detail.DetailInfoOnReceipt;

/**
 * Stand-in for the gateway framework's access to the tenant's transaction details for receipt
 * work: reads the platform's transaction details ({@value #DETAIL_ENTITY}) of one account and day.
 */
public final class FetchDataUtils {

    public static final String DETAIL_ENTITY = "aqap_bd_detailinfo";

    private FetchDataUtils() {
    }

    /**
     * The enabled, non-repeated transaction details of the account on the day, for the bank version,
     * in the current tenant. A detail recorded for another bank login, or in another currency than
     * {@code bankCurrency}, is left out (empty values on the detail match any). Each result carries
     * the bank's original detail record as JSON ({@code json_map}).
     */
    public static List<DetailInfoOnReceipt> queryDetailFromReceipt(String bankVersionId, String bankLoginId, String accNo,
                                                                   LocalDate transDate, String bankCurrency) {
        Date day = LocalDateUtil.localDate2Date(transDate);
        QFilter filter = new QFilter("acc_no", "=", accNo)
                .and(new QFilter("bank_version_id", "=", bankVersionId))
                .and(new QFilter("trans_date", ">=", day))
                .and(new QFilter("trans_date", "<=", day));
        EBContext context = EBContext.getContext();
        if (context != null && context.getCustomID() != null) {
            filter.and(new QFilter("custom_id", "=", context.getCustomID()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(DETAIL_ENTITY,
                "id, bank_login_id, currency, enable, is_key_repeat, json_map", filter.toArray());
        List<DetailInfoOnReceipt> details = new ArrayList<>();
        if (rows == null) {
            return details;
        }
        for (DynamicObject row : rows) {
            if (!"1".equals(row.getString("enable")) || "1".equals(row.getString("is_key_repeat"))) {
                continue;
            }
            if (!matches(row.getString("bank_login_id"), bankLoginId) || !matches(row.getString("currency"), bankCurrency)) {
                continue;
            }
            DetailInfoOnReceipt detail = new DetailInfoOnReceipt();
            detail.setJsonMap(row.getString("json_map"));
            details.add(detail);
        }
        return details;
    }

    private static boolean matches(String stored, String wanted) {
        return stored == null || stored.isEmpty() || wanted == null || wanted.isEmpty() || stored.equals(wanted);
    }
}
