package kd.ebg.receipt.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.match.MatchRule;

/**
 * Checks whether a receipt carries every field its match number is built from.
 */
public class ReceiptMatchUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptMatchUtils.class);

    private static final ReceiptMatchUtils instance = new ReceiptMatchUtils();

    /**
     * Parts of the match number that come from the task, not from the receipt.
     */
    private static final String ACC_NO = "accNo";
    private static final String TRANS_DATE = "transDate";
    private static final String BASE_MATCH_RULE = "baseMatchRule";

    public static ReceiptMatchUtils getInstance() {
        return instance;
    }

    /**
     * The parts of the version's match number that must come from the receipt JSON: part name ->
     * name of the JSON field holding it, in rule order. Account and date are left out (they come
     * from the task). Empty when the rule cannot be read.
     */
    public Map<String, String> selectMustFiledByBankVersion(String bankVersionId) {
        Map<String, String> mustFields = Maps.newLinkedHashMap();
        try {
            Map<String, String> matchRuleMap = MatchRule.getInstance().getReceiptMatchRule(bankVersionId);
            String baseMatchRule = matchRuleMap.get(BASE_MATCH_RULE);
            if (EBGStringUtils.isEmpty(baseMatchRule)) {
                return mustFields;
            }
            for (String item : baseMatchRule.split("-")) {
                if (EBGStringUtils.isEmpty(item) || ACC_NO.equals(item) || TRANS_DATE.equals(item)) {
                    continue;
                }
                String jsonField = matchRuleMap.get(item);
                mustFields.put(item, EBGStringUtils.isEmpty(jsonField) ? item : jsonField);
            }
        } catch (Exception e) {
            logger.warn("读取回单匹配规则失败：" + e.getMessage(), e);
        }
        return mustFields;
    }

    /**
     * Lists the match parts whose JSON field is missing or empty (or "e") in the receipt JSON, as
     * "缺少匹配字段：part(field),...". Empty when nothing is missing or no part is required.
     */
    public String isDefectByMatchNo(String receiptJson, Map<String, String> mustFields) {
        if (mustFields == null || mustFields.isEmpty()) {
            return "";
        }
        JSONObject json = null;
        if (EBGStringUtils.isNotEmpty(receiptJson)) {
            try {
                json = JSON.parseObject(receiptJson);
            } catch (Exception e) {
                logger.info("回单匹配字段JSON格式错误：{}", receiptJson);
            }
        }
        List<String> missing = new ArrayList<>(4);
        for (Map.Entry<String, String> entry : mustFields.entrySet()) {
            String value = json == null ? null : json.getString(entry.getValue());
            if (EBGStringUtils.isEmpty(value) || "e".equals(value)) {
                missing.add(entry.getKey() + "(" + entry.getValue() + ")");
            }
        }
        if (missing.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("缺少匹配字段：%s", "ReceiptMatchUtils_0", "ebg-receipt-common"),
                String.join(",", missing));
    }
}
