/*
 * Builds the connection used to exchange receipt data with a bank front end. Callers first fill
 * two maps through chained setters: protocolKey for protocol, ip, port, uri and timeout, and
 * httpHeaders for request headers. createExchangeConnection then fills any missing protocol, port
 * and uri from the current EBContext bank parameters. It picks an HTTP, TCP or HTTPS connection by
 * protocol. The result is wrapped in an SSLConnection when the context carries a proxy type,
 * otherwise in a LoggerConnection while isLogging is set.
 */
package kd.ebg.receipt.common.framework.communication;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.HttpConnection;
import kd.ebg.egf.common.framework.communication.HttpsConnection;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.LoggerConnection;
import kd.ebg.egf.common.framework.communication.SSLConnection;
import kd.ebg.egf.common.framework.communication.TcpConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.utils.string.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptProxyConnectionFactory extends ConnectionFactory {
    private static Logger logger = LoggerFactory.getLogger(ReceiptProxyConnectionFactory.class);

    /**
     * Connection settings such as protocol, ip, port, uri and timeout.
     */
    private Map<String, String> protocolKey = Maps.newHashMapWithExpectedSize(1);

    /**
     * HTTP headers handed to the connection; a "Request Method" entry selects
     * the HTTP method and is removed before the connection is built.
     */
    private Map<String, String> httpHeaders = Maps.newHashMapWithExpectedSize(1);
    /**
     * Chooses the LoggerConnection wrapper in createConnection; nothing in this class clears it,
     * so that wrapper is used whenever the context has no proxy type.
     */
    private boolean isLogging = true;

    /**
     * Bank parameter names; RECEIPT_PROXY_DOWNLOAD_SWITCH is the same key that
     * RequestContextUtils.isSupportProxyDownload compares against "true".
     */
    public static final String RECEIPT_PROXY_FILE_PORT = "receipt_proxy_file_port";
    public static final String RECEIPT_PROXY_DOWNLOAD_SWITCH = "receipt_proxy_download_switch";

    /**
     * Returns a factory with empty maps and no defaults, so ip and timeout stay unset unless the
     * caller supplies them, for example through createReceiptProxyConnection.
     */
    public static ReceiptProxyConnectionFactory getInstance() {
        return new ReceiptProxyConnectionFactory();
    }

    /**
     * Like getInstance, but autoInit preloads ip and timeout from the context's bank parameters
     * and adds a "Connection: close" header.
     */
    public static ReceiptProxyConnectionFactory getInstanceAutoInit() {
        return new ReceiptProxyConnectionFactory().autoInit();
    }

    @Override
    public ConnectionFactory addHeader(String key, String value) {
        httpHeaders.put(key, value);
        return this;
    }

    public ConnectionFactory addHeaders(Map<String, String> headers) {
        httpHeaders.putAll(headers);
        return this;
    }

    @Override
    public ConnectionFactory setHttpHeader(String key, String value) {
        httpHeaders.put(key, value);
        return this;
    }

    @Override
    public ConnectionFactory setUri(String uri) {
        protocolKey.put("uri", uri);
        return this;
    }

    @Override
    public ConnectionFactory setIp(String ip) {
        // Stored under front_proxy_ip rather than ip; createConnection reads only ip, so this
        // value reaches a connection only through the protocolKey map handed to SSLConnection.
        // setPort and setProtocol follow the same pattern with their front_proxy keys.
        protocolKey.put("front_proxy_ip", ip);
        return this;
    }

    @Override
    public ConnectionFactory setPort(String port) {
        protocolKey.put("front_proxy_port", port);
        return this;
    }

    @Override
    public ConnectionFactory setProtocol(String protocol) {
        protocolKey.put("front_proxy_protocol", protocol);
        return this;
    }

    /**
     * Needs a current EBContext with parameters; a null timeout parameter is stored as is, and
     * createConnection then falls back to 3.
     */
    private ReceiptProxyConnectionFactory autoInit() {
        IParameter parameter = EBContext.getContext().getParameter();
        String ip = parameter.getBankParameter("ip");
        String timeOut = parameter.getBankParameter("timeout");
        protocolKey.put("ip", ip);
        protocolKey.put("timeout", timeOut);
        httpHeaders.put("Connection", "close");

        return this;
    }

    /**
     * Sets the keys that createConnection reads directly; because packProtocolKey fills protocol
     * and port only when they are absent, values set here win over the exchangeProtocol and
     * exchangePort bank parameters.
     */
    public void createReceiptProxyConnection(String protocol, String ip, String port, String timeOut) {
        protocolKey.put("protocol", protocol);
        protocolKey.put("ip", ip);
        protocolKey.put("port", port);
        protocolKey.put("timeout", timeOut);
    }

    /**
     * packProtocolKey must run first so that protocol and port exist; without a port,
     * Integer.parseInt in createConnection would fail on null.
     */
    @Override
    public IConnection createExchangeConnection() {
        packProtocolKey();
        return createConnection();
    }

    /**
     * Protocol and port keep any value the caller set and otherwise take the bank parameter,
     * defaulting to http and 0 when it is empty. Uri works the other way: a non-empty exchangeUri
     * parameter replaces a uri from setUri, and when no uri was set the parameter is stored even
     * if it is null.
     */
    public void packProtocolKey() {
        IParameter parameter = EBContext.getContext().getParameter();
        if (!protocolKey.containsKey("protocol")) {
            if (StringUtils.isEmpty(parameter.getBankParameter("exchangeProtocol"))) {
                protocolKey.put("protocol", "http");
            } else {
                protocolKey.put("protocol",
                        parameter.getBankParameter("exchangeProtocol"));
            }
        }
        if (!protocolKey.containsKey("port")) {
            if (StringUtils.isEmpty(parameter.getBankParameter("exchangePort"))) {
                protocolKey.put("port", "0");
            } else {
                protocolKey.put("port",
                        parameter.getBankParameter("exchangePort"));
            }
        }
        if (!protocolKey.containsKey("uri")) {
            protocolKey.put("uri", parameter.getBankParameter("exchangeUri"));
        } else {
            if (!StringUtils.isEmpty(parameter.getBankParameter("exchangeUri"))) {
                protocolKey.put("uri",
                        parameter.getBankParameter("exchangeUri"));
            }
        }
    }

    private IConnection createConnection() {
        IConnection connection = null;
        String protocol = protocolKey.get("protocol");
        String ip = protocolKey.get("ip");
        String portText = protocolKey.get("port");
        // A non-numeric port throws NumberFormatException; an exchangePort of "8080" gives 8080,
        // and a missing one gives 0 from packProtocolKey.
        int port = Integer.parseInt(portText);
        /**
         * default timeout
         */
        int timeout = 3;
        // Timeout text replaces the default of 3 only when it is non-empty, for example "30" gives
        // 30.
        if (!StringUtils.isEmpty(protocolKey.get("timeout"))) {
            timeout = Integer.parseInt(protocolKey.get("timeout"));
        }

        connection = createDirectConnection(protocol, ip, port, timeout);

        String charset = IOUtils.getCharsetName();
        // The proxy check comes before logging, so a proxied connection is not wrapped in
        // LoggerConnection here; SSLConnection gets the direct connection plus both maps.
        if (isSSLProxyConnection()) {
            return new SSLConnection(connection, protocol, ip, port, timeout, protocolKey, httpHeaders, charset,
                    EBContext.getContext());
        } else if (isLogging) {
            return new LoggerConnection(connection);
        }
        return connection;
    }

    private boolean isSSLProxyConnection() {
        // Any non-null proxy type counts as a proxy, whatever its value.
        if (EBContext.getContext().getProxyType() != null) {
            return true;
        }
        return false;
    }

    private IConnection createDirectConnection(String protocol, String ip, int port, int timeout) {
        IConnection connection = null;
        // The protocol is matched without regard to case, so the packProtocolKey default "http"
        // lands in this branch.
        if ("HTTP".equalsIgnoreCase(protocol)) {
            String uri = protocolKey.get("uri");
            // The Request Method pseudo-header picks the HTTP verb and is removed so it is not
            // sent as a header. Because the removal changes httpHeaders, a second connection from
            // the same factory falls back to POST unless the header is added again.
            String method = httpHeaders.get("Request Method");
            if (StrUtil.isBlank(method)) {
                method = "POST";
            } else {
                httpHeaders.remove("Request Method");
            }
            connection = new HttpConnection(ip, port, uri, httpHeaders, timeout, method);
        } else if ("TCP".equalsIgnoreCase(protocol)) {
            connection = new TcpConnection(ip, port, timeout);
        } else if ("HTTPS".equalsIgnoreCase(protocol)) {
            String uri = protocolKey.get("uri");
            // HTTPS takes no method argument, so a Request Method header is not consumed here and
            // stays in httpHeaders.
            connection = new HttpsConnection(ip, port, uri, httpHeaders, timeout);
        } else {
            // Any other protocol, including null, fails with a connection exception that names the
            // value.
            throw EBExceiptionUtil.connectionException(
                    String.format(ResManager.loadKDString("不支持的协议类型 %s",
                            "ReceiptProxyConnectionFactory_0", "ebg-receipt-common", new Object[0]),
                            protocol));
        }
        return connection;
    }

    /**
     * Returns the live map rather than a copy, so changes the caller makes affect the next
     * connection built.
     */
    public Map<String, String> getProtocolKey() {
        return protocolKey;
    }

    public void setProtocolKey(Map<String, String> protocolKey) {
        this.protocolKey = protocolKey;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }
}
