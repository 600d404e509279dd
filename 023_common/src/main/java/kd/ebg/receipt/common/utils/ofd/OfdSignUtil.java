/*
 * checkOFDFile walks the package from OFD.xml. Each DocBody may name a Signatures.xml;
 * checkSignatures resolves every Signature's BaseLoc against that file's folder, and
 * checkSignature recomputes the digest of each Reference's FileRef and compares it with the Base64
 * CheckValue. The first failure returns false. An exception on the way, from a broken zip, bad
 * XML, bad Base64 or an unknown digest method, is caught at the top and also gives false. Package
 * paths are matched loosely by findEntry, so leading slashes, backslashes and letter case do not
 * matter.
 */
package kd.ebg.receipt.common.utils.ofd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Checks downloaded OFD receipts before they are kept. An OFD file is a zip package: it must hold
 * OFD.xml, and every signature it declares (Signatures.xml of a document, each Signature.xml) must
 * still match the files it covers: the digest of each referenced file (CheckMethod MD5, SHA1,
 * SHA256 or SM3) must equal its CheckValue. Other files always pass, and so does everything when the
 * bank login's isCheckOFDSign parameter is "false".
 */
public class OfdSignUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OfdSignUtil.class);

    /**
     * @param fileName receipt file name
     * @param dir      folder holding the file
     * @return false only for an OFD file that is not a valid package or whose signed content was
     * changed
     */
    public static boolean checkOFDFile(String fileName, String dir) {
        // The extension test ignores case, so "a.OFD" is checked, while a null name or "a.pdf"
        // passes at once.
        if (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(".ofd")) {
            return true;
        }
        // The login parameter is read only for OFD files, after the extension test.
        if (!isCheckOn()) {
            return true;
        }
        // With a null dir the name alone is used, relative to the working directory.
        File file = dir == null ? new File(fileName) : new File(dir, fileName);
        if (!file.isFile()) {
            logger.info("OFD文件不存在：{}", file.getPath());
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry ofdXml = findEntry(zip, "OFD.xml");
            if (ofdXml == null) {
                logger.info("OFD文件缺少OFD.xml：{}", fileName);
                return false;
            }
            Element ofdRoot = parse(zip, ofdXml);
            // A DocBody without Signatures is unsigned and skipped, so a package that declares no
            // signatures at all passes once OFD.xml parses.
            for (Element docBody : childrenByName(ofdRoot, "DocBody")) {
                String signaturesPath = childText(docBody, "Signatures");
                if (EBGStringUtils.isEmpty(signaturesPath)) {
                    continue;
                }
                if (!checkSignatures(zip, signaturesPath, fileName)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.info("OFD文件验签失败：{}-{}", fileName, e.getMessage());
            return false;
        }
    }

    /**
     * The check is on unless the login's parameter says "false" (or there is no login context).
     */
    private static boolean isCheckOn() {
        try {
            // A missing parameter (null) is not "false", so the check stays on; only "false", in
            // any letter case, turns it off.
            return !"false".equalsIgnoreCase(RequestContextUtils.getBankParameterValue("isCheckOFDSign"));
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean checkSignatures(ZipFile zip, String signaturesPath, String fileName) throws Exception {
        ZipEntry signaturesEntry = findEntry(zip, signaturesPath);
        if (signaturesEntry == null) {
            logger.info("OFD文件缺少签名列表{}：{}", signaturesPath, fileName);
            return false;
        }
        // For example, "/Doc_0/Signs/Signatures.xml" gives "Doc_0/Signs", the folder that BaseLoc
        // values are relative to.
        String baseDir = parentOf(signaturesPath);
        Element signatures = parse(zip, signaturesEntry);
        for (Element signature : childrenByName(signatures, "Signature")) {
            String baseLoc = signature.getAttributeValue("BaseLoc");
            // A Signature without BaseLoc is not checked and does not fail the file.
            if (EBGStringUtils.isEmpty(baseLoc)) {
                continue;
            }
            // With that base, BaseLoc "Sign_0/Signature.xml" gives
            // "Doc_0/Signs/Sign_0/Signature.xml", while "/Doc_0/Signs/Sign_0/Signature.xml" is
            // taken from the package root.
            String signaturePath = resolve(baseDir, baseLoc);
            ZipEntry signatureEntry = findEntry(zip, signaturePath);
            if (signatureEntry == null) {
                logger.info("OFD文件缺少签名{}：{}", signaturePath, fileName);
                return false;
            }
            if (!checkSignature(zip, parse(zip, signatureEntry), fileName)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkSignature(ZipFile zip, Element signature, String fileName) throws Exception {
        Element signedInfo = firstByName(signature, "SignedInfo");
        Element references = signedInfo == null ? null : firstByName(signedInfo, "References");
        // A signature with no SignedInfo or no References fails instead of passing as covering
        // nothing.
        if (references == null) {
            logger.info("OFD签名缺少签名范围：{}", fileName);
            return false;
        }
        // One CheckMethod covers every Reference of the signature.
        String checkMethod = references.getAttributeValue("CheckMethod");
        for (Element reference : childrenByName(references, "Reference")) {
            String fileRef = reference.getAttributeValue("FileRef");
            String checkValue = childText(reference, "CheckValue");
            // FileRef is looked up from the package root, not from the signature's folder;
            // findEntry drops any leading slash.
            ZipEntry entry = fileRef == null ? null : findEntry(zip, fileRef);
            if (entry == null || EBGStringUtils.isEmpty(checkValue)) {
                logger.info("OFD签名引用的文件不存在：{}-{}", fileName, fileRef);
                return false;
            }
            byte[] digest = digest(checkMethod, read(zip, entry));
            // CheckValue is trimmed before decoding; text that is not Base64 throws and so ends in
            // false.
            byte[] expected = Base64.getDecoder().decode(checkValue.trim());
            // isEqual also compares lengths, so a digest made with a different method than the one
            // behind CheckValue, say 20 bytes against 32, fails.
            if (!MessageDigest.isEqual(digest, expected)) {
                logger.info("OFD文件内容与签名不符：{}-{}", fileName, fileRef);
                return false;
            }
        }
        return true;
    }

    private static byte[] digest(String checkMethod, byte[] data) throws Exception {
        // The method is matched by substring on its upper-case form, so "sha-256" and "Sha256"
        // both select SHA-256; null or empty falls to SM3, which is tried first.
        String method = checkMethod == null ? "" : checkMethod.toUpperCase(Locale.ROOT);
        if (method.isEmpty() || method.contains("SM3") || method.contains("1.2.156.10197.1.401")) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(data, 0, data.length);
            byte[] out = new byte[sm3.getDigestSize()];
            sm3.doFinal(out, 0);
            return out;
        }
        if (method.contains("SHA256") || method.contains("SHA-256")) {
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        if (method.contains("SHA1") || method.contains("SHA-1")) {
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        if (method.contains("MD5")) {
            return MessageDigest.getInstance("MD5").digest(data);
        }
        // Any other method throws, and checkOFDFile turns that into false.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的摘要算法：%s。", "OfdSignUtil_0",
                "ebg-receipt-common"), checkMethod));
    }

    /**
     * Entry of a package path, "/Doc_0/Signs/Signatures.xml" and "Doc_0/Signs/Signatures.xml"
     * alike, case-insensitive as OFD readers treat them.
     */
    private static ZipEntry findEntry(ZipFile zip, String path) {
        String wanted = normalize(path);
        ZipEntry entry = zip.getEntry(wanted);
        if (entry != null) {
            return entry;
        }
        // On a miss, every entry is scanned, normalized and compared ignoring case, which also
        // finds entries stored with a leading slash or with backslashes.
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (normalize(e.getName()).equalsIgnoreCase(wanted)) {
                return e;
            }
        }
        return null;
    }

    private static String normalize(String path) {
        // Trims, turns backslashes into slashes and strips every leading slash, so " \Doc_0\a.xml"
        // becomes "Doc_0/a.xml".
        String p = path.trim().replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static String parentOf(String path) {
        String p = normalize(path);
        int slash = p.lastIndexOf('/');
        // A path without a slash lies at the package root, giving "".
        return slash < 0 ? "" : p.substring(0, slash);
    }

    /**
     * A location starting with "/" is from the package root, any other is relative to the base
     * folder.
     */
    private static String resolve(String baseDir, String loc) {
        if (loc.startsWith("/")) {
            return normalize(loc);
        }
        return baseDir.isEmpty() ? normalize(loc) : baseDir + "/" + normalize(loc);
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws Exception {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Element parse(ZipFile zip, ZipEntry entry) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // Entities declared in a DOCTYPE are not expanded while parsing package XML.
        builder.setExpandEntities(false);
        try (InputStream in = zip.getInputStream(entry)) {
            Document document = builder.build(in);
            return document.getRootElement();
        }
    }

    /**
     * Children by local name, whatever namespace prefix ("ofd:") they carry.
     */
    private static List<Element> childrenByName(Element parent, String name) {
        // Only direct children are searched, and they are kept in document order.
        List<Element> result = new ArrayList<>(4);
        for (Element child : parent.getChildren()) {
            if (name.equals(child.getName())) {
                result.add(child);
            }
        }
        return result;
    }

    private static Element firstByName(Element parent, String name) {
        List<Element> children = childrenByName(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String childText(Element parent, String name) {
        Element child = firstByName(parent, name);
        // getTextTrim trims and collapses inner white space; the result is null when the child is
        // missing.
        return child == null ? null : child.getTextTrim();
    }
}
