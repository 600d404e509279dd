package kd.ebg.egf.common.framework.service.properties;

import kd.ebg.egf.common.model.properties.ObjectProperties;
import kd.ebg.egf.common.repository.properties.ObjectPropertiesRepository;

/**
 * Stand-in for the gateway framework's object-property service: query limits kept in
 * aqap_object_properties.
 */
public class ObjectPropertyService {

    public static final String BANK_VERSION_OBJECT = "bank_version";
    public static final String DETAIL_SEARCH_DATE = "detail_search_date";
    public static final String ACNT_OBJECT = "acnt";
    public static final String ACCNO_SEARCH_LIMIT = "accno_search_limit";

    private static final ObjectPropertyService INSTANCE = new ObjectPropertyService();

    public ObjectPropertyService() {
    }

    public static ObjectPropertyService getInstance() {
        return INSTANCE;
    }

    /** The earliest date (yyyy-MM-dd or yyyyMMdd) details may be queried for a bank version, or null. */
    public String getBankSearchDetailDate(String bankVersionID) {
        return value(DETAIL_SEARCH_DATE, BANK_VERSION_OBJECT, bankVersionID);
    }

    /** The account's query-limit flag ("true"/"false"), or null. */
    public String getAccnoSearchLimit(String accNo) {
        return value(ACCNO_SEARCH_LIMIT, ACNT_OBJECT, accNo);
    }

    private static String value(String attrKey, String objectName, String objectID) {
        if (objectID == null) {
            return null;
        }
        ObjectProperties p = ObjectPropertiesRepository.getInstance()
                .findByAttrKeyAndObjectNameAndObjectID(attrKey, objectName, objectID);
        return p == null ? null : p.getAttrValue();
    }
}
