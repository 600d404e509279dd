/*
 * Queries one account's transaction records for a single day and turns them into maps of string
 * fields. pack builds a GBK BOSEBankData XML request for MCAcctTxnRcrdQry1_1Op, logs on through
 * LoginAndOut for a session and wraps both with Packer. parse checks the record count and return
 * code, then maps each record that has a receipt number. configFactory points the connection at
 * the business servlet instead of the logon one.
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

public class BankReceiptImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // A fresh serial number per request, sent as opReq/serialNo.
        String squence = Sequence.genSequence();
        LocalDate transDate = bankReceiptRequest.getTransDate();
        // Formats the transaction date as yyyyMMdd. The same value fills BeginDate and EndDate, so
        // the query covers exactly that day.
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
        // CurrentIndex and PageSize are sent empty, so no particular page is requested.
        JDomExtUtils.addChild(ReqParam, "CurrentIndex", "");// 当前页指针
        JDomExtUtils.addChild(ReqParam, "PageSize", "");// 每页记录数
        // Serialized as GBK; parse decodes the reply with the same charset.
        String reqStr = JDomUtils.root2String(root, "GBK");
        String session = "";
        try {
            // Logon happens inside pack, so every packed request opens a new session. The id is
            // also stored as running parameter dse_sessionId, and any logon failure is rethrown as
            // a service exception.
            session = LoginAndOut.login4GetSession();
            RequestContextUtils.setRunningParam("dse_sessionId", session);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

        return Packer.getCommonBizReqData(session, "MCAcctTxnRcrdQry1_1Op", reqStr);
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        List<Map<String, String>> result = new ArrayList<>(8);
        Element BOSEBankData = JDomUtils.string2Root(responseStr, "GBK");
        Element opRep = JDomUtils.getUnNullChildElement(BOSEBankData, "opRep");
        String retCode = JDomUtils.getUnNullChildText(opRep, "retCode");
        String errMsg = JDomUtils.getUnNullChildText(opRep, "errMsg");
        Element opResult = JDomUtils.getUnNullChildElement(opRep, "opResult");
        String TotalCount = JDomUtils.getUnNullChildText(opResult, "TotalCount");
        // An empty or "0" TotalCount throws the zero-records exception. This runs before retCode
        // is tested, so it also applies to replies whose retCode is not "0".
        if ("".equals(TotalCount) || "0".equals(TotalCount) || TotalCount == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账户交易记录查询“MCAcctTxnRcrdQry1_1Op”返回记录数为0。",
                    "BankReceiptImpl_0", "ebg-receipt-banks-bosh-dc"));
        }
        // 处理应答数据
        if ("0".equalsIgnoreCase(retCode)) {
            // 交易成功
            Element opResultSet = JDomUtils.getUnNullChildElement(opRep, "opResultSet");
            // Records are read from opRep/opResultSet, a sibling of the opResult element that
            // holds TotalCount.
            List<Element> opResults = opResultSet.getChildren("opResult");
            opResults.forEach(e -> {
                Map<String, String> map = new HashMap<>();
                String OppAcctNo = JDomUtils.getUnNullChildText(e, "OppAcctNo");
                String Amount = JDomUtils.getUnNullChildText(e, "Amount");
                String VchrNo = JDomUtils.getUnNullChildText(e, "VchrNo");
                // 金额统一格式化为两位小数
                double amount = Double.parseDouble(Amount);
                Amount = String.format("%.2f", amount);

                String ApsNo = JDomUtils.getUnNullChildText(e, "ApsNo");
                if (StringUtils.isEmpty(ApsNo)) {
                    logger.info("上海银行 账户交易记录查询“MCAcctTxnRcrdQry1_1Op” 响应中：" + e.getText() + "此笔交易回单编号返回为空！");
                    // Inside the lambda, return skips only this record, so records without ApsNo
                    // are logged and left out of the result.
                    return;
                }
                String Balance = JDomUtils.getUnNullChildText(e, "Balance");
                if (!StringUtils.isEmpty(Balance)) {
                    // Unlike Amount, an unparsable Balance is logged and kept exactly as the bank
                    // sent it.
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
                // The voucher number VchrNo is stored under the key serialNo.
                map.put("serialNo", VchrNo);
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
        return "0095";
    }

    @Override
    public String getBizDesc() {
        // 交易描述
        return ResManager.loadKDString("获取回单文件文件流", "BankReceiptImpl_3", "ebg-receipt-banks-bosh-dc");
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Runs after the base configuration, so these settings override it. Business requests go
        // to /CM/APIReqServlet, while LoginAndOut logs on through /CM/APISessionReqServlet; both
        // send User-Agent MSIE.
        connectionFactory.setUri("/CM/APIReqServlet");
        connectionFactory.setHttpHeader("User-Agent", "MSIE");
    }

}
