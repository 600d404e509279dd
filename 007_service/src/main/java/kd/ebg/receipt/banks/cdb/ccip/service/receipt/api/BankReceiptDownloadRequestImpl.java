/*
 * Asks the bank, under business code P1CCMS006, which files hold the receipts for a given set of
 * voucher IDs, and returns those file names. pack logs in and builds a Transaction document with a
 * common header and one Hd_Prt_Grp/VchID group per requested ID. It also marks the context so the
 * response is not written to the log. parse checks the bank's return code, then checks that the
 * declared file count matches the FILE_INFO nodes before turning each FILE_NAME into a ReceiptInfo
 * file path.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.receipt.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.receipt.banks.cdb.ccip.service.util.CDBBankResponse;
import kd.ebg.receipt.banks.cdb.ccip.service.util.CommonPacker;
import kd.ebg.receipt.banks.cdb.ccip.service.util.CommonParser;
import kd.ebg.receipt.banks.cdb.ccip.service.util.LoginUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * 获取回单返回文件名的接口
 * 
 *  
 */
public class BankReceiptDownloadRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt
{

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest)
    {

        LoginUtils.getInstance().doBiz();

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header is added to root after the body, so in the packed document Transaction_Body
        // comes before the header element.
        Element headr = CommonPacker.packCommonHeader(getBizCode(), Sequence.genSequence());
        root.addContent(headr);

        Element request = CommonPacker.packComEntity("O0220001", Sequence.genSequence());
        body.addContent(request);

        JDomExtUtils.addChildCDData(request, "Pgg_Seq_TpCd", "0000000002");

        // The caller must put a list of voucher ID strings under downloadReceiptNos; each entry
        // becomes its own Hd_Prt_Grp group, so three IDs give three groups under the same request
        // element.
        List<String> downloadReceiptNos = (List<String>)bankReceiptRequest.getParamsMap().get("downloadReceiptNos");

        for (String receiptNo : downloadReceiptNos) {
            Element vchIdGrp = new Element("Hd_Prt_Grp");
            Element vchID = new Element("VchID");
            vchID.addContent(receiptNo);
            vchIdGrp.addContent(vchID);
            request.addContent(vchIdGrp);
        }

        EBContext.getContext().setRemoveWriteResponseLog(true);
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr)
    {
        // The raw reply passes through the shared pre-parser before logging and all later reading.
        responseStr = CommonParser.preParse(responseStr);
        logger.info("(P1CCMS006)回单记录查询返回报文：" + responseStr);
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        // A non-success code stops parsing here with a service exception carrying the bank's code
        // and message, so no file list is built from an error reply.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("查询明细银行返回失败。%s",
                    "BankReceiptDownloadRequestImpl_0", "ebg-receipt-banks-cdb-ccip", new Object[0]),
                    bankResp.getResponseCode() + " " + bankResp.getResponseMessage()));
        }
        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        Element fileListPack = JDomExtUtils.getChildElement(response, "FILE_LIST_PACK");

        String fileNumStr = JDomExtUtils.getChildText(fileListPack, "FILE_NUM");

        List<Element> fileInfo = fileListPack.getChildren("FILE_INFO");
        // The count is compared as text: FILE_NUM "2" with two FILE_INFO nodes passes, while "02"
        // with two nodes fails and throws ReceiptException with both values.
        String acctulySize = fileInfo.size() + "";
        if (!acctulySize.equals(fileNumStr)) {
            throw new ReceiptException(
                String.format(ResManager.loadKDString("返回的文件信息节点格式不匹配，描述为：%1$s个，实际为：%2$s个。",
                    "BankReceiptDownloadRequestImpl_1", "ebg-receipt-banks-cdb-ccip", new Object[0]), fileNumStr,
                    acctulySize));
        }
        // Each FILE_INFO yields one ReceiptInfo whose only field set here is the file path; the
        // list keeps the order of the nodes in the reply.
        List<ReceiptInfo> fileNames = new ArrayList<>(1);

        for (Element node : fileInfo) {
            String fileName = JDomExtUtils.getChildText(node, "FILE_NAME");

            ReceiptInfo receiptInfo = new ReceiptInfo();
            receiptInfo.setFilePath(fileName);
            fileNames.add(receiptInfo);
        }

        return BankReceiptResponseEB.success(fileNames);

    }

    @Override
    public String getDeveloper()
    {
        return "acmesoft";
    }

    @Override
    public String getBizCode()
    {
        return "P1CCMS006";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("回单下载接口请求", "BankReceiptDownloadRequestImpl_2", "ebg-receipt-banks-cdb-ccip",
            new Object[0]);
    }

}
