/*
 * Shared constants for this bank channel's receipt module: the version id used to locate backup
 * folders, the status code treated as success, the separator and repeat marker used to name extra
 * receipt files, and the PDF and OFD receipt type values with their display bridges.
 */
package kd.ebg.receipt.banks.citicb.dc.constants;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public interface CiticbDcConstants {


    public final static String VERSION_ID = "CITIC_DC";


    public static final String DOWNLOAD_LIST = "downloadList";

    public static final String STATUS = "status";

    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    public static final String REPEAT = "repeat";

    public static final String SEPERATOR = "-";

    public static final String SUCCESS = "AAAAAAA";

    public static final String pageSize = "10";


    /**
     * 回单文件类型：OFD 或 PDF
     */

    public static final String PDF = "PDF";
    /**
     * The configured receipt file type is compared against these values, and request building
     * treats any value other than OFD as PDF.
     */
    public static final String OFD = "OFD";

    /**
     * 回单文件类型的多语言显示值
     */
    MultiLangEnumBridge PDF_NAME = new MultiLangEnumBridge(PDF, null, null);
    MultiLangEnumBridge OFD_NAME = new MultiLangEnumBridge(OFD, null, null);

}
