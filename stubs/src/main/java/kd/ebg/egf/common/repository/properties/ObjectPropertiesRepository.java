package kd.ebg.egf.common.repository.properties;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.model.properties.ObjectProperties;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's object-properties repository: key/value attributes of
 * objects (entity aqap_object_properties: object_name, object_id, attr_key, attr_value),
 * read from the stand-in store for the current tenant.
 */
public class ObjectPropertiesRepository {

    private static final ObjectPropertiesRepository INSTANCE = new ObjectPropertiesRepository();

    public ObjectPropertiesRepository() {
    }

    public static ObjectPropertiesRepository getInstance() {
        return INSTANCE;
    }

    /** The attribute, the current tenant's row before a shared one; null when there is none. */
    public ObjectProperties findByAttrKeyAndObjectNameAndObjectID(String attrKey, String objectName, String objectID) {
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.OBJECT_PROPERTIES_ENTITY,
                BaseDataSupport.currentTenant(),
                new QFilter("attr_key", "=", attrKey),
                new QFilter("object_name", "=", objectName),
                new QFilter("object_id", "=", objectID));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        ObjectProperties p = new ObjectProperties();
        p.setAttrValue(BaseDataSupport.str(row, "attr_value"));
        return p;
    }
}
