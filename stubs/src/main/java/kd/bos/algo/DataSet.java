package kd.bos.algo;

/**
 * Stand-in for the hosting platform's DataSet (a closable set of query rows).
 */
public interface DataSet extends AutoCloseable {

    /** Number of rows whose field is not null (distinct values when {@code distinct}). */
    int count(String field, boolean distinct);

    @Override
    void close();
}
