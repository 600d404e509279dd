package kd.ebg.egf.common.utils.xml;

import java.io.IOException;
import java.io.StringReader;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Stand-in for the gateway framework's JDOM2 helper for bank messages: building elements, reading
 * children (the "NotNull"/"UnNull" readers fail with a service exception when the child is
 * missing), parsing text, and writing XML text. The charset given to the writers names the
 * encoding in the XML declaration; the text itself is a Java string, encoded when it is sent.
 */
public final class JDomUtils {

    private JDomUtils() {
    }

    // ---------------------------------------------------------------- building

    /** A new, detached root element. */
    public static Element createRoot(String name) {
        return new Element(name);
    }

    /** Adds and returns a new empty child. */
    public static Element addChild(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }

    /** Adds and returns a new child with the text (null is written as empty text). */
    public static Element addChild(Element parent, String name, String text) {
        Element child = new Element(name);
        child.setText(text == null ? "" : text);
        parent.addContent(child);
        return child;
    }

    /** Adds the element (detached first if it belongs elsewhere) and returns it. */
    public static Element addChild(Element parent, Element child) {
        if (child.getParent() != null) {
            child.detach();
        }
        parent.addContent(child);
        return child;
    }

    // ---------------------------------------------------------------- reading

    /** The child, or null when the parent is null or has no such child. */
    public static Element getChildElement(Element parent, String name) {
        return parent == null ? null : parent.getChild(name);
    }

    /** The child; fails when it is missing. */
    public static Element getChildElementNotNull(Element parent, String name) {
        Element child = getChildElement(parent, name);
        if (child == null) {
            throw EBExceiptionUtil.serviceException(String.format("报文中缺少节点 %s。", path(parent, name)));
        }
        return child;
    }

    /** The child; fails when it is missing. */
    public static Element getUnNullChildElement(Element parent, String name) {
        return getChildElementNotNull(parent, name);
    }

    /** Trimmed text of a child that must exist (an empty child gives ""). */
    public static String getUnNullChildText(Element parent, String name) {
        return getChildElementNotNull(parent, name).getTextTrim();
    }

    /** Text of the child, or null when it is missing. */
    public static String getChildText(Element parent, String name) {
        return parent == null ? null : parent.getChildText(name);
    }

    /** Trimmed text of the child, or null when it is missing. */
    public static String getChildTextTrim(Element parent, String name) {
        return parent == null ? null : parent.getChildTextTrim(name);
    }

    /** Text of the child, or "" when it is missing. */
    public static String getChildTextNullAsBlank(Element parent, String name) {
        String text = getChildText(parent, name);
        return text == null ? "" : text;
    }

    /** Text of the child; fails, naming {@code description}, when the child is missing or empty. */
    public static String getChildTextNotNull(Element parent, String name, String description) {
        String text = getChildText(parent, name);
        if (text == null || text.isEmpty()) {
            throw EBExceiptionUtil.serviceException(String.format("报文中缺少%s（节点 %s）。", description, path(parent, name)));
        }
        return text;
    }

    /** Trimmed text of the child; fails, naming {@code description}, when it is missing or blank. */
    public static String getChildTextTrimNotNull(Element parent, String name, String description) {
        String text = getChildTextTrim(parent, name);
        if (text == null || text.isEmpty()) {
            throw EBExceiptionUtil.serviceException(String.format("报文中缺少%s（节点 %s）。", description, path(parent, name)));
        }
        return text;
    }

    // ---------------------------------------------------------------- parsing

    public static Document str2Doc(String xml, String charset) {
        return parse(xml);
    }

    public static Document str2DocUTF8(String xml) {
        return parse(xml);
    }

    public static Document string2Document(String xml, String charset) {
        return parse(xml);
    }

    public static Element string2Root(String xml, String charset) {
        return parse(xml).getRootElement();
    }

    // ---------------------------------------------------------------- writing

    /** XML declaration with the charset, then the element indented on several lines. */
    public static String root2String(Element root, String charset) {
        return write(root, Format.getPrettyFormat(), charset, true);
    }

    /** XML declaration with the charset, then the element on one line without indentation. */
    public static String root2StringNoIndentLineNoSeparator(Element root, String charset) {
        return write(root, flat(), charset, true);
    }

    /** The element as written in memory (no declaration, no added layout). */
    public static String element2StringPlain(Element element, String charset) {
        return write(element, Format.getRawFormat(), charset, false);
    }

    /** Re-writes an XML text on one line without indentation (declaration with the charset). */
    public static String xml2XmlWithOutIndentLineSeparator(String xml, String charset) {
        return write(parse(xml).getRootElement(), flat(), charset, true);
    }

    public static String doc2StrGBK(Document document) {
        return write(document.getRootElement(), Format.getPrettyFormat(), "GBK", true);
    }

    public static String doc2StrUTF8(Document document) {
        return write(document.getRootElement(), Format.getPrettyFormat(), "UTF-8", true);
    }

    // ---------------------------------------------------------------- internals

    private static Format flat() {
        return Format.getCompactFormat().setIndent(null).setLineSeparator("");
    }

    private static String write(Element element, Format format, String charset, boolean declaration) {
        String encoding = charset == null || charset.trim().isEmpty() ? "UTF-8" : charset.trim();
        format.setEncoding(encoding);
        String body = new XMLOutputter(format).outputString(element);
        if (!declaration) {
            return body;
        }
        String separator = format.getLineSeparator() == null ? "" : format.getLineSeparator();
        if (format.getIndent() == null) {
            separator = "";
        }
        return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + separator + body;
    }

    private static Document parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException("报文为空，无法解析XML。");
        }
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            String text = xml.trim();
            if (text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return builder.build(new StringReader(text));
        } catch (JDOMException | IOException e) {
            throw EBExceiptionUtil.serviceException("XML报文解析失败：" + e.getMessage(), e);
        }
    }

    private static String path(Element parent, String name) {
        return (parent == null ? "" : parent.getName() + "/") + name;
    }
}
