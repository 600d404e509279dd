/*
 * Shared constants for this bank's receipt module: the version id used in storage paths and by the
 * parser, the underscore that splits receipt file names, and the labels and stored keys for the
 * zip/pdf format choice.
 */
package kd.ebg.receipt.banks.xmb.dc.service.receipt;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public interface XmbDcConstants {

    final String VERSION_ID = "XMB_DC";

    final   static String RECEIPTSEPERATOR = "_";

    final static MultiLangEnumBridge ZIP_NAME = new MultiLangEnumBridge("压缩包", "XmbDcConstants_1", "ebg-receipt-banks-xmb-dc");

    final static MultiLangEnumBridge PDF_NAME = new MultiLangEnumBridge("PDF", "XmbDcConstants_2", "ebg-receipt-banks-xmb-dc");

    final static String ZIP_NAME_KEY ="zip";

    final static String PDF_NAME_KEY ="pdf";
}
