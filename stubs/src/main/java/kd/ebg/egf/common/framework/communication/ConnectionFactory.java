package kd.ebg.egf.common.framework.communication;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.framework.conf.IParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's connection factory. The address comes from the parameters
 * of the current request's bank login (EBContext), unless a setter of this factory overrides a part:
 * <ul>
 * <li>exchange connection: protocol {@code exchangeProtocol} (default HTTP), host {@code ip}, port
 * {@code exchangePort}, uri {@code exchangeUri};</li>
 * <li>signing connection: protocol {@code signProtocol} (default TCP), host {@code ip}, port
 * {@code signPort};</li>
 * <li>front-machine proxy connection: protocol {@code front_proxy_protocol} (default HTTP), host
 * {@code front_proxy_ip} (else {@code ip}), port {@code front_proxy_port}.</li>
 * </ul>
 * Protocols: HTTP, HTTPS, TCP, SSL (TCP over TLS). Timeout: the running parameter "timeout"
 * (milliseconds) if set, else the login's "timeout" (minutes), else 3 minutes. HTTP headers set on
 * the factory go with every HTTP request; a "Request Method" entry chooses the HTTP method (POST
 * by default). The connection is wrapped in a {@link LoggerConnection}, or in an
 * {@link SSLConnection} when the context names a proxy type.
 */
public class ConnectionFactory {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);

    private String ip;
    private String port;
    private String protocol;
    private String uri;
    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    /** A factory that takes the address from the current bank login's parameters. */
    public static ConnectionFactory getInstanceAutoInit() {
        return new ConnectionFactory();
    }

    public ConnectionFactory addHeader(String key, String value) {
        httpHeaders.put(key, value);
        return this;
    }

    public ConnectionFactory setHttpHeader(String key, String value) {
        httpHeaders.put(key, value);
        return this;
    }

    public ConnectionFactory setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public ConnectionFactory setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public ConnectionFactory setPort(String port) {
        this.port = port;
        return this;
    }

    public ConnectionFactory setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /** Connection to the bank front-end. */
    public IConnection createExchangeConnection() {
        return create(first(protocol, bankParameter("exchangeProtocol"), "HTTP"),
                first(ip, bankParameter("ip")),
                first(port, bankParameter("exchangePort")),
                uri != null ? uri : bankParameter("exchangeUri"));
    }

    /** Connection to the signing service on the front machine. */
    public IConnection createSignConnection() {
        return create(first(protocol, bankParameter("signProtocol"), "TCP"),
                first(ip, bankParameter("ip")),
                first(port, bankParameter("signPort")),
                uri);
    }

    /** Connection to the front-machine proxy (file upload and download commands). */
    public IConnection createFrontProxyConnection() {
        return create(first(protocol, bankParameter("front_proxy_protocol"), "HTTP"),
                first(ip, bankParameter("front_proxy_ip"), bankParameter("ip")),
                first(port, bankParameter("front_proxy_port")),
                uri);
    }

    private IConnection create(String protocolName, String host, String portText, String path) {
        if (isBlank(host)) {
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("银行登录参数中没有配置IP地址。",
                    "ConnectionFactory_0", "ebg-egf-common", new Object[0]));
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(portText == null ? "" : portText.trim());
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("端口配置不正确：%s。",
                    "ConnectionFactory_1", "ebg-egf-common", new Object[0]), portText));
        }
        int timeout = timeout();
        Map<String, String> headers = new LinkedHashMap<>(httpHeaders);
        String method = headers.remove(HttpConnection.REQUEST_METHOD);
        String name = protocolName.trim().toUpperCase();
        IConnection connection;
        if ("HTTP".equals(name)) {
            connection = new HttpConnection(host.trim(), portNumber, path, headers, timeout, isBlank(method) ? "POST" : method);
        } else if ("HTTPS".equals(name)) {
            connection = new HttpsConnection(host.trim(), portNumber, path, headers, timeout);
        } else if ("TCP".equals(name)) {
            connection = new TcpConnection(host.trim(), portNumber, timeout);
        } else if ("SSL".equals(name)) {
            connection = new TcpConnection(host.trim(), portNumber, timeout, true);
        } else {
            throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("不支持的协议类型 %s",
                    "ConnectionFactory_2", "ebg-egf-common", new Object[0]), protocolName));
        }
        EBContext context = EBContext.getContext();
        if (context != null && context.getProxyType() != null) {
            Map<String, String> protocolKey = new LinkedHashMap<>();
            protocolKey.put("protocol", name);
            protocolKey.put("ip", host.trim());
            protocolKey.put("port", String.valueOf(portNumber));
            protocolKey.put("uri", path);
            protocolKey.put("timeout", String.valueOf(timeout));
            return new SSLConnection(connection, name, host.trim(), portNumber, timeout, protocolKey, headers,
                    IOUtils.getCharsetName(), context);
        }
        return new LoggerConnection(connection);
    }

    /** Running parameter "timeout" in ms, else the login's "timeout" in minutes, else 3 minutes. */
    private int timeout() {
        String value = null;
        EBContext context = EBContext.getContext();
        if (context != null && context.getRunningParams() != null) {
            value = context.getRunningParams().get("timeout");
        }
        if (isBlank(value)) {
            value = bankParameter("timeout");
        }
        if (isBlank(value)) {
            return AbstractConnection.DEFAULT_TIMEOUT_MINUTES;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("timeout setting '{}' is not a number, using {} minutes", value, AbstractConnection.DEFAULT_TIMEOUT_MINUTES);
            return AbstractConnection.DEFAULT_TIMEOUT_MINUTES;
        }
    }

    private static String bankParameter(String key) {
        EBContext context = EBContext.getContext();
        if (context == null) {
            return null;
        }
        IParameter parameter = context.getParameter();
        return parameter == null ? null : parameter.getBankParameter(key);
    }

    private static String first(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
