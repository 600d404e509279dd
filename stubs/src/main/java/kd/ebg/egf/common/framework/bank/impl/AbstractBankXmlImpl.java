package kd.ebg.egf.common.framework.bank.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's base of bank implementations that exchange text messages
 * with a bank: the subclass packs the request, the message is sent over the connection made by
 * {@link #getConnectionFactory()} (the current bank login's address, adjusted by
 * {@link #configFactory}), the answer is received and the subclass parses it. This class holds the
 * steps; the subclasses' doBiz methods put them in order and record each step as the context's
 * process flag.
 */
public abstract class AbstractBankXmlImpl {

    private static final Logger logger = LoggerFactory.getLogger(AbstractBankXmlImpl.class);
    private static final int MAX_LOGGED_CHARS = 4000;

    /** Steps of a bank business call. */
    public static final String PROCESS_PACK = "PROCESS_PACK";
    public static final String PROCESS_CONNECTION = "PROCESS_CONNECTION";
    public static final String PROCESS_CONNECTED = "PROCESS_CONNECTED";
    public static final String PROCESS_PARSE = "PROCESS_PARSE";

    /** Steps of a bank login call. */
    public static final String LOGIN_PROCESS_PACK = "LOGIN_PROCESS_PACK";
    public static final String LOGIN_PROCESS_CONNECTION = "LOGIN_PROCESS_CONNECTION";
    public static final String LOGIN_PROCESS_CONNECTED = "LOGIN_PROCESS_CONNECTED";
    public static final String LOGIN_PROCESS_PARSE = "LOGIN_PROCESS_PARSE";

    /** Steps of a signing call. */
    public static final String SIGN_PROCESS_PACK = "SIGN_PROCESS_PACK";
    public static final String SIGN_PROCESS_CONNECTION = "SIGN_PROCESS_CONNECTION";
    public static final String SIGN_PROCESS_CONNECTED = "SIGN_PROCESS_CONNECTED";
    public static final String SIGN_PROCESS_PARSE = "SIGN_PROCESS_PARSE";

    /** Steps of a front-machine proxy file call. */
    public static final String PROXY_PROCESS_PACK = "PROXY_PROCESS_PACK";
    public static final String PROXY_PROCESS_CONNECTION = "PROXY_PROCESS_CONNECTION";
    public static final String PROXY_PROCESS_CONNECTED = "PROXY_PROCESS_CONNECTED";
    public static final String PROXY_PROCESS_PARSE = "PROXY_PROCESS_PARSE";

    /** Running parameters holding the paging state of a paged bank query. */
    public static final String PAGE_KEY = "pageKey";
    public static final String LAST_PAGE_KEY = "lastPageKey";

    /** Time of the last admitted call per implementation class and bank login, for throttling. */
    private static final Map<String, Long> LAST_CALLS = new ConcurrentHashMap<>();

    /** Paging state used only while the thread has no request context. */
    private String currentPage = "1";
    private boolean lastPage;

    /** Factory for this business's connection: the login's address, then {@link #configFactory}. */
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        configFactory(factory);
        return factory;
    }

    /** Lets a bank adjust the connection (uri, headers, address). Nothing by default. */
    public void configFactory(ConnectionFactory factory) {
    }

    /** Connection to the bank front-end. */
    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createExchangeConnection();
    }

    /** Connection to the front-machine proxy. */
    public IConnection getFrontProxyConnection(ConnectionFactory factory) {
        return factory.createFrontProxyConnection();
    }

    public void openConnection(IConnection connection) throws IOException {
        connection.openConnection();
    }

    public OutputStream getOutputStream(IConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public InputStream getInputStream(IConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /** Writes the request in the request charset. */
    public void send(OutputStream outputStream, String request) throws IOException {
        IOUtils.sendFully(outputStream, request, IOUtils.getCharsetName());
    }

    /** Reads the whole answer in the request charset and logs it. */
    public String recv(InputStream inputStream) throws IOException {
        String response = IOUtils.readFully(inputStream);
        writeResponseLogger(response);
        return response;
    }

    public void closeInputStreamQuietly(InputStream inputStream) {
        IOUtils.closeInputStreamQuietly(inputStream);
    }

    public void closeOutputStreamQuietly(OutputStream outputStream) {
        IOUtils.closeOutputStreamQuietly(outputStream);
    }

    /** Logs an answer, unless the business asked to leave large answers out of the log. */
    public void writeResponseLogger(String response) {
        EBContext context = EBContext.getContext();
        if (context != null && context.isRemoveWriteResponseLog()) {
            logger.info("{} received {} characters (not logged)", getClass().getSimpleName(),
                    response == null ? 0 : response.length());
            return;
        }
        String text = response;
        if (text != null && text.length() > MAX_LOGGED_CHARS) {
            text = text.substring(0, MAX_LOGGED_CHARS) + "...(" + response.length() + " characters)";
        }
        logger.info("{} response:\n{}", getClass().getSimpleName(), text);
    }

    /** Whether the request context sends bank calls through the secured proxy connection. */
    public boolean isSSLProxyConnection() {
        EBContext context = EBContext.getContext();
        return context != null && context.getProxyType() != null;
    }

    /** Least time in milliseconds between two calls of this business for one bank login; 0 = none. */
    public long getBankInterval() {
        return 0;
    }

    public long getInterval() {
        return getBankInterval();
    }

    /**
     * Throttle: true when at least {@link #getInterval()} milliseconds have passed since the last
     * admitted call of this class for the current bank login (and records this call), else false.
     */
    public boolean canDoIt() {
        long interval = getInterval();
        if (interval <= 0) {
            return true;
        }
        EBContext context = EBContext.getContext();
        String key = getClass().getName() + "#" + (context == null ? "" : context.getBankLoginID());
        long now = System.currentTimeMillis();
        synchronized (LAST_CALLS) {
            Long last = LAST_CALLS.get(key);
            if (last != null && now - last < interval) {
                return false;
            }
            LAST_CALLS.put(key, now);
            return true;
        }
    }

    // ------------------------------------------------------------------ paging
    // A paged query keeps its page in the running parameters of the request context, so one shared
    // implementation instance serves several threads; the packer sends getCurrentPage(), the parser
    // moves it on and sets the last-page flag.

    /** Current page ("1" before any page was set). */
    public String getCurrentPage() {
        Map<String, String> params = runningParams(false);
        if (params == null) {
            return EBContext.getContext() == null ? currentPage : "1";
        }
        String page = params.get(PAGE_KEY);
        return page == null || page.isEmpty() ? "1" : page;
    }

    public void setCurrentPage(String page) {
        Map<String, String> params = runningParams(true);
        if (params == null) {
            currentPage = page;
        } else {
            params.put(PAGE_KEY, page);
        }
    }

    public void setCurrentPage(int page) {
        setCurrentPage(Integer.toString(page));
    }

    public boolean isLastPage() {
        Map<String, String> params = runningParams(false);
        if (params == null) {
            return EBContext.getContext() == null && lastPage;
        }
        return Boolean.parseBoolean(params.get(LAST_PAGE_KEY));
    }

    public void setLastPage(boolean last) {
        Map<String, String> params = runningParams(true);
        if (params == null) {
            lastPage = last;
        } else {
            params.put(LAST_PAGE_KEY, String.valueOf(last));
        }
    }

    /** The context's running parameters (created when {@code create}), or null without a context. */
    private static Map<String, String> runningParams(boolean create) {
        EBContext context = EBContext.getContext();
        if (context == null) {
            return null;
        }
        Map<String, String> params = context.getRunningParams();
        if (params == null && create) {
            params = new HashMap<>();
            context.setRunningParams(params);
        }
        return params;
    }
}
