package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

/**
 * Common parts of BOC-NET replies.
 */
public class Parser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);

    /**
     * A reply the front end rejects as a whole (bad or expired token, unreadable message, unknown
     * transaction) carries trans/trn-b2eerror-rs/status{rspcod, rspmsg} instead of the
     * transaction's own reply: thrown as a ReceiptException with code and message.
     */
    public static void parserB2eError(Element root) {
        Element trans = root.getChild("trans");
        if (trans == null) {
            throw new ReceiptException(ResManager.loadKDString("银行返回报文缺少trans节点。", "Parser_0", "ebg-receipt-banks-boc-net"));
        }
        Element error = trans.getChild("trn-b2eerror-rs");
        if (error == null) {
            return;
        }
        Element status = error.getChild("status");
        String rspcod = status == null ? "" : status.getChildTextTrim("rspcod");
        String rspmsg = status == null ? "" : status.getChildTextTrim("rspmsg");
        logger.info("中行B2E返回错误：{}-{}", rspcod, rspmsg);
        throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%1$s-%2$s。", "Parser_1", "ebg-receipt-banks-boc-net"), rspcod, rspmsg));
    }
}
