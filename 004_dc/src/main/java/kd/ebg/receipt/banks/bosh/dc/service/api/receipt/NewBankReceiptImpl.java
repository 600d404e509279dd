/*
 * Fetches one day's transactions for an account page by page through MCAcctTxnRcrdPageQry1_1Op and
 * collects the records of every page. process resets the paging state, seeds paramsMap with empty
 * TotLineNum, LclTotLineNum and QrySrlNo, and calls doBiz until isLastPage() is true. pack puts
 * the current page and those three values into each request and logs on again. parse copies the
 * bank's values back into paramsMap, decides whether the page was the last and advances the page
 * number. Records map as in BankReceiptImpl, except serialNo comes from CoreTxnSrlNo.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.bosh.dc.service.api.login.LoginAndOut;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Packer;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

public class NewBankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(NewBankReceiptImpl.class);
    /**
     * Records per page. It is sent as QryTp "P(50)", and parse multiplies it by the page number to
     * decide whether another page remains.
     */
    private static int qryTP = 50;

    @Override
    public List<Map<String, String>> process(BankReceiptRequest bankReceiptRequest) {
        // 账户交易分页记录查询，逐页请求直到最后一页
        setCurrentPage("1");
        setLastPage(false);
        List<Map<String, String>> response = new ArrayList<>();
        // The three keys start empty, so the first request sends them blank. parse then overwrites
        // them with the bank's values for the next request.
        Map<String, Object> paramsMap = new HashMap<>(4);
        paramsMap.put("TotLineNum", "");
        paramsMap.put("LclTotLineNum", "");
        paramsMap.put("QrySrlNo", "");
        bankReceiptRequest.setParamsMap(paramsMap);
        do {
            BankReceiptResponseEB doResponse = doBiz(bankReceiptRequest);
            // The cast relies on parse, which either returns success with a list of maps or
            // throws.
            List<Map<String, String>> result = (List<Map<String, String>>) doResponse.getData();
            response.addAll(result);
        } while (!isLastPage());
        return response;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String squence = Sequence.genSequence();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        String curDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // <BOSEBankData>
        Element root = JDomExtUtils.createRoot("BOSEBankData");
        // <opReq>
        Element opReq = JDomExtUtils.addChild(root, "opReq");
        JDomExtUtils.addChild(opReq, "serialNo", squence);
        JDomExtUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");// 请求参数
        JDomExtUtils.addChild(ReqParam, "AcctNo", bankReceiptRequest.getAccNo());// 帐号
        JDomExtUtils.addChild(ReqParam, "BeginDate", curDate);// 起始日期
        JDomExtUtils.addChild(ReqParam, "EndDate", curDate);// 结束日期
        // With qryTP at 50 this sends "P(50)".
        JDomExtUtils.addChild(ReqParam, "QryTp", String.format("P(%s)", qryTP));// 查询模式
        // "1" on the first request; parse raises it by one after each successful reply.
        JDomExtUtils.addChild(ReqParam, "CrnPgNo", getCurrentPage());// 当前页数
        Map<String, Object> paramsMap = bankReceiptRequest.getParamsMap();
        String totLineNum = (String) paramsMap.get("TotLineNum");// 总记录数
        String lclTotLineNum = (String) paramsMap.get("LclTotLineNum");// 本页记录数
        String qrySrlNo = (String) paramsMap.get("QrySrlNo");// 查询流水号
        JDomExtUtils.addChild(ReqParam, "TotLineNum", totLineNum);
        JDomExtUtils.addChild(ReqParam, "LclTotLineNum", lclTotLineNum);
        JDomExtUtils.addChild(ReqParam, "QrySrlNo", qrySrlNo);
        String reqStr = JDomUtils.root2String(root, "GBK");
        String session = "";
        try {
            // Each page request logs on and gets its own session, stored as running parameter
            // dse_sessionId.
            session = LoginAndOut.login4GetSession();
            RequestContextUtils.setRunningParam("dse_sessionId", session);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

        return Packer.getCommonBizReqData(session, "MCAcctTxnRcrdPageQry1_1Op", reqStr);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        // Starts as the last page, so only a successful reply can ask for another request.
        setLastPage(true);
        List<Map<String, String>> result = new ArrayList<>(8);
        Element BOSEBankData = JDomUtils.string2Root(responseStr, "GBK");
        Element opRep = JDomUtils.getUnNullChildElement(BOSEBankData, "opRep");
        String retCode = JDomUtils.getUnNullChildText(opRep, "retCode");
        String errMsg = JDomUtils.getUnNullChildText(opRep, "errMsg");
        if ("0".equalsIgnoreCase(retCode)) {
            // 交易成功
            Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");
            String totLineNum = JDomUtils.getUnNullChildText(opResult, "TotLineNum");
            // An empty or "0" total throws on any page, not only the first.
            if ("".equals(totLineNum) || "0".equals(totLineNum) || totLineNum == null) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账户交易记录查询“MCAcctTxnRcrdPageQry1_1Op”返回记录数为0",
                        "NewBankReceiptImpl_0", "ebg-receipt-banks-bosh-dc"));
            }
            String lclTotLineNum = JDomUtils.getUnNullChildText(opResult, "LclTotLineNum");
            String qrySrlNo = JDomUtils.getUnNullChildText(opResult, "QrySrlNo");
            // Saved so the next pack call sends these values back to the bank.
            bankReceiptRequest.getParamsMap().put("TotLineNum", totLineNum);
            bankReceiptRequest.getParamsMap().put("LclTotLineNum", lclTotLineNum);
            bankReceiptRequest.getParamsMap().put("QrySrlNo", qrySrlNo);
            Element opResultSet = JDomUtils.getUnNullChildElement(opRep, "opResultSet");
            List<Element> opResults = opResultSet.getChildren("opResult");
            totLineNum = StringUtils.isEmpty(totLineNum) ? "0" : totLineNum;
            // The last page is reached when page × 50 ≥ total. With TotLineNum 120: page 1 gives
            // 50 ≥ 120, false; page 2 gives 100, false; page 3 gives 150, true. That makes three
            // requests. A non-numeric total throws NumberFormatException here.
            setLastPage(Integer.parseInt(getCurrentPage()) * qryTP >= Integer.parseInt(totLineNum));
            // The page advances only after the test above, so the test uses the page just
            // received.
            setCurrentPage(Integer.parseInt(getCurrentPage()) + 1);
            opResults.forEach(e -> {
                Map<String, String> map = new HashMap<>();
                String OppAcctNo = JDomUtils.getUnNullChildText(e, "OppAcctNo");
                String Amount = JDomUtils.getUnNullChildText(e, "Amount");
                String CoreTxnSrlNo = JDomUtils.getUnNullChildText(e, "CoreTxnSrlNo");
                // 金额统一格式化为两位小数
                double amount = Double.parseDouble(Amount);
                Amount = String.format("%.2f", amount);

                String ApsNo = JDomUtils.getUnNullChildText(e, "ApsNo");
                if (StringUtils.isEmpty(ApsNo)) {
                    logger.info("上海银行 账户交易记录查询“MCAcctTxnRcrdPageQry1_1Op” 响应中：" + e.getText() + "此笔交易回单编号返回为空！");
                    // Inside the lambda, return skips only this record, so a record without ApsNo
                    // is logged and left out of the result.
                    return;
                }
                String Balance = JDomUtils.getUnNullChildText(e, "Balance");
                if (!StringUtils.isEmpty(Balance)) {
                    // An unparsable Balance is logged and kept as sent.
                    try {
                        double bal = Double.parseDouble(Balance);
                        Balance = String.format("%.2f", bal);
                    } catch (IllegalFormatException | NumberFormatException ex) {
                        logger.error("余额格式有误", ex);
                    }
                }
                String DbCrdtFlg = JDomUtils.getUnNullChildText(e, "DbCrdtFlg");
                map.put("ApsNo", ApsNo);
                map.put("OppAcctNo", OppAcctNo);
                map.put("Amount", Amount);
                map.put("Balance", Balance);
                map.put("DbCrdtFlg", DbCrdtFlg);
                // The core transaction serial number, not VchrNo, is stored under serialNo here.
                map.put("serialNo", CoreTxnSrlNo);
                result.add(map);
            });
            return BankReceiptResponseEB.success(result);
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误，返回码：%s。", "BankReceiptImpl_4",
                    "ebg-receipt-banks-bosh-dc"), retCode) + String.format(ResManager.loadKDString("错误描述：%s",
                    "BankReceiptImpl_5", "ebg-receipt-banks-bosh-dc"), errMsg));
        }
    }

    @Override
    public String getDeveloper() {
        // 开发者;
        return "cqc";
    }

    @Override
    public String getBizCode() {
        // 交易码
        return "";
    }

    @Override
    public String getBizDesc() {
        // 交易描述
        return ResManager.loadKDString("获取回单文件文件流", "BankReceiptImpl_3", "ebg-receipt-banks-bosh-dc");
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Overrides the base configuration with the same business servlet and User-Agent header
        // that BankReceiptImpl uses.
        connectionFactory.setUri("/CM/APIReqServlet");
        connectionFactory.setHttpHeader("User-Agent", "MSIE");
    }

}
