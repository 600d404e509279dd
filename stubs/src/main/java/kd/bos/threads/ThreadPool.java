package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Stand-in for the hosting platform's thread pool (created by {@link ThreadPools}); work runs with
 * the submitter's RequestContext.
 */
public interface ThreadPool {

    String getName();

    Future<?> submit(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    void execute(Runnable task);

    void close();
}
