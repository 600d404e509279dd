package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.conf.BankLoginParameterLoader;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the gateway framework's request context: one object per thread (thread-local)
 * holding the tenant (custom id), bank version and login, the bank login's parameters (loaded by
 * {@link #initParameter()} from the stand-in store), running params (values cached for the rest of
 * the request) and the state of the current bank call. Log sequence numbers, the process flag and
 * the exception of a call are taken and not kept: nothing here reads them.
 */
public class EBContext {

    private static final ThreadLocal<EBContext> CONTEXT = new ThreadLocal<>();

    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String charsetName;
    private String type;
    private String formId;
    private String proxyType;
    private boolean removeWriteResponseLog;
    private boolean unitTest;
    private String unitTestData;
    private BankAcnt bankAcnt;
    private IParameter parameter;
    /** The bank login whose parameters were loaded by initParameter. */
    private String parameterLoginID;
    private IConnection connection;
    private Map<String, String> runningParams = new HashMap<>(16);

    public EBContext() {
    }

    public static EBContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(EBContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }

    public static void destroy() {
        CONTEXT.remove();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Loads the parameters of the context's bank login (for its tenant) from the stand-in store
     * into the context, and takes the login's charset as the context charset. Without a context
     * nothing happens.
     */
    public static void initParameter() {
        EBContext context = getContext();
        if (context == null) {
            return;
        }
        ParameterImpl parameter = BankLoginParameterLoader.load(context.getBankLoginID(), context.getCustomID());
        // Values put into the parameters of the same login earlier in this request (merged
        // configuration) stay, unless the store has a value for the key.
        IParameter old = context.getParameter();
        if (old != null && java.util.Objects.equals(context.parameterLoginID, context.getBankLoginID())) {
            for (Map.Entry<String, String> e : old.getBankParameters().entrySet()) {
                if (parameter.getBankParameter(e.getKey()) == null) {
                    parameter.setBankParameter(e.getKey(), e.getValue());
                }
            }
        }
        context.setParameter(parameter);
        String charset = parameter.getBankParameter("charset");
        if (charset != null && !charset.trim().isEmpty()) {
            context.setCharsetName(charset.trim());
        }
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public void setLogBizSeqID(String logBizSeqID) {
    }

    public void setLogRequestSeqID(String logRequestSeqID) {
    }

    public void setBizSeqID(String bizSeqID) {
    }

    public void setBizName(String bizName) {
    }

    public void setLoggerBatchNo(String loggerBatchNo) {
    }

    public void setLoggerDetailNo(String loggerDetailNo) {
    }

    public void setLoggerBankNo(String loggerBankNo) {
    }

    /**
     * The charset of the current bank exchange: the one set on the context, else the bank login's
     * "charset" parameter, else UTF-8.
     */
    public String getCharsetName() {
        if (charsetName != null && !charsetName.isEmpty()) {
            return charsetName;
        }
        if (parameter != null) {
            String charset = parameter.getBankParameter("charset");
            if (charset != null && !charset.trim().isEmpty()) {
                return charset.trim();
            }
        }
        return "UTF-8";
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormId() {
        return formId;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProcessFlag(String processFlag) {
    }

    public void setExceptionMsg(Throwable e) {
    }

    /** Whether the response of the current call is left out of the communication log. */
    public boolean isRemoveWriteResponseLog() {
        return removeWriteResponseLog;
    }

    public void setRemoveWriteResponseLog(boolean removeWriteResponseLog) {
        this.removeWriteResponseLog = removeWriteResponseLog;
    }

    public boolean isUnitTest() {
        return unitTest;
    }

    public String getUnitTestData() {
        return unitTestData;
    }

    public BankAcnt getBankAcnt() {
        return bankAcnt;
    }

    public void setBankAcnt(BankAcnt bankAcnt) {
        this.bankAcnt = bankAcnt;
    }

    public IParameter getParameter() {
        return parameter;
    }

    /** Sets the parameters of the context's current bank login. */
    public void setParameter(IParameter parameter) {
        this.parameter = parameter;
        this.parameterLoginID = bankLoginID;
    }

    /** The connection of the current bank call (set by the connection factory). */
    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    public Map<String, String> getRunningParams() {
        return runningParams;
    }

    public void setRunningParams(Map<String, String> runningParams) {
        this.runningParams = runningParams;
    }

    /** Builds a context; {@link #build()} returns a new, not yet bound, EBContext. */
    public static class Builder {
        private final EBContext context = new EBContext();

        public Builder customID(String customID) {
            context.setCustomID(customID);
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            context.setBankVersionID(bankVersionID);
            return this;
        }

        public Builder bankLoginID(String bankLoginID) {
            context.setBankLoginID(bankLoginID);
            return this;
        }

        public Builder logBizSeqID(String logBizSeqID) {
            context.setLogBizSeqID(logBizSeqID);
            return this;
        }

        public Builder logRequestSeqID(String logRequestSeqID) {
            context.setLogRequestSeqID(logRequestSeqID);
            return this;
        }

        public Builder bizSeqID(String bizSeqID) {
            context.setBizSeqID(bizSeqID);
            return this;
        }

        public Builder bizName(String bizName) {
            context.setBizName(bizName);
            return this;
        }

        public Builder loggerBatchNo(String loggerBatchNo) {
            context.setLoggerBatchNo(loggerBatchNo);
            return this;
        }

        public Builder loggerDetailNo(String loggerDetailNo) {
            context.setLoggerDetailNo(loggerDetailNo);
            return this;
        }

        public Builder loggerBankNo(String loggerBankNo) {
            context.setLoggerBankNo(loggerBankNo);
            return this;
        }

        public EBContext build() {
            return context;
        }
    }
}
