/*
 * Tests the connection to a front proxy by asking it to list files. configFactory points the
 * connection at the front_proxy_ip and front_proxy_port running parameters over HTTP, with a
 * timeout parameter of 5000. pack turns the request's params map into a JSON "list" request. parse
 * turns the proxy's JSON reply into a success carrying the file names, or a failure.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class FrontConnectTest extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(FrontConnectTest.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // The params map must hold name, frontProxyPath and optionally suffix as strings; a
        // non-string value fails the cast.
        Map<String, Object> paramMap = request.getParamsMap();
        String match = (String) paramMap.get("name");
        String frontProxyPath = (String) paramMap.get("frontProxyPath");
        String suffix = (String) paramMap.get("suffix");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "list");
        jsonObject.put("path", frontProxyPath);
        jsonObject.put("name", match);
        // fileType is only sent when suffix is non-empty, so a missing suffix means no file-type
        // filter in the request.
        if (!EBGStringUtils.isEmpty(suffix)) {
            jsonObject.put("fileType", suffix); //suffix可能为空，添加过滤条件
        }

        String requestStr = jsonObject.toJSONString();
        // Sets the context charset to UTF-8 before the request string is returned for sending.
        EBContext.getContext().setCharsetName("UTF-8");
        logger.info("测试前置机代理-发送的请求：{}", requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("测试前置机代理-响应：{}", responseStr);
        // A null or empty response goes straight to fail without any JSON parsing.
        if (!EBGStringUtils.isEmpty(responseStr)) {
            try {
                // Converts the string back to its GBK bytes and decodes those bytes as UTF-8. If
                // GBK is unsupported, the error is logged and the original string is parsed.
                responseStr = new String(responseStr.getBytes("GBK"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("字符串格式化错误：",e);
            }
            JSONObject result = JSONObject.parseObject(responseStr);
            // A reply without a files key counts as a failure.
            if (result.get("files") == null) {
                return BankReceiptResponseEB.fail();
            }
            // The files value is re-serialized and parsed as a JSON array; each element becomes a
            // String in the success result.
            return BankReceiptResponseEB.success(JSONObject.parseArray(result.get("files").toString()).toJavaList(String.class));
        } else {
            return BankReceiptResponseEB.fail();
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Both values are read from the current context's running params; absent keys pass null to
        // the factory.
        Map<String, String> runningParam = EBContext.getContext().getRunningParams();
        String ip = runningParam.get("front_proxy_ip");
        String port = runningParam.get("front_proxy_port");
        factory.setIp(ip);
        factory.setPort(port);
        factory.setProtocol("HTTP");
        // The timeout is stored as a running parameter on the request context rather than set on
        // the factory.
        RequestContextUtils.setRunningParam("timeout","5000");
    }



}
