package kd.ebg.egf.common.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Part of the stand-in for the gateway framework's base-data layer: shared reading of the egf
 * base-data entities from the stand-in store through the platform
 * API. Not a framework type of its own; the services and repositories use it.
 */
public final class BaseDataSupport {

    public static final String BANK_VERSION_ENTITY = "aqap_bd_bankversion";
    public static final String BANK_LOGIN_ENTITY = "aqap_bd_banklogin";
    public static final String BANK_LOGIN_CONFIG_ENTITY = "aqap_bank_login_config";
    public static final String BANK_ACNT_ENTITY = "aqap_bd_bankacnt";
    public static final String OBJECT_PROPERTIES_ENTITY = "aqap_object_properties";
    public static final String ISO_CURRENCY_ENTITY = "aqap_bd_isocurrency";
    public static final String BANK_CURRENCY_ENTITY = "aqap_bd_bankcurrency";

    private BaseDataSupport() {
    }

    /** All records of an entity matching the filters (all properties loaded). */
    public static DynamicObject[] load(String entity, QFilter... filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "", filters, "id");
        return rows == null ? new DynamicObject[0] : rows;
    }

    /** The records of {@link #load} that belong to the tenant (or to every tenant: empty custom_id). */
    public static List<DynamicObject> loadForTenant(String entity, String customId, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : load(entity, filters)) {
            if (tenantMatches(row, customId)) {
                out.add(row);
            }
        }
        // records of the tenant itself come before shared ones
        List<DynamicObject> own = new ArrayList<>();
        List<DynamicObject> shared = new ArrayList<>();
        for (DynamicObject row : out) {
            if (isEmpty(str(row, "custom_id"))) {
                shared.add(row);
            } else {
                own.add(row);
            }
        }
        own.addAll(shared);
        return own;
    }

    /** The tenant of the current request: the EBContext's custom id, else the platform tenant. */
    public static String currentTenant() {
        kd.ebg.egf.common.context.EBContext ctx = kd.ebg.egf.common.context.EBContext.getContext();
        if (ctx != null && !isEmpty(ctx.getCustomID())) {
            return ctx.getCustomID();
        }
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        return rc == null ? null : rc.getTenantId();
    }

    public static boolean tenantMatches(DynamicObject row, String customId) {
        String rowTenant = str(row, "custom_id");
        return isEmpty(rowTenant) || isEmpty(customId) || rowTenant.equals(customId);
    }

    /**
     * A property as text. Dates (the store turns date-shaped strings into dates) come back in
     * their stored shape: yyyy-MM-dd at midnight, else yyyy-MM-dd HH:mm:ss.
     */
    public static String str(DynamicObject row, String field) {
        Object v = row.get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof java.util.Date) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime((java.util.Date) v);
            boolean midnight = c.get(java.util.Calendar.HOUR_OF_DAY) == 0 && c.get(java.util.Calendar.MINUTE) == 0
                    && c.get(java.util.Calendar.SECOND) == 0 && c.get(java.util.Calendar.MILLISECOND) == 0;
            return new java.text.SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(v);
        }
        return row.getString(field);
    }

    /** A flag: true, "true", "1", "y", "yes", "on" (case ignored) count as set. */
    public static Boolean bool(DynamicObject row, String field) {
        Object v = row.get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s)
                || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
    }

    public static Long id(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(pk));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Enabled unless enable is "0" (or false). */
    public static boolean enabled(DynamicObject row) {
        Boolean b = bool(row, "enable");
        return b == null || b;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
