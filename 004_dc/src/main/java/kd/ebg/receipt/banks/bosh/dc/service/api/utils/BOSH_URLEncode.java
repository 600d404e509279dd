package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Percent-encodes a value for the bank's query string. Letters, digits and "-", "_", ".", "*" stay
 * as they are, and so does "%": text already escaped by hand (the CFCA path escapes "+", "/" and
 * "=" itself) is not escaped a second time. Every other character is written as %XX per byte of
 * its GBK form, e.g. "a+b/c=" gives "a%2Bb%2Fc%3D" and a line break gives "%0D%0A".
 */
public class BOSH_URLEncode {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BOSH_URLEncode.class);

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder encoded = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*' || c == '%') {
                encoded.append(c);
                continue;
            }
            byte[] bytes = CommumicationHelper.getByte(String.valueOf(c), "GBK");
            for (byte b : bytes) {
                encoded.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
        }
        logger.info("URL编码前长度：{}，编码后长度：{}", value.length(), encoded.length());
        return encoded.toString();
    }
}
