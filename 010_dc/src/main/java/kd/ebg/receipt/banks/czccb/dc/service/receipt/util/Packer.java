package kd.ebg.receipt.banks.czccb.dc.service.receipt.util;

import java.nio.charset.Charset;

import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Message framing of CZCCB_DC: an 8-digit, zero-padded count of the GBK bytes that follow, then
 * the header, body and signature blocks.
 */
public class Packer {

    /**
     * Width of the length prefix.
     */
    public static final int LENGTH_SIZE = 8;

    /**
     * The prefix for a message: its GBK byte count, zero-padded to 8 digits, e.g. "00000123".
     */
    public static String getLength(String message) {
        int length = message == null ? 0 : message.getBytes(Charset.forName(CzccbDcConstants.ENCODING)).length;
        return String.format("%0" + LENGTH_SIZE + "d", length);
    }

    /**
     * One element as text, without XML declaration or line breaks.
     */
    public static String toXml(Element element) {
        Format format = Format.getCompactFormat();
        format.setOmitDeclaration(true);
        format.setEncoding(CzccbDcConstants.ENCODING);
        return new XMLOutputter(format).outputString(element);
    }
}
