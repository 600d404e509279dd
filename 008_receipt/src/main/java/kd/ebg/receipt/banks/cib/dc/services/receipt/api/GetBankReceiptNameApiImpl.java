/*
 * Asks the bank, page by page, for the receipt files of one batch. pack builds the request on the
 * signed FOX head from CibDcPacker. parse hands back the reply text without checking it. The
 * caller supplies cltRefNo and page in paramsMap and reads the status and file list from the raw
 * reply itself.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.util.Map;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.cib.dc.services.receipt.util.CibDcPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

/**
 * 按批次号分页查询回单文件：ASYNRECEIPTINFOTRNRQ{TRNUID, RQBODY{CLT_REF_NO, PAGE}}，批次号和页码取自
 * paramsMap 的 cltRefNo、page。返回银行原始应答（ASYNRECEIPTINFOTRNRS），由获取列表处理读取。
 */
public class GetBankReceiptNameApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    public String pack(BankReceiptRequest request) {
        Map<String, Object> paramsMap = request.getParamsMap();
        Element fox = CibDcPacker.buildHeadMessage();
        Element sec = JDomUtils.addChild(fox, "SECURITIES_MSGSRQV1");
        Element ele = JDomUtils.addChild(sec, "ASYNRECEIPTINFOTRNRQ");
        // Every page request gets a new TRNUID from Sequence.
        JDomUtils.addChild(ele, "TRNUID", Sequence.genSequence());
        Element rqb = JDomUtils.addChild(ele, "RQBODY");
        // A missing cltRefNo or page is sent as the text "null", since String.valueOf renders null
        // that way.
        JDomUtils.addChild(rqb, "CLT_REF_NO", String.valueOf(paramsMap.get("cltRefNo")));
        JDomUtils.addChild(rqb, "PAGE", String.valueOf(paramsMap.get("page")));
        return CibDcPacker.toXml(fox);
    }

    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // No status check is made here; bank errors reach the caller as part of the returned text.
        return BankReceiptResponseEB.success(responseStr);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "ASYNRECEIPTINFOTRNRQ";
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Set after the base configuration, so the request goes out with the FOX content type.
        factory.setHttpHeader("Content-Type", "application/x-fox");
    }
}
