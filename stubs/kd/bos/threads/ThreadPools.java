// Stand-in for the host platform's API (kd.bos): named pools of real worker threads. The runner
// waits for the work they were given (awaitIdle) before a client call-back comes due.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadPools {
    private static final Queue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return task -> PENDING.add(executor.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println(name + ": " + e);
            }
        }));
    }

    /** Waits until every task given to a pool so far has ended. */
    public static void awaitIdle() {
        Future<?> f;
        while ((f = PENDING.poll()) != null) {
            try {
                f.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A one-off task: it runs at once in the caller's thread, so what it does shows in order. */
    public static void executeOnce(String taskName, Runnable task) {
        task.run();
    }
}
