/*
 * Queries, under business code P1CCMS001, the receipt records of one account for one day and turns
 * them into ReceiptInfo entries, page by page. queryReceiptList resets the page to "0" and calls
 * the inherited doBiz until the last-page flag is set. pack writes the current page into the
 * header and asks for the same date as start and end. parse first runs updatePage, which reads
 * TOTAL_PAGE, moves the current page forward and sets the flag, and only then checks the bank's
 * return code and reads the Hd_Grp records.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.receipt.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.LocalDateUtil;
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
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom2.Element;

/**
 * 获取回单信息的接口
 * 
 */
public class BankReceiptInfoRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt
{

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptInfoRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest)
    {
        String accNo = bankReceiptRequest.getAccNo();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        LoginUtils.getInstance().doBiz();

        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The page counter is "0" after queryReceiptList resets it, and the bank is asked for page
        // 1 in that case; later calls send the value updatePage stored.
        Element headr = CommonPacker.packCommonHeader(getBizCode(), Sequence.genSequence(), "",
            (getCurrentPage().equalsIgnoreCase("0") ? "1" : getCurrentPage()));
        root.addContent(headr);

        Element request = CommonPacker.packComEntity("O0220001", Sequence.genSequence());
        body.addContent(request);

        JDomExtUtils.addChildCDData(request, "Btch_Vchr_Blg_AccNo", accNo);
        // Start and end date are both the transaction date, so one request covers exactly one day.
        JDomExtUtils.addChildCDData(request, "Enqr_StDt", transDateStr);
        JDomExtUtils.addChildCDData(request, "Enqr_CODt", transDateStr);
        JDomExtUtils.addChildCDData(request, "Mdf_Ind", "0");

        EBContext.getContext().setRemoveWriteResponseLog(true);
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr)
    {
        String accNo = bankReceiptRequest.getAccNo();
        responseStr = CommonParser.preParse(responseStr);
        logger.info("(P1CCMS001)回单记录查询返回报文：" + responseStr);
        // Paging state is advanced before the success check below, so it moves forward even for a
        // reply that then fails that check; a reply whose header lacks a numeric TOTAL_PAGE makes
        // Integer.parseInt throw here.
        updatePage(responseStr);
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("查询明细银行返回失败。%s。",
                    "BankReceiptInfoRequestImpl_0", "ebg-receipt-banks-cdb-ccip", new Object[0]),
                    bankResp.getResponseCode() + " " + bankResp.getResponseMessage()));
        }
        List<ReceiptInfo> detailInfoList = new ArrayList<>(16);

        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        String rcrdNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num");

        List<Element> detaiList = response.getChildren("Hd_Grp");
        // A record count of "0" returns an empty list even if Hd_Grp nodes are present.
        if (!("0".equals(rcrdNum))) {
            for (Element node : detaiList) {
                ReceiptInfo info = new ReceiptInfo();
                String Cmpt_TrcNo = JDomExtUtils.getChildText(node, "Cmpt_TrcNo");
                String VchID = JDomExtUtils.getChildText(node, "VchID");
                String DbtCrDrcCd = JDomExtUtils.getChildText(node, "DbtCrDrcCd");
                String Dep_TxnAmt = JDomExtUtils.getChildText(node, "Dep_TxnAmt");
                String Pym_AccNo = JDomExtUtils.getChildText(node, "Pym_AccNo");
                String Btch_Vchr_Blg_AccNo = JDomExtUtils.getChildText(node, "Btch_Vchr_Blg_AccNo");
                // The counterparty is whichever of the two accounts on the record is not the
                // queried one: if the payer equals accNo, the batch account is used, otherwise the
                // payer.
                String oppAccNo;
                if (Objects.equals(accNo, Pym_AccNo)) {
                    oppAccNo = Btch_Vchr_Blg_AccNo;
                } else {
                    oppAccNo = Pym_AccNo;
                }
                // The bank's direction code is compared with the CD_CREDIT and CD_DEBIT property
                // values and mapped to "1" for credit, "2" for debit and "0" for anything else;
                // the mapped value is stored as the explanation.
                if (Objects.equals(PropertiesConstantsUtils.getValue("CD_CREDIT"), DbtCrDrcCd)) {
                    DbtCrDrcCd = "1";
                } else if (Objects.equals(PropertiesConstantsUtils.getValue("CD_DEBIT"), DbtCrDrcCd)) {
                    DbtCrDrcCd = "2";
                } else {
                    DbtCrDrcCd = "0";
                }
                info.setReceiptNo(Cmpt_TrcNo);
                info.setOppAccNo(oppAccNo);
                info.setAmount(Dep_TxnAmt);
                info.setEbillKey(VchID);
                info.setExplanation(DbtCrDrcCd);
                detailInfoList.add(info);
            }
        }
        return BankReceiptResponseEB.success(detailInfoList);
    }

    /**
     * Always advances the current page by one, and sets the last-page flag when the page just read
     * is at or past TOTAL_PAGE. With TOTAL_PAGE 3 and a fresh start, page "0" counts as 1, so
     * successive calls store 2, 3 and then 4, with the flag set on the third reply; TOTAL_PAGE 0
     * ends after the first reply. The return value mirrors the flag, and parse ignores it.
     */
    public boolean updatePage(String rspStr)
    {
        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element response = JDomExtUtils.getChildElement(root, "Transaction_Header");
        String TOTAL_PAGE = response.getChildTextTrim("TOTAL_PAGE");
        int total_page = Integer.parseInt(TOTAL_PAGE);

        int page = Integer.parseInt(getCurrentPage().equalsIgnoreCase("0") ? "1" : getCurrentPage());

        if (page >= total_page) {
            setCurrentPage(page + 1);
            setLastPage(true);
            return true;
        }
        setCurrentPage(page + 1);
        setLastPage(false);
        return false;
    }

    @Override
    public String getDeveloper()
    {
        return "acmesoft";
    }

    @Override
    public String getBizCode()
    {
        return "P1CCMS001";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("回单查询接口请求", "BankReceiptInfoRequestImpl_1", "ebg-receipt-banks-cdb-ccip",
            new Object[0]);
    }

    @Override
    public List<ReceiptInfo> queryReceiptList(String accNo, LocalDate transDate)
    {
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        List<ReceiptInfo> detailInfos = new ArrayList<>(1);
        // Resetting to "0" makes the first request ask for page 1 and drops any page left from an
        // earlier query on this instance.
        setCurrentPage("0");
        boolean lastPage = false;
        setLastPage(false);
        while (!lastPage) {
            BankReceiptResponseEB response = doBiz(request);
            List<ReceiptInfo> receiveItems = (List<ReceiptInfo>)response.getData();
            // Pages whose data is null add nothing but do not stop the loop; only the last-page
            // flag ends it.
            if (Objects.nonNull(response) && Objects.nonNull(receiveItems)) {
                detailInfos.addAll(receiveItems);
            }
            lastPage = this.isLastPage();
        }
        return detailInfos;
    }

}
