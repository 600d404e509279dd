package kd.ebg.egf.common.framework.conf;

import java.util.Map;

/**
 * Stand-in for the gateway framework's request parameters: the parameter values of the current
 * bank login (key -> value), see EBContext.initParameter().
 */
public interface IParameter {

    /** The value of a bank login parameter, or null when the login has none. */
    String getBankParameter(String key);

    /** All bank login parameters (read-only view). */
    Map<String, String> getBankParameters();
}
