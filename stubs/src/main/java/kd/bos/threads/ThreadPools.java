// Stand-in of the platform class kd.bos.threads.ThreadPools: creates thread pools and can wait for all of them.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPool pool = new ThreadPool(coreSize);
        POOLS.add(pool);
        return pool;
    }

    /** Waits until the work handed to every pool so far is done (the start and tests call it). */
    public static void awaitAll() throws InterruptedException {
        for (ThreadPool pool : POOLS) {
            pool.drain();
        }
    }
}
