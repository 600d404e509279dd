/*
 * Assembles the YQ401 request as a msg XML document with a comm_head block and a main_data block,
 * then prefixes a fixed-width text header. receiptDownload calls headPack for comm_head and adds
 * the query fields. It then serializes the tree with the request context's charset and passes the
 * result to requestHead. Because requestHead's length field depends on that serialized text, the
 * body must be complete before the header is built.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt.utils;

import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

public class RequestPacker {
    public static String receiptDownload(String acNo,String transDate,String sernum,String userId, String TEST_TRANSDATE) {
        Element msg = JDomExtUtils.createRoot("msg");
        /*
         * 组装 comm_head
         */
        JDomUtils.addChild(msg, headPack("YQ401", TEST_TRANSDATE));

        /*
         * 组装 main_data
         */
        Element main_data = JDomUtils.addChild(msg, "main_data");
        JDomUtils.addChild(main_data,"USERID",userId);
        JDomUtils.addChild(main_data,"ACNO",acNo);
        JDomUtils.addChild(main_data,"CUR_CODE","01");
        // A non-empty TEST_TRANSDATE replaces transDate here, matching the override headPack
        // applies to chnl_dt and host_dt.
        if(EBGStringUtils.isNotEmpty(TEST_TRANSDATE)){
            JDomUtils.addChild(main_data,"TR_DATE",TEST_TRANSDATE);
        }else {
            JDomUtils.addChild(main_data,"TR_DATE",transDate);
        }
        JDomUtils.addChild(main_data,"SERIAL_NO",sernum);
        JDomUtils.addChild(main_data,"SPECIES","1");

        String request = JDomUtils.element2StringPlain(msg, RequestContextUtils.getCharset());
        return requestHead(request, "YQ401") + request;
    }


    public static Element  headPack(String tranCode, String TEST_TRANSDATE){
        String chnl_seq = null;
        chnl_seq = Sequence.gen18Sequence();
        // Only the last 12 characters of the generated sequence go into chnl_seq.
        chnl_seq = chnl_seq.substring(chnl_seq.length() - 12);

        // Date and time come from a single now() call.
        LocalDateTime now = LocalDateTime.now();
        // BASIC_ISO_DATE gives eight digits, year then month then day, with no separators.
        String LocalDate = now.format(DateTimeFormatter.BASIC_ISO_DATE);
        String LocalTime = now.format(DateTimeFormatter.ofPattern("HHmmss"));
        Element comm_head = new Element("comm_head");
        JDomExtUtils.addChild(comm_head, "ver_no", "1.0");
        JDomExtUtils.addChild(comm_head, "reserve", "");
        JDomExtUtils.addChild(comm_head, "reserve1", "");
        JDomExtUtils.addChild(comm_head, "reserve2", "");
        JDomExtUtils.addChild(comm_head, "ext_txn_no", "");
        // The date override applies only to YQ401; for any other code, or an empty TEST_TRANSDATE,
        // both dates come from now.
        if (Objects.equals(tranCode,"YQ401") && EBGStringUtils.isNotEmpty(TEST_TRANSDATE)){
            JDomExtUtils.addChild(comm_head, "chnl_dt", TEST_TRANSDATE);
            JDomExtUtils.addChild(comm_head, "host_dt", TEST_TRANSDATE);
        }else {
            JDomExtUtils.addChild(comm_head, "chnl_dt", LocalDate);
            JDomExtUtils.addChild(comm_head, "host_dt", LocalDate);
        }

        JDomExtUtils.addChild(comm_head, "chnl_tm", LocalTime);
        JDomExtUtils.addChild(comm_head, "host_tm", LocalTime);
        JDomExtUtils.addChild(comm_head, "chnl_seq", chnl_seq);
        JDomExtUtils.addChild(comm_head, "host_seq", "");
        JDomExtUtils.addChild(comm_head, "rsp_no", "");
        JDomExtUtils.addChild(comm_head, "rsp_msg", "");
        return comm_head;
    }

    public static String requestHead(String request,String transCode){
        // 31 is the header's own size: six length digits, five for the transaction code and twenty
        // for the fixed tail, so a 200-character body gives 231.
        String requestHeadLength = String.valueOf(request.length() + 31);
        try {
            // Pads the length to six characters with '0'; the checked encoding exception is
            // rethrown as a service exception.
            requestHeadLength = StringFormater.formatLen(requestHeadLength, 6, true, '0', "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return requestHeadLength +transCode+"000000000000000AAAA#";
    }
}
