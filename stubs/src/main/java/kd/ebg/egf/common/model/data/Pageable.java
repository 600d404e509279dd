package kd.ebg.egf.common.model.data;

/**
 * Stand-in for the gateway framework's page request: zero-based page number, page size and sort.
 */
public interface Pageable {

    int getPageNumber();

    int getPageSize();

    /** Index of the first row of the page (page number times page size). */
    long getOffset();

    Sort getSort();
}
