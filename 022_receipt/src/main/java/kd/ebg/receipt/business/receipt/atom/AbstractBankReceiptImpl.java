/*
 * Base class for bank receipt implementations that talk to a bank front-end machine. doBiz runs
 * pack, connect, send, receive and parse in that order, recording each stage as a process flag in
 * EBContext. The canDoIt call gates doBiz; when it refuses, a throttling error reports
 * getInterval. setFrontProxyConnectFactory fills a connection factory with the front-proxy address
 * from FTP properties, chosen by the context's bank login id.
 */
package kd.ebg.receipt.business.receipt.atom;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractBankReceiptImpl extends AbstractBankXmlImpl
        implements IBankReceipt, IBankReceiptTransfer {

    /**
     * Instance field rather than static, so each subclass instance creates its own logger.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractBankReceiptImpl.class);

    @SdkDeprecated
    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        /*
         * 做交易限流，两次调用的时间间隔。
         */
        if (canDoIt()) {
            try {
                EBContext.getContext().setProcessFlag(PROCESS_PACK);
                String requestStr = pack(request);
                // A null packed string makes Preconditions throw NullPointerException, which the
                // catch below wraps with the stage message.
                Preconditions.checkNotNull(requestStr,
                        ResManager.loadKDString("打包后待发送的数据不能为空。", "AbstractBankReceiptImpl_10", "ebg-receipt-business", new Object[0]));
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
                ConnectionFactory factory = getConnectionFactory();
                IConnection connection = getConnection(factory);
                openConnection(connection);
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
                try (OutputStream outputStream = getOutputStream(connection)) {
                    // An empty but non-null request is not sent, but the response is still read
                    // and parsed.
                    if (EBGStringUtils.isNotEmpty(requestStr)) {
                        send(outputStream, requestStr);
                    }
                    try (InputStream inputStream = getInputStream(connection)) {
                        String responseStr = recv(inputStream);
                        // Streams are closed before parsing; try-with-resources then closes them a
                        // second time on exit.
                        closeInputStreamQuietly(inputStream);
                        closeOutputStreamQuietly(outputStream);
                        EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                        return parse(request, responseStr);
                    }
                }
            } catch (Exception e) {
                // The exception is stored in the context before wrapping; the message carries only
                // the cause's message text.
                EBContext.getContext().setExceptionMsg(e);
                logger.error("银行前置机接口请求过程中出现异常:", e);
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行前置机接口请求过程中出现异常:%s。", "AbstractBankReceiptImpl_11", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
            }
        }
        // Reached only when canDoIt refused the call; the reported interval is in milliseconds.
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("银行前置机接口请求限流，两次调用的时间间隔(单位：毫秒):%s。", "AbstractBankReceiptImpl_12", "ebg-receipt-business", new Object[0]), getInterval()));
    }

    @Override
    public boolean match(BankReceiptRequest request) {
        // Accepts every request, so subclasses that need selective matching must override it.
        return true;
    }

    /*
     * 用于修改银行限流的时间
     */
    public long getBankInterval() {
        // Returns 0 here; subclasses override it to supply a bank-specific interval.
        return 0;
    }

    /**
     * 账户回单前置机代理,设置前置机代理中ip端口
     *
     * @param factory 连接工厂
     */
    public void setFrontProxyConnectFactory(ConnectionFactory factory) {
        String bankLoginId = EBContext.getContext().getBankLoginID();

        BankFtpProperties ftpProperties;
        // An empty login id uses the default FTP configuration; otherwise the configuration is
        // looked up for that login id.
        if (EBGStringUtils.isEmpty(bankLoginId)) {
            ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class);
        } else {
            ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        }

        String ip = ftpProperties.getFrontProxyIP();
        Integer port = ftpProperties.getFrontProxyPort();
        String proxyProtocol = ftpProperties.getFrontProxyProtocol();
        if (EBGStringUtils.isEmpty(ip)) {
            logger.error("租户号：" + EBContext.getContext().getCustomID() + "前置机版本：" + bankLoginId + ",前置机代理程序IP地址配置为空");
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("租户号：%1$s前置机版本：%2$s前置机代理程序IP地址配置为空。", "AbstractBankReceiptImpl_13", "ebg-receipt-business", new Object[0]),
                    EBContext.getContext().getCustomID(), bankLoginId));
        }

        // Both null and 0 count as missing, so port 0 can never be configured.
        if (port == null || port == 0) {
            logger.error("租户号：" + EBContext.getContext().getCustomID() + "前置机版本：" + bankLoginId + ",前置机代理程序端口配置为空");
            throw new ReceiptDownLoadException(String.format(ResManager.loadKDString("租户号：%1$s前置机版本：%2$s前置机代理程序端口配置为空。", "AbstractBankReceiptImpl_14", "ebg-receipt-business", new Object[0]),
                    EBContext.getContext().getCustomID(), bankLoginId));
        }


        // The protocol is set only when configured; otherwise the factory keeps whatever protocol
        // it already had.
        if (!EBGStringUtils.isEmpty(proxyProtocol)) {
            factory.setProtocol(proxyProtocol);
        }
        factory.setIp(ip);
        // The factory takes the port as text, so the Integer is converted here.
        factory.setPort(port.toString());
    }

}
