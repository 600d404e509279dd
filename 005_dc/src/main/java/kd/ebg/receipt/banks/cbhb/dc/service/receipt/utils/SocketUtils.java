package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Short TCP exchanges with the bank's front machine. Every message, in both directions, is an
 * 8-digit decimal count of the GBK bytes that follow, then the GBK text itself; the connection is
 * closed after one reply.
 */
public class SocketUtils {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(SocketUtils.class);

    public static final String ENCODING = "GBK";

    /**
     * Width of the length prefix.
     */
    private static final int LENGTH_SIZE = 8;

    /**
     * Used when the bank login gives no timeout: 3 minutes, the login default.
     */
    private static final int DEFAULT_TIMEOUT = 3 * 60 * 1000;

    /**
     * Sends one query message (EDSQ01/EDSQ02) to the front machine and returns its reply text.
     */
    public static String sendRequest(String request, String host, int port) {
        log.info("渤海银行请求报文：" + request);
        String response = exchange(request, host, port);
        log.info("渤海银行响应报文：" + response);
        return response;
    }

    /**
     * Asks the front machine's receipt file service to fetch the file behind pdfUrl into its
     * receipt folder. Returns the service's return code: 000000 fetched, E20001 no such file,
     * 999999 the fetch failed.
     */
    public static String sendDownloadRequest(String pdfUrl, String host, int port) {
        Element root = new Element("CBHB");
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "PDFUrl", pdfUrl);
        String request = JDomUtils.doc2StrGBK(new Document(root));
        log.info("渤海银行回单文件下载请求：" + request);
        String response = exchange(request, host, port);
        log.info("渤海银行回单文件下载响应：" + response);
        return ResponseParser.getRespondCode(response);
    }

    private static String exchange(String request, String host, int port) {
        Charset charset = Charset.forName(ENCODING);
        int timeout = getTimeout();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            OutputStream out = socket.getOutputStream();
            byte[] bytes = request.getBytes(charset);
            out.write(String.format("%0" + LENGTH_SIZE + "d", bytes.length).getBytes(charset));
            out.write(bytes);
            out.flush();
            return new String(readMessage(socket.getInputStream()), charset);
        } catch (IOException e) {
            log.error("渤海银行前置机通讯异常：" + e.getMessage(), e);
            throw new ReceiptException(String.format(ResManager.loadKDString("渤海银行前置机通讯异常：%s。",
                    "SocketUtils_1", "ebg-receipt-banks-cbhb-dc"), e.getMessage()), e);
        }
    }

    /**
     * Reads one length-prefixed message.
     */
    private static byte[] readMessage(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        byte[] head = new byte[LENGTH_SIZE];
        dataIn.readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, ENCODING).trim())];
        dataIn.readFully(body);
        return body;
    }

    /**
     * The bank login's "timeout" is in minutes.
     */
    private static int getTimeout() {
        String minutes = RequestContextUtils.getBankParameterValue("timeout");
        return EBGStringUtils.isEmpty(minutes) ? DEFAULT_TIMEOUT : Integer.parseInt(minutes.trim()) * 60 * 1000;
    }
}
