/*
 * Requests one receipt file from the bank front proxy by name. pack builds a relative URI carrying
 * the user password parameter, the transaction code and the requested file name, and stores it
 * under the running parameter RECEIPT_FILENAME. configFactory reads that parameter back as the
 * connection URI, so it depends on pack having run earlier in the same request context. parse
 * returns the text of the response's success element as the message, or throws a service exception
 * that names the requested file.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

public class BankFileFetchImpl extends AbstractBankReceiptImpl {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankFileFetchImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EGroupActTrsdownloadFile";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // 使用pack中保存的请求地址
        factory.setUri(RequestContextUtils.getRunningParam("RECEIPT_FILENAME"));
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // The caller places the bank-side file name in the request string, and it is appended to
        // the URI as given.
        String uri = bankReceiptRequest.getRequestStr();
        StringBuilder message = new StringBuilder();
        message.append("/eweb/").append(getBizCode()).append(".do?")
                .append("userPassword=").append(RequestContextUtils.getParameter().getBankParameter("userPassword"))
                .append("&SIGDATA=0");
        message.append("&transCode=").append(getBizCode())
                .append("&fileName=").append(uri);
        // Storing the URI here is what lets configFactory point the connection at this particular
        // file.
        RequestContextUtils.setRunningParam("RECEIPT_FILENAME", message.toString());
        return message.toString();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String res) {
        Element root = JDomUtils.string2Root(res, RequestContextUtils.getCharset());
        // getChildTextTrim returns null when there is no success element, which is the failure
        // signal handled below.
        String success = root.getChildTextTrim("success");
        if (success != null) {
            BankReceiptResponseEB responseEB = new BankReceiptResponseEB();
            responseEB.setMessage(success);
            return responseEB;
        } else throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件%s下载失败", "BankFileFetchImpl_0", "ebg-receipt-banks-gdnxs-dc",new Object[0]), bankReceiptRequest.getRequestStr()));

    }

}
