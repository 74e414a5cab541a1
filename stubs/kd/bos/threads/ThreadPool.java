// Stand-in for the host platform's thread pool; threads are daemons, created on first submit.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final String name;
    private final int size;
    private volatile ExecutorService executor;

    ThreadPool(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public <T> Future<T> submit(Callable<T> task) { return executor().submit(task); }

    private ExecutorService executor() {
        ExecutorService ex = executor;
        if (ex == null) {
            synchronized (this) {
                if (executor == null) {
                    AtomicInteger counter = new AtomicInteger();
                    executor = Executors.newFixedThreadPool(size, r -> {
                        Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                }
                ex = executor;
            }
        }
        return ex;
    }
}
