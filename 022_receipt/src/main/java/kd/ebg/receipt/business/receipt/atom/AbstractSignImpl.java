/*
 * Gets a signature from a signing server. The subclass builds the string to sign, which is sent
 * over a sign connection whose URI and HTTP headers also come from the subclass. The raw response
 * is then passed to the subclass's parse. doBiz() packs from subclass state, while doBiz(data)
 * passes the given data through pack(data), which by default returns it unchanged. Process flags
 * record the phase reached, and failures are stored on the context and rethrown as service
 * exceptions.
 */
package kd.ebg.receipt.business.receipt.atom;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 签名抽象类，通过签名机对报文进行签名
 *
 */
public abstract class AbstractSignImpl extends AbstractBankXmlImpl {


    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractSignImpl.class);

    /**
     * 返回待签名字符串
     *
     * @return 待签名字符串
     */
    public abstract String pack();

    /**
     * 生成需要签名的数据
     *
     * @return 需要签名的数据
     */
    public String pack(String data) {
        return data;
    }

    /**
     * 返回解析银行返回签名信息后的对象
     *
     * @param rspStr
     * @return 解析后的签名信息
     */
    public abstract String parse(String rspStr);

    /**
     * 返回签名机的连接URI
     *
     * @return 连接URI
     */
    public abstract String getConnectionURI();

    /**
     * 返回签名请求的HTTP头
     *
     * @return HTTP头
     */
    public abstract Map<String, String> getHttpHeader();

    /**
     * 处理报文签名交互
     *
     * @return 解析后的签名信息
     */
    public String doBiz() {
        try {

            EBContext.getContext().setProcessFlag(SIGN_PROCESS_PACK);
            String srcSign = pack();

            logger.info("开始签名");
            // 操作加签机拿到签名
            String signed = signProcess(srcSign);
            // The full signing response goes to the file log before it is parsed.
            logger.infoFilerLog("签名响应报文：" + signed);
            EBContext.getContext().setProcessFlag(SIGN_PROCESS_PARSE);
            return parse(signed);
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 处理报文签名交互
     *
     * @return 解析后的签名信息
     */
    public String doBiz(String data) {
        try {
            // The given data goes through the overridable pack(data) instead of the no-argument
            // pack().
            String srcSign = pack(data);
            EBContext.getContext().setProcessFlag(SIGN_PROCESS_PACK);
            // 操作加签机拿到签名
            String signed = signProcess(srcSign);
            EBContext.getContext().setProcessFlag(SIGN_PROCESS_PARSE);
            return parse(signed);
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }


    /**
     * 处理签名过程，负责去调用加签机程序。
     *
     * @param rqstStr 待签名的请求字符串
     * @return 签名机响应报文
     */
    private String signProcess(String rqstStr) {
        try {
            ConnectionFactory factory = getConnectionFactory();
            // Errors are logged here and wrapped, and the calling doBiz wraps them once more.
            return sendAndRecvMsg(factory, rqstStr);
        } catch (Exception e) {
            logger.error("签名过程发生异常", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 这里会自动把签名机连接URI和HTTP头设置进去。
     */
    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        String uri = getConnectionURI();
        // An empty URI leaves the factory's default in place. A null header map adds no headers;
        // otherwise each entry is set on the factory one by one.
        if (StringUtils.isNotEmpty(uri)) {
            factory.setUri(uri);
        }
        Map<String, String> params = getHttpHeader();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                factory.setHttpHeader(key, value);
            }
        }
        return factory;
    }

    private String sendAndRecvMsg(ConnectionFactory factory, String rqstStr) {
        try {
            EBContext.getContext().setProcessFlag(SIGN_PROCESS_CONNECTION);
            // A sign connection is created here rather than the exchange connection used for bank
            // requests.
            IConnection conn = factory.createSignConnection();
            openConnection(conn);
            EBContext.getContext().setProcessFlag(SIGN_PROCESS_CONNECTED);
            // The request is sent and the output stream closed before the response is read. The
            // input stream is closed after reading, so the quiet closes run before the
            // try-with-resources closes.
            try (OutputStream os = conn.getOutputStream()) {
                send(os, rqstStr);
                IOUtils.closeOutputStreamQuietly(os);
                try (InputStream is = conn.getInputStream()) {
                    String rspStr = recv(is);
                    IOUtils.closeInputStreamQuietly(is);
                    return rspStr;
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
