package kd.ebg.receipt.banks.dybc.dc.service.utils;

import com.google.common.base.Strings;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 报文头字段的补位与长度计算。
 */
public class StringHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(StringHelper.class);

    /**
     * 左补0至指定长度；null 按空串处理，已达到或超过长度的原样返回。例如 ("7", 4) 得到 "0007"。
     */
    public static String leftAddZero(String str, int length) {
        return Strings.padStart(Strings.nullToEmpty(str), length, '0');
    }

    /**
     * 报文在上下文字符集下的字节长度（不是字符数），与发送时使用同一种序列化方式；出错时记录日志并返回 "0"。
     */
    public static String getElementLength(Element element) {
        int bodyLength = 0;
        try {
            String charsetName = EBContext.getContext().getCharsetName();
            bodyLength = JDomUtils.root2StringNoIndentLineNoSeparator(element.clone(), charsetName).getBytes(charsetName).length;
        } catch (Exception e) {
            logger.error("获取报文长度异常", e);
        }
        return String.valueOf(bodyLength);
    }
}
