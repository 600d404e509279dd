package kd.ebg.egf.common.framework.conf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the gateway framework's parameter holder: an in-memory map of the current bank
 * login's parameter values.
 */
public class ParameterImpl implements IParameter {

    private final Map<String, String> bankParameters = new LinkedHashMap<>(32);

    public ParameterImpl() {
    }

    @Override
    public String getBankParameter(String key) {
        return bankParameters.get(key);
    }

    public void setBankParameter(String key, String value) {
        bankParameters.put(key, value);
    }

    @Override
    public Map<String, String> getBankParameters() {
        return Collections.unmodifiableMap(bankParameters);
    }
}
