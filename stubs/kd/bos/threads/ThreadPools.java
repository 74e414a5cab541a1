// Stand-in for the host platform's thread pool factory.
package kd.bos.threads;

public final class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int n) { return new ThreadPool(name, n); }
}
