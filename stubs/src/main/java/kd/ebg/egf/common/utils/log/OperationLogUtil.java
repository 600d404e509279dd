package kd.ebg.egf.common.utils.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's user-operation log: each entry is logged and saved as a row
 * of the platform entity {@value #ENTITY} (message, application, bill form, operation, user, time).
 */
public final class OperationLogUtil {

    public static final String ENTITY = "bos_operation_log";

    private static final Logger logger = LoggerFactory.getLogger(OperationLogUtil.class);

    private OperationLogUtil() {
    }

    public static void recordInvoke(String message, String appId, String billNumber, String operationName) {
        logger.info("operation log [{}/{}/{}]: {}", appId, billNumber, operationName, message);
        try {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            entry.set("opdescription", message);
            entry.set("bizappid", appId);
            entry.set("bizobjid", billNumber);
            entry.set("opname", operationName);
            RequestContext context = RequestContext.get();
            if (context != null) {
                entry.set("user", context.getUserId());
            }
            entry.set("opdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {entry});
        } catch (RuntimeException e) {
            // The log line above keeps the entry when the store is not available.
            logger.warn("operation log entry not saved: {}", e.getMessage());
        }
    }
}
