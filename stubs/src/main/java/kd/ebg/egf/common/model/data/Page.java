package kd.ebg.egf.common.model.data;

import java.util.List;

/**
 * Stand-in for the gateway framework's page of query results: the rows of one page and the totals
 * of the whole result.
 */
public interface Page<T> {

    List<T> getContent();

    long getTotalElements();

    int getTotalPages();

    /** Whether this is the last page (also true for an empty result). */
    boolean isLast();
}
