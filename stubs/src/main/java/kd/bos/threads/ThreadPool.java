package kd.bos.threads;

import java.util.concurrent.Future;

/**
 * Stand-in for the hosting platform's thread pool (created by {@link ThreadPools}); work runs with
 * the submitter's RequestContext.
 */
public interface ThreadPool {

    Future<?> submit(Runnable task);
}
