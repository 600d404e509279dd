/*
 * Fetches one receipt file from the bank by request id and returns its name and content. pack
 * wraps the id from getRequestStr in Tx/DnldFileREQ. parse checks the head status and then reads
 * FileName and FileContent from Tx/DnldFileRLY. It passes the content through
 * BOCHK_DC_Parser.parsePGPMessage, which decrypts it only when the is_need_pgp bank parameter is
 * true. getConnectionFactory targets the configured bankUrl with an XML Content-Type.
 */
package kd.ebg.receipt.banks.bochk.dc.service.receipt;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.bochk.dc.service.utils.BOCHK_DC_Packer;
import kd.ebg.receipt.banks.bochk.dc.service.utils.BOCHK_DC_Parser;
import kd.ebg.receipt.banks.bochk.dc.service.utils.ReceiptInfo;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

public class DownloadFile extends AbstractBankReceiptImpl implements IBankReceipt {

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DownloadFile";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        Element BOCHKE2B = BOCHK_DC_Packer.createRootWithHead(BOCHK_DC_Packer.getPackageId());

        Element Tx = JDomUtils.addChild(BOCHKE2B, "Tx");
        Element dnldFileREQ = JDomUtils.addChild(Tx, "DnldFileREQ");

        // The request string from BankReceiptRequest is sent unchanged as the RequestId.
        JDomUtils.addChild(dnldFileREQ, "RequestId", bankReceiptRequest.getRequestStr());


        return JDomUtils.root2String(BOCHKE2B, EBContext.getContext().getCharsetName());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {

        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
        // Unlike the detail query, every status other than S is an error here. No code is treated
        // as an empty result.
        if (!"S".equals(bankRsp.getResponseCode())) {
            String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
            String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
            // The four positional slots take the status code, the status message, and the head's
            // ErrorCode and ErrorDesc, in that order.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("\u8fd4\u56de\u7ed3\u679c\u4e3a(%1$s,%2$s);\u9519\u8bef\u7801\uff1a%3$s,\u9519\u8bef\u8bf4\u660e\uff1a%4$s", "DownloadFile_0", "ebg-receipt-banks-bochk-dc", new Object[0]), bankRsp.getResponseCode(),
                    bankRsp.getResponseMessage(), ErrorCode, ErrorDesc));
        }
        Element DnldFileRLY = root.getChild("Tx").getChild("DnldFileRLY");

        // getChildTextTrim returns null when an element is missing. parsePGPMessage passes null or
        // empty content through unchanged, so ReceiptInfo can receive null content.
        String fileName = DnldFileRLY.getChildTextTrim("FileName");
        String fileContent = DnldFileRLY.getChildTextTrim("FileContent");
        // With PGP off, the content stays as the trimmed text from the reply. With PGP on, it
        // becomes the decrypted bytes, decoded with the request charset.
        fileContent = BOCHK_DC_Parser.parsePGPMessage(fileContent);
        return BankReceiptResponseEB.success(new ReceiptInfo(fileName, fileContent));
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
