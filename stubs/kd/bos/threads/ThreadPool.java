// Stand-in for the host platform's API (kd.bos): a pool of worker threads.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
