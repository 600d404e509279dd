/*
 * Parses the bank's XML replies for the three reconciliation transactions. Each method decodes the
 * string with the IO charset and runs Parser.parserB2eError on the root, wrapping its failures in
 * ReceiptException. It then reads rspcod and rspmsg from trans, trn-<code>-rs, status. A rspmsg
 * containing the configured CONNECT_ERROR text counts as a failure. parseB2e0358 returns one JSON
 * string per statement and may set the lastPageKey running parameter. parseB2e0359 returns the
 * statement file name. parseB2e0360 reports bank rejections as fail results instead of throwing.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Parser;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom2.Document;
import org.jdom2.Element;

public class ReconciliationParse {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReconciliationParse.class);

    /**
     * 处理前置机返回的对账单报文并转换成JSON字符串列表.
     *
     * @param responseStr         对账单报文
     * @param bocnetCommConfig BOC-NET通用配置参数
     */
    public List<String> parseB2e0358(String responseStr, BOCNETCommConfig bocnetCommConfig) {
        // requireNonNull throws NullPointerException if str2Doc yields null for the response.
        Document document = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName()));
        Element root = document.getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        // JDOM getChild returns null for a missing element, so a reply without trans, trn or
        // status ends in a NullPointerException here.
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0358-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        if(EBGStringUtils.isNotEmpty(rspmsg)&&rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))){
            throw  new ReceiptException(rspmsg);
        }
        // B001 and B002 are both accepted for the listing; any other code throws with the whole
        // response text.
        if ("B001".equals(rspcod)||Objects.equals(rspcod,"B002")) {
            String total = trn.getChildTextTrim("totalnum");
            trn.getChildTextTrim("backnum");

            String currentPage = RequestContextUtils.getRunningParam("pageKey");
            // This is the record index after the current page. For page 2 it is 70: totalnum 60 or
            // 70 marks the last page, and 71 does not. lastPageKey is only ever set to "true"
            // here, never cleared, and a missing totalnum makes parseInt throw.
            int startIndex = Integer.parseInt(currentPage)* 35;
            if(Integer.parseInt(total)<=startIndex){
                RequestContextUtils.setRunningParam("lastPageKey", String.valueOf(true));
            }

            // Each b2e0358-rs element becomes one JSON object.
            List<Element> elementList = trn.getChildren("b2e0358-rs");
            List<String> result = new ArrayList<>(16);
            if (elementList != null) {
                for(Element element : elementList) {
                    JSONObject jsonObject = new JSONObject();
                    // 客户号
                    String cif = element.getChildTextTrim("cif");
                    // 对账单编号
                    String reconciliationNo = element.getChildTextTrim("stmtnum");
                    // 协议号
                    String protocolNo = element.getChildTextTrim("conagrno");
                    // 对账年月
                    String checkMonth = element.getChildTextTrim("checkmonth");
                    // 逾期标识
                    String overdueFlag = element.getChildTextTrim("overdueflag");
                    // The JSON keys differ from the XML tags: stmtnum becomes reconciliationNo and
                    // checkmonth becomes yearMonth. Later steps read these keys.
                    jsonObject.put("cif", cif);
                    jsonObject.put("reconciliationNo", reconciliationNo);
                    jsonObject.put("protocolNo",protocolNo);
                    jsonObject.put("overdueFlag",overdueFlag);
                    jsonObject.put("yearMonth",checkMonth);
                    // 不下载逾期对账单时只保留逾期标识为1的记录
                    if(Objects.equals(bocnetCommConfig.getIsDownloadOverdueReconciliation(), "false")) {
                        // Under the "false" setting, records whose overdueflag is missing or not
                        // exactly "1" are dropped. The matching request in ReconciliationPacker
                        // also sends overdueflag 1 under that setting.
                        if (Objects.equals(overdueFlag, "1")) {
                            result.add(jsonObject.toJSONString());
                        }
                    }else
                        result.add(jsonObject.toJSONString());
                }
            }

            return result;
        } else {
            // The error text embeds the full response rather than rspmsg.
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%s。", "ReconciliationParse_1", "ebg-receipt-banks-boc-net", new Object[0]), responseStr));
        }
    }

    /**
     * 处理前置机返回的对账单下载报文并转换成对账单文件名.
     *
     * @param responseStr         对账单下载报文
     */
    public String parseB2e0359(String responseStr) {
        Document document = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName()));
        Element root = document.getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0359-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        if(EBGStringUtils.isNotEmpty(rspmsg)&&rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))){
            throw  new ReceiptException(rspmsg);
        }
        // Only B001 is accepted here, unlike the listing, which also takes B002.
        if (!"B001".equals(rspcod)) throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%s。", "ReconciliationParse_1", "ebg-receipt-banks-boc-net", new Object[0]), responseStr));
        Element rs = JDomUtils.getUnNullChildElement(trn, "b2e0359-rs");
        String fileName = JDomUtils.getUnNullChildText(rs, "filename");
        // An empty file name is rejected, so callers get either a usable name or an exception.
        if (StringUtils.isEmpty(fileName))
            throw new ReceiptException(ResManager.loadKDString("未返回对账单文件名。", "ReconciliationParse_2", "ebg-receipt-banks-boc-net", new Object[0]));
        return fileName;
    }

    /**
     * 处理前置机返回的余额反馈报文
     *
     * @param request             余额反馈请求
     * @param responseStr         余额反馈报文
     */
    public BalanceReconciliationResponseEB parseB2e0360(BalanceReconciliationRequestEB request,String responseStr) {
        Document document = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName()));
        Element root = document.getRootElement();
        try {
            Parser.parserB2eError(root);
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0360-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");

        // The request's number and year-month are echoed into the result so the caller can match
        // it.
        String reconciliationNo = request.getReconciliationNo();
        String reconciliationYearMonth = request.getReconciliationYearMonth();
        // Because && binds tighter than ||, this fails when rspmsg contains CONNECT_ERROR or when
        // rspcod is not B001.
        if (EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))||!"B001".equals(rspcod)) {
            return BalanceReconciliationResponseEB.fail(reconciliationNo, reconciliationYearMonth, rspcod, rspmsg);
        }
        Element rs = JDomUtils.getUnNullChildElement(trn, "b2e0360-rs");

        // The reply carries a second status inside b2e0360-rs, and both levels must be B001 for
        // success.
        Element rs_status = rs.getChild("status");
        String rs_rspcod = rs_status.getChildTextTrim("rspcod");
        String rs_rspmsg = rs_status.getChildTextTrim("rspmsg");
        if (EBGStringUtils.isNotEmpty(rs_rspmsg) && rs_rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))||  !("B001".equals(rs_rspcod))) {
            return BalanceReconciliationResponseEB.fail(reconciliationNo, reconciliationYearMonth, rs_rspcod, rs_rspmsg);
        }

        // On success the inner code and message are reported, not the outer ones.
        return BalanceReconciliationResponseEB.success(reconciliationNo, reconciliationYearMonth, rs_rspcod, rs_rspmsg);
    }
}
