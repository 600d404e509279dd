/*
 * Shared constants for the channel: version identity, separators, encoding, and the interface
 * codes offered in the receipt download selector. Each *_NAME bridge pairs with the *_NAME_KEY
 * string of the same code, and the two must stay in step.
 */
package kd.ebg.receipt.banks.czccb.dc.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public interface CzccbDcConstants {
    String CBE010102="CBE010102";
    String CBE030108="CBE030108";
    String VERSION_ID = "CZCCB_DC";//版本号
    String VERSION_NAME = ResManager.loadKDString("沧州银行直连版","CzccbDcConstants_0","ebg-receipt-banks-czccb-dc");//直联版
    /**
     * RECEIPTSEPERATOR joins the parts of generated receipt file names; SEPARATOR is a different
     * character.
     */
    String RECEIPTSEPERATOR = "_";
    String SEPARATOR= "|";
    String ENCODING ="GBK";
    MultiLangEnumBridge CBE030108_NAME = new MultiLangEnumBridge("CBE030108", "CzccbDcConstants_1", "ebg-receipt-banks-czccb-dc");
    MultiLangEnumBridge CBE030106_NAME= new MultiLangEnumBridge("CBE030106", "CzccbDcConstants_2", "ebg-receipt-banks-czccb-dc");
    String CBE030108_NAME_KEY = "CBE030108";
    String CBE030106_NAME_KEY ="CBE030106";
}
