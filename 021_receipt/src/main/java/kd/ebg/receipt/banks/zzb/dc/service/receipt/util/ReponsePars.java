package kd.ebg.receipt.banks.zzb.dc.service.receipt.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

/**
 * Reads the bank's UTF-8 replies Message/{Head, Body}. Head/ReturnCode "000000" is success; any
 * other code comes with Head/ReturnMsg.
 */
public class ReponsePars {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReponsePars.class);

    public static final String SUCCESS_CODE = "000000";

    public static final String CHARSET = "UTF-8";

    /**
     * B2EDigitalReceiptInfoQuery reply: the receipt file name (Body/List/Map/FileName) under the
     * key "FileName". An error code or a reply without a file name is thrown.
     */
    public static Map<String, String> receiptParser(String response) {
        Element root = parseRoot(response);
        checkHead(root);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
        String fileName = null;
        Element body = root.getChild("Body");
        Element list = body == null ? null : body.getChild("List");
        Element row = list == null ? null : list.getChild("Map");
        if (row != null) {
            fileName = row.getChildTextTrim("FileName");
        }
        if (EBGStringUtils.isEmpty(fileName)) {
            throw new ReceiptException(ResManager.loadKDString("郑州银行电子回单信息查询未返回回单文件名。",
                    "ReponsePars_0", "ebg-receipt-banks-zzb-dc", new Object[0]));
        }
        map.put("FileName", fileName);
        return map;
    }

    /**
     * Download trade reply: true when the bank put the file on the front machine (ReturnCode
     * 000000); otherwise the code and message are logged and false is returned.
     */
    public static boolean downloadParser(String response) {
        if (EBGStringUtils.isEmpty(response)) {
            return false;
        }
        try {
            Element head = parseRoot(response).getChild("Head");
            String code = head == null ? null : head.getChildTextTrim("ReturnCode");
            if (SUCCESS_CODE.equals(code)) {
                return true;
            }
            logger.info("郑州银行回单下载返回码：" + code + "，返回信息：" + (head == null ? "" : head.getChildTextTrim("ReturnMsg")));
        } catch (Exception e) {
            logger.error("郑州银行回单下载响应解析失败：" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * B2EActTrsQry reply page: one map per Body/List/Map with every child element by name (JnlNo,
     * Amount, TransDate, DcFlag, ...), appended to rows. Returns Body/TotalNum, or -1 when absent.
     */
    public static int detailParser(String response, List<Map<String, String>> rows) {
        Element root = parseRoot(response);
        checkHead(root);
        Element body = root.getChild("Body");
        if (body == null) {
            return 0;
        }
        Element list = body.getChild("List");
        List<Element> maps = list == null ? new ArrayList<Element>(0) : list.getChildren("Map");
        for (Element map : maps) {
            Map<String, String> row = Maps.newHashMapWithExpectedSize(12);
            for (Element child : map.getChildren()) {
                row.put(child.getName(), child.getTextTrim());
            }
            rows.add(row);
        }
        String totalNum = body.getChildTextTrim("TotalNum");
        if (EBGStringUtils.isEmpty(totalNum)) {
            return -1;
        }
        try {
            return Integer.parseInt(totalNum);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Element parseRoot(String response) {
        if (EBGStringUtils.isEmpty(response)) {
            throw new ReceiptException(ResManager.loadKDString("郑州银行响应报文为空。",
                    "ReponsePars_1", "ebg-receipt-banks-zzb-dc", new Object[0]));
        }
        return JDomUtils.string2Root(response.trim(), CHARSET);
    }

    private static void checkHead(Element root) {
        Element head = root.getChild("Head");
        String code = head == null ? null : head.getChildTextTrim("ReturnCode");
        if (!SUCCESS_CODE.equals(code)) {
            String msg = head == null ? "" : head.getChildTextTrim("ReturnMsg");
            throw new ReceiptException(String.format(ResManager.loadKDString("郑州银行返回码：%1$s，返回信息：%2$s。",
                    "ReponsePars_2", "ebg-receipt-banks-zzb-dc", new Object[0]), code, msg));
        }
    }
}
