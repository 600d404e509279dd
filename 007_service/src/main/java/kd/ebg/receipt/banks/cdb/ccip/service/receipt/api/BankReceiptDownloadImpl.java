/*
 * Builds the XML request that asks the proxy for one receipt file by name, and hands the reply
 * back after pre-parsing. pack logs in first and then delegates to getDownloadFileRequestStr,
 * whose header carries a fresh sequence number and the download type. parse wraps the whole reply
 * text as the success payload. configFactory points the connection at the port held in the
 * frontProxy_Port bank parameter.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.receipt.api;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.receipt.banks.cdb.ccip.service.util.CommonParser;
import kd.ebg.receipt.banks.cdb.ccip.service.util.LoginUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * 
 * 回单下载的具体实现
 * 
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptImpl implements IBankReceipt
{

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    public String pack(BankReceiptRequest bankReceiptRequest)
    
    {
        // Login is done on each call to pack, before the request document is built.
        LoginUtils.getInstance().doBiz();
        return getDownloadFileRequestStr(bankReceiptRequest.getRequestStr());
    }

    /**
     * Static, so it can be called without an instance; the file name is written as CDATA, so
     * characters such as < or & in it need no escaping.
     */
    public static final String getDownloadFileRequestStr(String fileName)
    {
        // 根节点
        Element root = JDomExtUtils.createRoot("frontProxyRequst");

        // header
        Element header = JDomExtUtils.addChild(root, "header");
        JDomExtUtils.addChildText(header, "sequnce", Sequence.genSequence() + "");
        JDomExtUtils.addChildText(header, "type", "download");

        // body
        Element body = JDomExtUtils.addChild(root, "body");
        JDomExtUtils.addChildCDData(body, "fileName", fileName);
        JDomExtUtils.addChildCDData(body, "bankFile", "receiptDownload");

        Document document = new Document(root);
        // Marks the shared context so the response text is not written to the log.
        EBContext.getContext().setRemoveWriteResponseLog(true);
        return JDomExtUtils.doc2StrUTF8(document);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr)
    {
        responseStr = CommonParser.preParse(responseStr);
        // Only short replies are logged; a reply of 1000 characters or more is skipped to keep the
        // log small.
        if (responseStr.length() < 1000) {
            logger.info("回单下载返回报文：" + responseStr);
        }
        return BankReceiptResponseEB.success(responseStr);

    }

    @Override
    public String getDeveloper()
    {
        return "acmesoft";
    }

    @Override
    public String getBizCode()
    {
        return "interlink/DownloadFile";
    }

    @Override
    public String getBizDesc()
    {
        return "";
    }


    @Override
    public void configFactory(ConnectionFactory factory)
    {
        super.configFactory(factory);
        factory.setPort(RequestContextUtils.getBankParameterValue("frontProxy_Port"));
    }
}
