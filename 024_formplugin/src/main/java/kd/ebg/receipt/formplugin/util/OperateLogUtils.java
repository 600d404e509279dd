/*
 * Builds localized operation-log messages describing configuration changes by comparing a proposed
 * value with the stored one, then writes collected messages to the operation log. Each builder
 * method looks up one stored row by filter and returns an empty string when the value is
 * unchanged. saveLogByList skips such empty entries, so callers can pass builder results straight
 * into it.
 */
package kd.ebg.receipt.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.utils.db.QueryCacheUtil;
import kd.ebg.egf.common.utils.log.OperationLogUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.service.info.InfoService;

public class OperateLogUtils {

    public String bankLoginOperateLog(String labelName, String key, String
            newValue, String bankVersionID, String bankLoginID) {

        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        String message = "";
        QFilter filter = QFilter.of("number=?", new Object[]{bankLoginID});
        filter.and(new QFilter("bank_config_id", "=", key));

        DynamicObject existBankLogin = QueryCacheUtil.getSingleDynamicObject("aqap_bank_login_config", "bank_config_value", filter.toArray());
        // The new value and the stored value both go through getBankLoginConfigSourceName with the
        // same version and key before comparison, so the mapped names are what get compared and
        // logged.
        newValue = infoService.getBankLoginConfigSourceName(bankVersionID, key, newValue);
        if (existBankLogin != null) {
            String value = existBankLogin.getString("bank_config_value");
            value = infoService.getBankLoginConfigSourceName(bankVersionID, key, value);
            // The comparison ignores case, so a stored "Y" and a new "y" produce no message.
            if (!StringUtils.equalsIgnoreCase(newValue, value)) {
                message = String.format(ResManager.loadKDString("%1$s更新配置项，%2$s：【%3$s】 -> 【%4$s】。", "OperateLogUtils_2", "ebg-receipt-formplugin", new Object[0]), bankLoginID, labelName, value, newValue);
            }
        } else {
            // When no row matches this login number and config key, the item is treated as newly
            // added and only the new value is logged.
            message = String.format(ResManager.loadKDString("%1$s新增配置项，%2$s：【%3$s】。", "OperateLogUtils_1", "ebg-receipt-formplugin", new Object[0]), bankLoginID, labelName, newValue);
        }
        return message;
    }

    /**
     * Receipt business parameters live in aqap_object_properties under object common_business and
     * name receipt. Their values are compared and logged raw, without name mapping.
     */
    public String receiptBusinessConfigOperateLog(String labelName, String key, String newValue) {

        String recbillObjId = "receipt";
        String message = "";
        DynamicObject existConfig = QueryCacheUtil.getSingleDynamicObject("aqap_object_properties", "attr_value", new QFilter[]{new QFilter("object_id", "=", "common_business"),
                new QFilter("object_name", "=", recbillObjId),
                new QFilter("attr_key", "=", key)}
        );
        if (existConfig != null) {
            String value = existConfig.getString("attr_value");
            if (!StringUtils.equalsIgnoreCase(newValue, value)) {
                message = String.format(ResManager.loadKDString("更新回单参数-配置项，%1$s：【%2$s】 -> 【%3$s】。", "OperateLogUtils_3", "ebg-receipt-formplugin", new Object[0]), labelName, value, newValue);
            }
        } else {
            message = String.format(ResManager.loadKDString("新增回单参数-配置项，%1$s：【%2$s】。", "OperateLogUtils_4", "ebg-receipt-formplugin", new Object[0]), labelName, newValue);
        }
        return message;
    }


    /**
     * Records each non-empty message in the operation log.
     */
    public void saveLogByList(List<String> logList, String billNumber, String serviceName) {
        for (String message : logList) {
            // Skips null or empty entries, which the builders return when nothing changed.
            if (StringUtils.isNotEmpty(message)) {
                OperationLogUtil.recordInvoke(message, "receipt", billNumber, serviceName);
            }
        }
    }

}
