/*
 * Builds receipt match numbers that pair bank transaction details with receipts. Detail fields are
 * first turned into a flat JSON object, from the child elements of an XML element or from two
 * delimited strings. getReceiptMatchNo then takes the bank version's match rule, cached per
 * request under "<bankVersionId>_match_rule". It fills each rule field from the account, the date
 * and that JSON, and joins the fields listed in baseMatchRule with "-". getReceiptMatchRule merges
 * bundle defaults with a "define" rule record and its parameter rows, and handleMatchNoRepeat adds
 * a counter suffix to repeated numbers.
 */
package kd.ebg.receipt.common.framework.match;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.JsonUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.sdk.annotation.SdkDeprecated;

import org.jdom2.Element;

public class MatchRule {
    /**
     * Rule header records; their id is the ref_id of the parameter rows in match_param_entity.
     */
    private static final String entity = "receipt_bd_match_rule";
    private static final String properties = "id,number,name,match_rule,bank_version";
    private static final String match_param_entity = "receipt_bd_match_param";
    private static final String match_param_properties = "number,name,detail_param,receipt_param,ref_id";
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static MatchRule instance;

    @SdkDeprecated
    public static synchronized MatchRule getInstance() {
        if (instance == null)
            instance = new MatchRule();
        return instance;
    }
    /**
     * Each child's trimmed text is stored under its tag name. getChildTextTrim looks up the first
     * child with that name, so repeated tags all take the first one's text. A null element yields
     * JSON of an empty map.
     */
    @SdkDeprecated
    public String getDetailJsonWithStructuredData(Element element) {
        Map<String, String> jsonMap = Maps.newHashMapWithExpectedSize(8);
        if (element != null) {
            List children = element.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Element node = (Element) children.get(i);
                jsonMap.put(node.getName(), element.getChildTextTrim(node.getName()));
            }
        }
        return JsonUtil.toJson(jsonMap);
    }
    /**
     * base holds field names and content holds values, both split by the same spliter, which
     * String.split treats as a regex. For example, base "amount,serial" with content "12.50,A7"
     * gives {"amount":"12.50","serial":"A7"}. Content must split into at least as many items as
     * base, and any extra items are ignored. An empty base or content yields an empty map.
     */
    @SdkDeprecated
    public String getDetailJsonWithNonStructuredData(String base, String content, String spliter) {
        Map<String, String> jsonMap = Maps.newHashMapWithExpectedSize(8);
        if (EBGStringUtils.isNotEmpty(base) && EBGStringUtils.isNotEmpty(content)) {
            String[] BaseAttr = base.split(spliter);
            String[] items = content.split(spliter);
            for (int i =0 ; i < BaseAttr.length; i++){
                jsonMap.put(BaseAttr[i], items[i]);
            }
        }
        return JsonUtil.toJson(jsonMap);
    }
    /**
     * If reading or writing the request cache throws, the rule is rebuilt from getReceiptMatchRule
     * and not cached.
     */
    @SdkDeprecated
    public String getReceiptMatchNo(String accNo, String transDate, String jsonStr) {
        Map<String, String> matchRuleMap;
        String bankVersionId = EBContext.getContext().getBankVersionID();
        try{
            String cacheRuleKey = String.format("%s_match_rule", bankVersionId);
            String matchRuleMapJsonStr = RequestContextUtils.getRunningParam(cacheRuleKey);
            if (EBGStringUtils.isNotEmpty(matchRuleMapJsonStr)) {
                matchRuleMap = JsonUtil.fromJson(matchRuleMapJsonStr, Map.class);
            } else {
                matchRuleMap = getReceiptMatchRule(bankVersionId);
                RequestContextUtils.setRunningParam(cacheRuleKey, JsonUtil.toJson(matchRuleMap));
            }
        }catch (Exception e){
            matchRuleMap = getReceiptMatchRule(bankVersionId);
        }
        // Rule values name keys in jsonMap. Every rule key except accNo, transDate and
        // baseMatchRule is overwritten with the detail value for that key, or "e" when the detail
        // lacks it.
        Map<String, String> jsonMap = JsonUtil.fromJson(jsonStr, Map.class);
        for (Map.Entry<String, String> entry : matchRuleMap.entrySet()) {
            if (entry.getKey().equals("accNo")) {
                matchRuleMap.put(entry.getKey(), accNo);
            } else if (entry.getKey().equals("transDate")) {
                matchRuleMap.put(entry.getKey(), transDate);
            } else if (entry.getKey().equals("baseMatchRule")) {
                continue;
            } else {
                if (jsonMap.containsKey(entry.getValue()))
                    matchRuleMap.put(entry.getKey(), jsonMap.get(entry.getValue()));
                else{
                    matchRuleMap.put(entry.getKey(), "e");
                }
            }
        }
        StringBuilder receiptNo = new StringBuilder();
        // Example: baseMatchRule "accNo-transDate-Amount", accNo "A1", transDate "D1", and Amount
        // mapped to the JSON key "amt" holding "12.50" give "A1-D1-12.50". A listed name with no
        // value becomes "e". An empty baseMatchRule returns "".
        String baseMatchRule = matchRuleMap.get("baseMatchRule");
        if (EBGStringUtils.isNotEmpty(baseMatchRule)) {
            String[] baseMatchRules = baseMatchRule.split("-");
            for (String item : baseMatchRules) {
                String value = matchRuleMap.get(item);
                if (EBGStringUtils.isEmpty(value)){
                    value = "e";
                }
                receiptNo.append(value).append("-");
            }
            // Drops the trailing "-" added after the last field.
            String receiptNoStr = receiptNo.substring(0, receiptNo.length() - 1);
            return receiptNoStr;
        }
        return receiptNo.toString();
    }

    /**
     * Starts from the bundle's rule map and the default field order. It prefers the version's
     * "define" record with trans_type "0" and otherwise takes any "define" record for that
     * version. When one is found, its match_rule replaces the default order, and each parameter
     * row maps its number to its receipt_param.
     */
    public Map<String, String> getReceiptMatchRule(String bankVersion) {
        Map<String, String> matchRuleMap = BankBundleManager.getInstance().getReceiptRule(bankVersion);
        String baseMatchRule = "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo";
        QFilter filter = QFilter.of("bank_version=? and number=? and trans_type=?", new Object[] {bankVersion, "define", "0"});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        if (dynamicObject == null) {
            filter = QFilter.of("bank_version=? and number=?", new Object[] {bankVersion, "define"});
            dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        }
        if (dynamicObject != null) {
            String refId = dynamicObject.getString("id");
            baseMatchRule = dynamicObject.getString("match_rule");
            filter = QFilter.of("ref_id = ?", new Object[] {refId});
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0)
                for (int i = 0; i < dynamicObjects.length; i++) {
                    String matchParam = dynamicObjects[i].getString("number"),
                            detailParam = dynamicObjects[i].getString("receipt_param");
                    matchRuleMap.put(matchParam, detailParam);
                }
        }
        matchRuleMap.put("baseMatchRule", baseMatchRule);
        // Returns a new map, so the values getReceiptMatchNo overwrites land in this copy and not
        // in the map the bundle manager returned.
        Map<String, String> newMatchRuleMap = Maps.newHashMapWithExpectedSize(1);
        newMatchRuleMap.putAll(matchRuleMap);
        return newMatchRuleMap;
    }

    /**
     * countMap belongs to the caller and can carry counts across calls. The first occurrence keeps
     * its number and records 0, and each later one increments and appends a four-digit counter.
     * For example, three details numbered X become X, X-0001 and X-0002. Counts past 9999 print
     * wider.
     */
    public void handleMatchNoRepeat(Map<String, Integer> countMap, List<DownloadListDetail> downloadListDetails) {
        for (DownloadListDetail detail : downloadListDetails) {
            String receiptNo = detail.getDetailNo();
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }

            detail.setDetailNo(receiptNo);
        }
    }
}
