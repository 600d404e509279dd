package kd.ebg.receipt.common.framework.receipt.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * jdom2 helpers for building and reading bank messages.
 */
public class JDomExtUtils {

    public static Element createRoot(String name) {
        return new Element(name);
    }

    /**
     * Appends an empty child and returns it.
     */
    public static Element addChild(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }

    /**
     * Appends a child with the given text (null gives an empty element) and returns it.
     */
    public static Element addChild(Element parent, String name, String text) {
        Element child = new Element(name);
        if (text != null) {
            child.setText(text);
        }
        parent.addContent(child);
        return child;
    }

    /**
     * Appends a child whose text is written as a CDATA section.
     */
    public static Element addChildCDData(Element parent, String name, String text) {
        Element child = new Element(name);
        child.addContent(new CDATA(text == null ? "" : text));
        parent.addContent(child);
        return child;
    }

    /**
     * Same as addChild with a text; kept for the callers that name it so.
     */
    public static Element addChildText(Element parent, String name, String text) {
        return addChild(parent, name, text);
    }

    /**
     * The first child of that name, or null when the parent is null or has none.
     */
    public static Element getChildElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.getChild(name);
    }

    /**
     * The trimmed text of the first child of that name, or null when there is no such child.
     */
    public static String getChildText(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.getChildTextTrim(name);
    }

    /**
     * The element as a document string with the given encoding in its declaration.
     */
    public static String root2String(Element root, String charset) {
        Element detached = root.getParent() == null ? root : root.clone();
        Document document = detached.getDocument() != null ? detached.getDocument() : new Document(detached);
        return doc2Str(document, EBGStringUtils.isEmpty(charset) ? "UTF-8" : charset);
    }

    public static String doc2StrGBK(Document document) {
        return doc2Str(document, "GBK");
    }

    public static String doc2StrUTF8(Document document) {
        return doc2Str(document, "UTF-8");
    }

    private static String doc2Str(Document document, String charset) {
        Format format = Format.getCompactFormat();
        format.setEncoding(charset);
        return new XMLOutputter(format).outputString(document);
    }

    /**
     * Parses a message and returns its root element.
     */
    public static Element string2Root(String xml, String charset) {
        return string2Doc(xml, EBGStringUtils.isEmpty(charset) ? "UTF-8" : charset).getRootElement();
    }

    public static Document str2DocGBK(String xml) {
        return string2Doc(xml, "GBK");
    }

    /**
     * Parses the text as a character stream, so the declared encoding does not matter; when that
     * fails, parses its bytes in the given charset.
     */
    private static Document string2Doc(String xml, String charset) {
        if (EBGStringUtils.isEmpty(xml)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("待解析的报文为空。", "JDomExtUtils_0", "ebg-receipt-common"));
        }
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        try {
            return builder.build(new StringReader(xml.trim()));
        } catch (Exception e) {
            try {
                return builder.build(new ByteArrayInputStream(xml.trim().getBytes(charset)));
            } catch (UnsupportedEncodingException uee) {
                throw EBExceiptionUtil.serviceException(uee);
            } catch (Exception e2) {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("报文解析失败：%s。", "JDomExtUtils_1", "ebg-receipt-common"), e.getMessage()), e);
            }
        }
    }
}
