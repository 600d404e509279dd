package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.conf.IParameter;

/**
 * Stand-in for the gateway framework's static helpers over the current thread's EBContext: the
 * context itself, the bank login's parameters and the running params of the request.
 */
public final class RequestContextUtils {

    private RequestContextUtils() {
    }

    /** The current context; throws a service exception when the thread has none. */
    public static EBContext getRequestContext() {
        EBContext context = EBContext.getContext();
        if (context == null) {
            throw EBExceiptionUtil.serviceException("程序错误，当前线程没有请求上下文 (EBContext)。");
        }
        return context;
    }

    /** The bank login's parameters; throws a service exception when they were never loaded. */
    public static IParameter getParameter() {
        IParameter parameter = getRequestContext().getParameter();
        if (parameter == null) {
            throw EBExceiptionUtil.serviceException("程序错误，请求上下文中没有银行登录参数 (Parameter)。");
        }
        return parameter;
    }

    public static String getBankParameterValue(String key) {
        return getParameter().getBankParameter(key);
    }

    /** The bank login's "charset" parameter. */
    public static String getCharset() {
        return getBankParameterValue("charset");
    }

    /** A running param of the request, or null without context or value. */
    public static String getRunningParam(String key) {
        EBContext context = EBContext.getContext();
        if (context == null || context.getRunningParams() == null) {
            return null;
        }
        return context.getRunningParams().get(key);
    }

    /** Stores a running param for the rest of the request; dropped without context. */
    public static void setRunningParam(String key, String value) {
        EBContext context = EBContext.getContext();
        if (context == null) {
            return;
        }
        Map<String, String> params = context.getRunningParams();
        if (params == null) {
            params = new HashMap<>(16);
            context.setRunningParams(params);
        }
        params.put(key, value);
    }
}
