/*
 * Runs one blocking request-reply exchange over an IConnection that the caller supplies. It
 * encodes the request in the context charset and returns the whole reply.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;

/**
 * 在一条已创建的连接上完成一次请求-应答。
 */
public class ConnectionUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ConnectionUtil.class);

    /**
     * 打开连接，按上下文字符集发送全部内容，再读完整个应答。
     */
    public static String sendAndGetReceive(IConnection conn, String message) throws Exception {
        String charsetName = EBContext.getContext().getCharsetName();
        // The connection must be opened before either stream is requested.
        conn.openConnection();
        try (OutputStream out = conn.getOutputStream()) {
            IOUtils.sendFully(out, message, charsetName);
            // The reply is read while the output stream is still open, and on exit both streams
            // are closed, the input stream first.
            try (InputStream in = conn.getInputStream()) {
                String response = IOUtils.readFully(in);
                logger.info("接收报文：{}", response);
                return response;
            }
        }
    }
}
