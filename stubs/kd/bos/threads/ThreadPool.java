// Stand-in for the host platform's thread pool; threads are daemons, created on first submit.
package kd.bos.threads;

import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger counter = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) { return executor.submit(task); }
}
