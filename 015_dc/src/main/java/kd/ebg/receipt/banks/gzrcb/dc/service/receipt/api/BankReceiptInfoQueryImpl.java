/*
 * Builds and reads the bank's YQ401 receipt information query. pack takes the account number, the
 * formatted transaction date and the SERNUM, userId and TEST_TRANSDATE entries of the request's
 * parameter map, and hands them to RequestPacker, which returns the full outgoing text. parse
 * hands the reply to ResponseParser and wraps the returned file name in a success response, so a
 * bank error reaches the caller as the parser's exception.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 回单信息查询请求(YQ401)
 **/
public class BankReceiptInfoQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptInfoQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        /*
         * 获取请求参数
         */
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Unchecked cast of the raw parameter map; a missing key yields null, which is passed on
        // to the packer as is.
        Map<String, String> paramsMap = (Map) request.getParamsMap();
        String sernum = paramsMap.get("SERNUM");
        String userId = paramsMap.get("userId");
        // When this value is non-empty, the packer uses it in place of transDateStr for TR_DATE
        // and for both header dates.
        String TEST_TRANSDATE = paramsMap.get("TEST_TRANSDATE");
        /*
         * 报文打包
         */
        String receiptrequest = RequestPacker.receiptDownload(accNo,transDateStr,sernum,userId,TEST_TRANSDATE);
        return receiptrequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        /*
         * 报文解析
         */
        String fileName = ResponseParser.receiptParser(responseStr);

        return BankReceiptResponseEB.success(fileName);
    }

    @Override
    public String getDeveloper() {
        return null;
    }


    @Override
    public String getBizCode() {
        return "GZRCB_DC_RECEIPT_INFO_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("广州农商银行回单信息查询请求。","BankReceiptInfoQueryImpl_0", "ebg-receipt-banks-gzrcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);

    }
}
