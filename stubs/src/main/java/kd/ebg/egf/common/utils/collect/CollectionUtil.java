package kd.ebg.egf.common.utils.collect;

import java.util.Collection;

/**
 * Stand-in for the gateway framework's collection helper.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
