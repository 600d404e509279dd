package kd.ebg.egf.common.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the gateway framework's page implementation. Without arguments it is an empty
 * page; otherwise it holds the rows of the requested page and the total row count.
 */
public class PageImpl<T> implements Page<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> content;
    private final Pageable pageable;
    private final long total;

    public PageImpl() {
        this(Collections.<T>emptyList(), null, 0L);
    }

    public PageImpl(List<T> content, Pageable pageable, long total) {
        this.content = content == null ? new ArrayList<T>() : new ArrayList<>(content);
        this.pageable = pageable;
        long offset = pageable == null ? 0L : pageable.getOffset();
        // a total below what this page proves to exist is raised to it
        this.total = Math.max(total, offset + this.content.size());
    }

    @Override
    public List<T> getContent() {
        return Collections.unmodifiableList(content);
    }

    @Override
    public long getTotalElements() {
        return total;
    }

    @Override
    public int getTotalPages() {
        int size = pageable == null ? content.size() : pageable.getPageSize();
        if (size <= 0) {
            return total == 0 ? 0 : 1;
        }
        return (int) ((total + size - 1) / size);
    }

    @Override
    public boolean isLast() {
        int number = pageable == null ? 0 : pageable.getPageNumber();
        return number + 1 >= getTotalPages();
    }
}
