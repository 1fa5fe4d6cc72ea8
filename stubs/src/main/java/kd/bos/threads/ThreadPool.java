// Stand-in of the platform class kd.bos.threads.ThreadPool: runs work in the background with the caller's request context.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;
    private final List<Future<?>> pending = new CopyOnWriteArrayList<>();

    ThreadPool(int size) {
        this.executor = Executors.newFixedThreadPool(Math.max(1, size), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    public Future<?> execute(Runnable task, RequestContext context) {
        Future<?> future = executor.submit(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
        pending.add(future);
        return future;
    }

    /** Waits until the work handed in so far is done (the start calls it before printing). */
    void drain() throws InterruptedException {
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (ExecutionException e) {
                // the task's own failure is the task's business; the pool only waits
            }
            pending.remove(future);
        }
    }
}
