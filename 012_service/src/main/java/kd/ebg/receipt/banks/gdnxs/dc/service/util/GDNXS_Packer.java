/*
 * Builds the Head element of a request message with its transaction code, journal number and
 * timestamp. The caller attaches it to the Message root.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 广东农信直联请求报文头：Message 下的 Head{TrsCode, ERPJnlNo, ERPTrsTimestamp}，报文以 HTTP POST 发到
 * /eweb/&lt;交易码&gt;.do?userPassword=&lt;通讯密码&gt;&amp;SIGDATA=0。
 */
public class GDNXS_Packer {

    /**
     * Timestamp format, e.g. 2024-05-01 09:30:00.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 返回 Head 节点（由调用方挂到 Message 根节点下）；流水号为空时生成18位流水号。
     */
    public static Element buildHead(String trsCode, String jnlNo) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", trsCode);
        // A null or empty journal number is replaced by a generated 18-character sequence.
        JDomUtils.addChild(head, "ERPJnlNo", StringUtils.isEmpty(jnlNo) ? Sequence.gen18Sequence() : jnlNo);
        // The local clock is read when the head is built, not when the message is sent.
        JDomUtils.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(TIMESTAMP_FORMATTER));
        return head;
    }
}
