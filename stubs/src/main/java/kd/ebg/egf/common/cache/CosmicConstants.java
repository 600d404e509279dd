package kd.ebg.egf.common.cache;

/**
 * Stand-in for the gateway framework's shared constants. DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY are
 * the parts of the default receipt match rule, in the order of the rule
 * "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo".
 */
public final class CosmicConstants {

    public static final String[] DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY =
            {"accNo", "oppAccNo", "transDate", "Amount", "cdFlag", "serialNo"};

    private CosmicConstants() {
    }
}
