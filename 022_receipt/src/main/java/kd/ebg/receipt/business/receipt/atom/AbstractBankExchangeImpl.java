/*
 * Runs one request/response exchange with a bank over the XML bank framework, for subclasses that
 * supply only pack and parse. doBiz checks the rate limit, packs the request, opens the
 * framework's connection, sends, reads the reply as text and hands it to parse together with the
 * original request. It records the phase reached in the EBContext before each step. Any failure
 * along the way is stored in the context, logged and rethrown as a service exception.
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
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Base of the bank plug-ins' request/response businesses over the XML bank framework (statement
 * queries, balance reconciliation feedback, transaction details): pack, send over the bank login's
 * connection, receive, parse.
 *
 * @param <Q> the business's request
 * @param <S> the business's response
 */
public abstract class AbstractBankExchangeImpl<Q, S> extends AbstractBankXmlImpl {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractBankExchangeImpl.class);

    /**
     * Builds the text to send; returning null fails the exchange, while an empty string skips
     * sending but still reads a reply.
     */
    public abstract String pack(Q request);

    /**
     * Gets the same request object that pack received, so request fields can guide the parsing.
     */
    public abstract S parse(Q request, String responseStr);

    public S doBiz(Q request) {
        // 交易限流，两次调用需间隔指定时间
        if (canDoIt()) {
            try {
                EBContext.getContext().setProcessFlag(PROCESS_PACK);
                String requestStr = pack(request);
                // The NullPointerException from this check is caught below and rethrown as a
                // service exception.
                Preconditions.checkNotNull(requestStr,
                        ResManager.loadKDString("打包后待发送的数据不能为空。", "AbstractBankExchangeImpl_0", "ebg-receipt-business", new Object[0]));
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
                ConnectionFactory factory = getConnectionFactory();
                IConnection connection = getConnection(factory);
                openConnection(connection);
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
                try (OutputStream outputStream = getOutputStream(connection)) {
                    // With an empty request, nothing is written and the method only reads what the
                    // connection returns.
                    if (EBGStringUtils.isNotEmpty(requestStr)) {
                        send(outputStream, requestStr);
                    }
                    try (InputStream inputStream = getInputStream(connection)) {
                        String responseStr = recv(inputStream);
                        closeInputStreamQuietly(inputStream);
                        closeOutputStreamQuietly(outputStream);
                        EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                        return parse(request, responseStr);
                    }
                }
            } catch (Exception e) {
                // Every exception is wrapped here, including exceptions thrown by parse, and its
                // message is embedded in the new one.
                EBContext.getContext().setExceptionMsg(e);
                logger.error("银行前置机接口请求过程中出现异常:", e);
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行前置机接口请求过程中出现异常:%s。", "AbstractBankExchangeImpl_1", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
            }
        }
        // Reached only when canDoIt refuses, because the try block either returns or throws.
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("银行前置机接口请求限流，两次调用的时间间隔(单位：毫秒):%s。", "AbstractBankExchangeImpl_2", "ebg-receipt-business", new Object[0]), getInterval()));
    }

    public boolean match(Q request) {
        // By default every request is accepted.
        return true;
    }
}
