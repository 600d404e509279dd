/*
 * Receipt service that sends the request's prebuilt string unchanged over HTTP to a front proxy.
 * The IP and port come from the context's running parameters. Any reply is wrapped as a success
 * response.
 */
package kd.ebg.receipt.business.receipt.atom.impl;

import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class BankFrontProxyRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankFrontProxyRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // Packing sets the context charset to UTF-8 as a side effect before returning the body.
        EBContext.getContext().setCharsetName("UTF-8");
        return request.getRequestStr();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // Every reply string, empty or not, is reported as success; no status in the reply is
        // checked here.
        return BankReceiptResponseEB.success(responseStr);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "RECEIPT_FILE";
    }

    public String getBizDesc() {
        return "";
    }

    /**
     * 重写配置类
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base configuration runs first, so the ip, port and protocol set afterwards overwrite
        // whatever it chose.
        super.configFactory(factory);
        Map<String, String> runningParam = EBContext.getContext().getRunningParams();
        //获取前置代理ip和端口
        String ip =  runningParam.get("front_proxy_ip");
        String port =  runningParam.get("front_proxy_port");
        factory.setIp(ip);
        factory.setPort(port);
        factory.setProtocol("HTTP");

        //设置超时时间5s
        RequestContextUtils.setRunningParam("timeout","5000");
    }

}
