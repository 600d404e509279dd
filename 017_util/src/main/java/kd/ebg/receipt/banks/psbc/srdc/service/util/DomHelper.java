/*
 * Reads child values from parsed JDOM response elements. Required children are fetched with a
 * localized service exception if absent, and optional text values are normalized to an empty
 * string.
 */
package kd.ebg.receipt.banks.psbc.srdc.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Element;

public class DomHelper {

    /**
     * 获取子节点text值不为空
     */
    public static String getChildTextNotNull(Element fatherEle, String  childName,String tips) {
        // JDOM returns null only when no such child exists; an empty child yields "", which passes
        // the check.
        String rtn = fatherEle.getChildText(childName);
        if(null == rtn) {
            // The message names the missing child and appends the caller's tips for context.
            throw EBExceiptionUtil.serviceException(String.format(ResManager
                            .loadKDString("返回数据中未包含子节点 <%1$s>(%2$s)，请检查返回数据是否正确。", "DomHelper_4", "ebg-receipt-banks-psbc-srdc", new Object[0]),
                    childName,tips));
        }
        return rtn;
    }

    /**
     * 获取子节点text值，null则当作空白处理
     */
    public static String getChildTextNullAsBlank(Element fatherEle, String  childName) {
        String rtn = fatherEle.getChildText(childName);
        if(null == rtn) {
            // This lets callers use the result without null checks, so a missing child and an
            // empty child look the same.
            rtn = "";
        }
        return rtn;
    }

    /**
     * 获取子节点，不为空
     */
    public static Element getChildElementNotNull(Element fatherEle, String  childName) {
        // Only the first matching child, in no namespace, is returned.
        Element rtn = fatherEle.getChild(childName);
        if(null == rtn) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager
                    .loadKDString("返回数据中未包含节点<%s>，请检查返回数据是否正确。", "DomHelper_5", "ebg-receipt-banks-psbc-srdc", new Object[0]), childName));
        }
        return rtn;
    }


}
