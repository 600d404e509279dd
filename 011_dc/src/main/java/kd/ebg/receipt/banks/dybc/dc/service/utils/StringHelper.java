/*
 * Pads header fields with zeros and measures message length by delegating to PackerHelper.
 */
package kd.ebg.receipt.banks.dybc.dc.service.utils;

import com.google.common.base.Strings;

import org.jdom2.Element;

/**
 * 报文头字段的补位与长度计算。
 */
public class StringHelper {

    /**
     * 左补0至指定长度；null 按空串处理，已达到或超过长度的原样返回。例如 ("7", 4) 得到 "0007"。
     */
    public static String leftAddZero(String str, int length) {
        // Padding never shortens the input.
        return Strings.padStart(Strings.nullToEmpty(str), length, '0');
    }

    /**
     * 报文在上下文字符集下的字节长度，同 {@link PackerHelper#getElementLength(Element)}。
     */
    public static String getElementLength(Element element) {
        // Pure delegation; both names give the same result.
        return PackerHelper.getElementLength(element);
    }
}
