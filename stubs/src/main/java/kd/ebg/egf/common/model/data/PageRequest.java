package kd.ebg.egf.common.model.data;

import java.io.Serializable;

/**
 * Stand-in for the gateway framework's page request implementation; page numbers count from 0.
 */
public class PageRequest implements Pageable, Serializable {

    private static final long serialVersionUID = 1L;

    private final int page;
    private final int size;
    private final Sort sort;

    protected PageRequest(int page, int size, Sort sort) {
        if (page < 0) {
            throw new IllegalArgumentException("Page index must not be less than zero");
        }
        if (size < 1) {
            throw new IllegalArgumentException("Page size must not be less than one");
        }
        this.page = page;
        this.size = size;
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    public static PageRequest of(int page, int size, Sort sort) {
        return new PageRequest(page, size, sort);
    }

    @Override
    public int getPageNumber() {
        return page;
    }

    @Override
    public int getPageSize() {
        return size;
    }

    @Override
    public long getOffset() {
        return (long) page * size;
    }

    @Override
    public Sort getSort() {
        return sort;
    }
}
