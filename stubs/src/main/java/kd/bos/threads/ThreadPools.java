/*
 * Runs submitted work on fixed-size executors whose daemon threads are named after the pool. Each
 * task runs with the submitter's RequestContext, and the thread's previous context is restored
 * when the task ends. A shared counter, guarded by the IDLE lock, goes up at submit and down when
 * a task ends or the executor rejects it; awaitAll waits on that counter.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the hosting platform's thread pools: JDK executors (daemon threads) that carry the
 * submitter's RequestContext into the task's thread. {@link #awaitAll(long)} lets the host wait
 * until every submitted piece of work, including work submitted by that work, has finished.
 */
public class ThreadPools {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadPools.class);
    private static final Object IDLE = new Object();
    private static int pending;

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int nThreads) {
        return new Pool(name, Executors.newFixedThreadPool(Math.max(1, nThreads), factory(name)));
    }

    /**
     * Waits until no submitted work is queued or running (at most {@code timeoutMillis});
     * returns true when everything finished.
     */
    public static boolean awaitAll(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                IDLE.wait(left);
            }
            return true;
        }
    }

    /** Number of submitted pieces of work not finished yet. */
    public static int pendingCount() {
        synchronized (IDLE) {
            return pending;
        }
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static void begin() {
        synchronized (IDLE) {
            pending++;
        }
    }

    private static void end() {
        synchronized (IDLE) {
            pending--;
            if (pending <= 0) {
                IDLE.notifyAll();
            }
        }
    }

    private static final class Pool implements ThreadPool {
        private final String name;
        private final ExecutorService executor;

        Pool(String name, ExecutorService executor) {
            this.name = name;
            this.executor = executor;
        }

        private <T> Callable<T> wrap(Callable<T> task) {
            RequestContext rc = RequestContext.get();
            begin();
            return () -> {
                RequestContext before = RequestContext.peek();
                RequestContext.set(rc);
                try {
                    return task.call();
                } catch (Throwable t) {
                    LOG.error("task in pool " + name + " failed: " + t, t);
                    throw t;
                } finally {
                    RequestContext.set(before);
                    end();
                }
            };
        }

        @Override
        public Future<?> submit(Runnable task) {
            return submitWrapped(wrap(() -> {
                task.run();
                return null;
            }));
        }

        private <T> Future<T> submitWrapped(Callable<T> wrapped) {
            try {
                return executor.submit(wrapped);
            } catch (RuntimeException e) {
                end();
                throw e;
            }
        }
    }
}
