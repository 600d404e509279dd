/*
 * Provides zero padding for fixed-width header fields, and getSeq uses it to write the per-second
 * counter as four digits.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.utils;

import com.google.common.base.Strings;

/**
 * 报文头字段的补位。
 */
public class StringHelper {

    /**
     * 左补0至指定长度；null 按空串处理，已达到或超过长度的原样返回。例如 ("7", 4) 得到 "0007"。
     */
    public static String leftAddZero(String str, int length) {
        return Strings.padStart(Strings.nullToEmpty(str), length, '0');
    }
}
