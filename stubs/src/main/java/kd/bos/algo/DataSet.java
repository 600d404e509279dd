package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the hosting platform's DataSet (a closable, once-readable set of query rows).
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** Number of rows whose field is not null (distinct values when {@code distinct}). */
    int count(String field, boolean distinct);

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
