package kd.ebg.egf.common.utils.string;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the gateway framework's fixed-width field formatter.
 */
public final class StringFormater {

    private StringFormater() {
    }

    /**
     * Pads {@code value} with {@code fill} to {@code length} bytes in {@code charsetName}: on the left
     * when {@code padLeft} (right-aligned numbers such as "000531"), else on the right. A value that
     * already has {@code length} bytes or more is returned unchanged.
     */
    public static String formatLen(String value, int length, boolean padLeft, char fill, String charsetName)
            throws UnsupportedEncodingException {
        String text = value == null ? "" : value;
        int bytes = text.getBytes(charsetName).length;
        int fillBytes = String.valueOf(fill).getBytes(charsetName).length;
        if (bytes >= length || fillBytes == 0) {
            return text;
        }
        StringBuilder padding = new StringBuilder();
        while (bytes + fillBytes <= length) {
            padding.append(fill);
            bytes += fillBytes;
        }
        return padLeft ? padding + text : text + padding;
    }
}
