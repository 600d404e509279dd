package kd.ebg.receipt.banks.bochk.dc.service.utils;

import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Request helpers: every message is a BOCHKE2B document whose Head carries the package id, the
 * customer and user of the bank login (parameters customerId and userId) and the request time; the
 * callers add the Tx part.
 */
public class BOCHK_DC_Packer {

    public static final String ROOT = "BOCHKE2B";

    /**
     * 20-digit package id from the clock and a counter, unique within the running program.
     */
    public static String getPackageId() {
        return Sequence.genSequence();
    }

    /**
     * A BOCHKE2B root with Head{PackageId, CustomerId, UserId, RequestTime yyyy-MM-dd'T'HH:mm:ss}.
     */
    public static Element createRootWithHead(String packageId) {
        Element root = new Element(ROOT);
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "PackageId", packageId);
        JDomUtils.addChild(head, "CustomerId", Strings.nullToEmpty(RequestContextUtils.getBankParameterValue("customerId")));
        JDomUtils.addChild(head, "UserId", Strings.nullToEmpty(RequestContextUtils.getBankParameterValue("userId")));
        JDomUtils.addChild(head, "RequestTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        return root;
    }
}
