/*
 * Loads the route rows of one tenant, bank version and interface through QueryServiceHelper and
 * maps each enabled row to a BankInterfaceRoute. The mapping turns empty match criteria and
 * extension data into null, so a caller can test a criterion with a null check alone. The
 * repository only reads rows and has no save or delete.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.model.BankInterfaceRoute;

/**
 * 银行接口路由: per tenant, bank version and business interface, the implementation class to use
 * when a version has several. Disabled rows (enable "0") are left out.
 */
@Component
public class BankInterfaceRouteRepository {

    private static final String ENTITY_NAME = "receipt_bank_interface_route";

    /**
     * enable is selected only for the filter in the finder; toRoute does not copy it.
     */
    private static final String SELECT_ALL_PROPERTIES = "id,custom_id,bank_version_id,interface_name,class_name,"
            + "sub_biz_match_type,sub_biz_match_value,use_match_type,use_match_value,"
            + "explanation_match_type,explanation_match_value,ext_data,enable";

    public List<BankInterfaceRoute> findByCustomIdAndBankVersionAndInterface(String customID, String bankVersionID, String interfaceName) {
        List<BankInterfaceRoute> routes = new ArrayList<>(2);
        QFilter filter = QFilter.of("custom_id=? and bank_version_id=? and interface_name=?", customID, bankVersionID, interfaceName);
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        // A null or empty result gives an empty list, never null.
        if (collection == null || collection.isEmpty()) {
            return routes;
        }
        // Rows keep the order the query returned; no sorting is done here.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            // Only the exact text "0" skips a row; null or any other value keeps it, so a row
            // without the flag counts as enabled.
            if ("0".equals(dynamicObject.getString("enable"))) {
                continue;
            }
            routes.add(toRoute(dynamicObject));
        }
        return routes;
    }

    private BankInterfaceRoute toRoute(DynamicObject dynamicObject) {
        BankInterfaceRoute route = new BankInterfaceRoute();
        route.setId(dynamicObject.getLong("id"));
        route.setCustomID(dynamicObject.getString("custom_id"));
        route.setBankVersionID(dynamicObject.getString("bank_version_id"));
        route.setInterfaceName(dynamicObject.getString("interface_name"));
        route.setClassName(dynamicObject.getString("class_name"));
        route.setSubBizMatchType(emptyToNull(dynamicObject.getString("sub_biz_match_type")));
        route.setSubBizMatchValue(emptyToNull(dynamicObject.getString("sub_biz_match_value")));
        route.setUseMatchType(emptyToNull(dynamicObject.getString("use_match_type")));
        route.setUseMatchValue(emptyToNull(dynamicObject.getString("use_match_value")));
        route.setExplanationMatchType(emptyToNull(dynamicObject.getString("explanation_match_type")));
        route.setExplanationMatchValue(emptyToNull(dynamicObject.getString("explanation_match_value")));
        route.setExtData(emptyToNull(dynamicObject.getString("ext_data")));
        return route;
    }

    /**
     * The route's criteria count as unset when null, so empty stored text is read as null.
     */
    private static String emptyToNull(String value) {
        // For example "" gives null and "x" stays "x"; whitespace-only text is not treated as
        // empty.
        return value == null || value.isEmpty() ? null : value;
    }
}
