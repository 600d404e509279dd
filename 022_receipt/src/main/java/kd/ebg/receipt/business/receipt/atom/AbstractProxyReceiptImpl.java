/*
 * Sends one receipt request through the front-end proxy connection and returns the parsed
 * response. When the receipt_proxy_download_switch bank parameter is "true", the packed request is
 * wrapped in an EBGReceiptRequest JSON envelope, and the proxy forwards it to a remote URL. In
 * that mode the JSON reply's code is checked, and its base64 data is written to a temporary file
 * that is fed through recv before parse runs. The context charset is switched to UTF-8 for the
 * envelope, and a finally block restores it and deletes the temporary file. Subclasses supply pack
 * and parse and may override the file type, save and interval hooks.
 */
package kd.ebg.receipt.business.receipt.atom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.SSLConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.frontProxy.EBGReceiptRequest;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.communication.ReceiptProxyConnectionFactory;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptDownLoadException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

public abstract class AbstractProxyReceiptImpl extends AbstractBankXmlImpl implements IBankReceipt, IBankReceiptTransfer {

    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractProxyReceiptImpl.class);

    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        // When canDoIt is false no request is made, and the method ends in the rate-limit
        // exception at the bottom, which reports getInterval().
        boolean canDoIt = canDoIt();
        if (canDoIt) {
            try {
                EBContext.getContext().setProcessFlag(PROCESS_PACK);
                String requestStr = pack(request);
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
                ReceiptProxyConnectionFactory factory = getConnectionFactory();
                // 先暂存编码
                String charsetName = EBContext.getContext().getCharsetName();

                // 是否启用前置机代理下载
                boolean receiptProxyDownloadSwitch = Objects.equals("true",RequestContextUtils.getBankParameterValue("receipt_proxy_download_switch"));
                // The switch above is true only for the exact string "true", so a null or any
                // other value takes the direct path. The temporary directory comes from the bank
                // version, the bank login ID and "temp".
                String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(
                        EBContext.getContext().getBankVersionID(), EBContext.getContext().getBankLoginID(), "temp");

                String receiptName = request.getReceiptFileName();
                // A blank file name is replaced by a generated sequence, so the temporary file
                // always gets a name. The envelope still carries the request's own, possibly
                // empty, name.
                if (EBGStringUtils.isEmpty(receiptName)) {
                    receiptName = Sequence.gen18Sequence();
                }
                if (receiptProxyDownloadSwitch) {
                    // Called before the headers and protocol key are read; protocol, ip, port, uri
                    // and timeout are taken from that key below.
                    factory.packProtocolKey();
                    Map<String, String> httpHeaders = factory.getHttpHeaders();
                    Map<String, String> protocolKey = factory.getProtocolKey();
                    EBGReceiptRequest ebgReceiptRequest = new EBGReceiptRequest();
                    ebgReceiptRequest.setRemoteEncode(charsetName);
                    ebgReceiptRequest.setBankVersion(EBContext.getContext().getBankVersionID());
                    ebgReceiptRequest.setFileName(request.getReceiptFileName());
                    ebgReceiptRequest.setFileType(setFileType());
                    ebgReceiptRequest.setData(requestStr);
                    ebgReceiptRequest.setHttpHeaders(JSON.toJSONString(httpHeaders));
                    // An empty packed body selects GET and a non-empty one selects POST for the
                    // proxy's call to the remote URL.
                    if (EBGStringUtils.isNotEmpty(requestStr)) {
                        ebgReceiptRequest.setHttpMethod("POST");
                    } else {
                        ebgReceiptRequest.setHttpMethod("GET");
                    }
                    String protocol = protocolKey.get("protocol");
                    ebgReceiptRequest.setProxyType(protocol);
                    //判断当前是否存在回单的URL，不存在则走前置机认证的地址
                    if (EBGStringUtils.isNotEmpty(request.getReceiptDownloadURL())) {
                        // A download URL given in the request is used as is. Otherwise the URL is
                        // built from the proxy's ip, port and uri.
                        ebgReceiptRequest.setRemoteURL(request.getReceiptDownloadURL());
                    } else {
                        //前置机下载服务器的ip
                        if (protocolKey.containsKey("front_proxy_ip")) {
                            // When front_proxy_ip is set it takes the place of ip, and
                            // front_proxy_port likewise replaces port, in building that fallback
                            // URL.
                            protocolKey.put("ip",protocolKey.get("front_proxy_ip"));
                        }
                        //前置机下载服务器的port
                        if (protocolKey.containsKey("front_proxy_port")) {
                            protocolKey.put("port",protocolKey.get("front_proxy_port"));
                        }
                        String frontIp = protocolKey.get("ip");
                        String frontPort = protocolKey.get("port");
                        String uri = protocolKey.get("uri");
                        String url = ebgReceiptRequest.getUrl(frontIp, frontPort, uri);
                        ebgReceiptRequest.setRemoteURL(url);
                    }
                    IParameter parameter = EBContext.getContext().getParameter();
                    // The connection itself goes over HTTP to the bank parameters ip and
                    // receipt_proxy_file_port, using the protocol key's timeout. The remote URL
                    // only travels inside the envelope.
                    String ip = parameter.getBankParameter("ip");
                    String receiptFilePort = parameter.getBankParameter("receipt_proxy_file_port");
                    // 配置下载超时时间
                    String timeOut = protocolKey.get("timeout");
                    // 重新设置文件下载地址用于链接
                    factory.createReceiptProxyConnection("HTTP", ip,receiptFilePort,timeOut);
                    // Clears any URI on the factory before the connection is created below.
                    factory.setUri("");
                    // From here the envelope, not the packed body, is what gets sent. The context
                    // charset is set to UTF-8 for it and restored in finally.
                    requestStr = JSON.toJSONString(ebgReceiptRequest);
                    // 设置编码为UTF-8
                    EBContext.getContext().setCharsetName("UTF-8");
                    logger.info("使用代理程序代理请求回单接口。。");
                }
                IConnection connection = getConnection(factory);
                openConnection(connection);
                EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
                try {
                    try (OutputStream outputStream = getOutputStream(connection)) {
                        // Nothing is written when the body is empty, which matches the GET case
                        // above.
                        if (EBGStringUtils.isNotEmpty(requestStr)) {
                            send(outputStream, requestStr);
                        }
                        try (InputStream inputStream = getInputStream(connection)) {
                            String responseStr;
                            if (receiptProxyDownloadSwitch) {
                                // For SSL proxy connections the reply is read through the
                                // context's SSLConnection. An exception with an empty message
                                // becomes a generic input-stream error, and an EBServiceException
                                // keeps its error code.
                                if (isSSLProxyConnection()) {
                                    try {
                                        SSLConnection sslConnection = (SSLConnection) EBContext.getContext().getConnection();
                                        responseStr = sslConnection.getResponse(inputStream);
                                    } catch (Exception ex) {
                                        if (StringUtils.isEmpty(ex.getMessage())) {
                                            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常","AbstractProxyReceiptImpl_2","ebg-receipt-business", new Object[0]),ex);
                                        }
                                        if (ex instanceof EBServiceException) {
                                            throw EBExceiptionUtil.serviceException(ex.getMessage(), ((EBServiceException) ex).getErrorCode(), ex);
                                        }
                                        throw EBExceiptionUtil.serviceException(ex.getMessage(), ex);
                                    }
                                } else {
                                    responseStr = IOUtils.readFully(inputStream);
                                }
                                writeResponseLogger(responseStr);
                                JSONObject jsonObject = JSONObject.parseObject(responseStr);
                                String code = jsonObject.getString("code");
                                // Code "001" marks a failure reported by the proxy. A message
                                // containing the UN_KNOW_REQUEST_TYPE text is rewritten to tell
                                // the user to update the proxy program, and a
                                // ReceiptDownLoadException is thrown.
                                if (Objects.equals(code, "001")) {
                                    logger.infoFilerLog("使用代理程序代理下载文件流回单数据返回异常,响应报文:" + responseStr);
                                    String errorMsg = jsonObject.getString("message");
                                    if (errorMsg.contains(PropertiesConstantsUtils.getValue("UN_KNOW_REQUEST_TYPE"))) {
                                        errorMsg = ResManager.loadKDString("当前的前置机代理程序版本不是最新版本，无法查看银行原始回单文件，请更新最新版本的前置机代理程序", "AbstractProxyReceiptImpl_0", "ebg-receipt-business", new Object[0]);
                                    }
                                    // 返回异常信息，应用层返回报错信息
                                    throw new ReceiptDownLoadException(errorMsg);
                                }
                                String base64Str = jsonObject.getString("data");

                                // With isSave true, the default, the base64 data is decoded to
                                // bakFilePath/receiptName, the file must be written or the call
                                // fails, and recv reads that file. The responseStr passed to parse
                                // is still the proxy's JSON reply.
                                if (isSave()) {
                                    // 前置机保存在临时文件夹中
                                    boolean isSave = FileCommonUtils.base64ToFile(base64Str, bakFilePath + "/" + receiptName);
                                    if (!isSave) {
                                        throw new ReceiptDownLoadException(ResManager.loadKDString("回单文件保存本地失败", "AbstractProxyReceiptImpl_1", "ebg-receipt-business", new Object[0]));
                                    }
                                    try (InputStream fileInputStream = new FileInputStream(FileCommonUtils.getFileByPath(bakFilePath + "/" + receiptName))) {
                                        recv(fileInputStream);
                                    }
                                }

                            } else {
                                // In direct mode the bank response goes through recv unchanged.
                                responseStr = recv(inputStream);
                            }
                            // The streams are closed quietly before parse runs, and
                            // try-with-resources closes them again on exit.
                            closeInputStreamQuietly(inputStream);
                            closeOutputStreamQuietly(outputStream);
                            EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                            return parse(request, responseStr);
                        }
                    }
                } finally {
                    // Runs on success and on failure. In proxy mode it restores the saved charset
                    // and, when isSave is true, deletes the temporary file and logs whether the
                    // delete worked.
                    if (receiptProxyDownloadSwitch) {
                        EBContext.getContext().setCharsetName(charsetName);
                        // 是否保存
                        if (isSave()) {
                            boolean delete = FileCommonUtils.getFileByPath(bakFilePath + "/" + receiptName).delete();
                            logger.info("删除临时文件：{}",delete);
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including ReceiptDownLoadException, is stored on the context and
                // rethrown as a service exception whose message includes the original message.
                EBContext.getContext().setExceptionMsg(e);
                logger.error("银行前置机接口请求过程中出现异常:" ,e);
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行前置机接口请求过程中出现异常:%s。", "AbstractBankReceiptImpl_11", "ebg-receipt-business", new Object[0]), e.getMessage()), e);
            }

        }

        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行前置机接口请求限流，两次调用的时间间隔(单位：毫秒):%s。", "AbstractBankReceiptImpl_12", "ebg-receipt-business", new Object[0]), getInterval()));

    }

    /**
     * 获取前置机连接工厂方法
     *
     * @return 前置机连接工厂
     */
    @Override
    public ReceiptProxyConnectionFactory getConnectionFactory() {
        // No URI is set here, unlike the login and signing factories; only configFactory is
        // applied.
        ReceiptProxyConnectionFactory factory = ReceiptProxyConnectionFactory.getInstanceAutoInit();
        configFactory(factory);
        return factory;
    }

    @Override
    public boolean match(BankReceiptRequest request) {
        //所有请求均适用，返回true
        return true;
    }

    // 获取前置机请求银行间隔
    public long getBankInterval() {
        // The default is 0; subclasses may override it with a bank-specific value.
        return 0;
    }

    // 设置文件的格式
    public String setFileType() {
        // Sent as the envelope's file type; the default is ".pdf".
        return ".pdf";
    }

    // 文件是否保存
    public boolean isSave() {
        // The default true turns on the temporary-file write, the recv of that file and its
        // deletion in finally.
        return true;
    }

}
