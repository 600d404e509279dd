/*
 * Builds a sign-in request for the bank front end and checks its reply. pack wraps a common
 * header, carrying a fixed transaction code and a fresh sequence number, in a Transaction root and
 * serializes it in the request charset. parse checks the reply in two layers, the front-end
 * envelope and then the bank message inside it, and throws a service exception at the first
 * failure.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.receipt.business.receipt.atom.AbstractLoginImpl;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

public class LoginUtils extends AbstractLoginImpl {
    EBGLogger logger = EBGLogger.getInstance().getLogger(LoginUtils.class);

    private static LoginUtils instance;

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance.
     */
    public static synchronized LoginUtils getInstance() {
        if (instance == null) {
            instance = new LoginUtils();
        }
        return instance;
    }


    /**
     * 签到
     */
    public String pack(){
        Element root = new Element("Transaction");
        Element headr = CommonPacker.packCommonHeader("P1OPME001",Sequence.genSequence());
        root.addContent(headr);
        logger.info("进行签到操作");
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public String parse(String rsp){
        CDBBankResponse response = CommonParser.getFrontResponse(rsp);
        if(!response.isSuccess()){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s。", "LoginUtils_0", "ebg-receipt-banks-cdb-ccip", new Object[0]), new Object[] { response.getResponseCode(), response.getResponseMessage() }));
        }
        // The inner bank message is parsed only after the envelope succeeds, since a failed
        // envelope may carry no usable bank message.
        rsp = response.getBankMsg();
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if(!bankResp.isSuccess()){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签到失败：%s。", "LoginUtils_1", "ebg-receipt-banks-cdb-ccip", new Object[0]), new Object[] { bankResp.getResponseCode(), bankResp.getResponseMessage() }));
        }
        logger.info("签到操作完成");
        // Success yields only this fixed string; no session data is taken from the reply.
        return "login success";
    }

    @Override
    public String getConnectionURI() {
        return null;
    }

    @Override
    public int getTimeout() {
        // Evaluates to 86400.
        return 24 * 60 * 60;
    }
}
