package oracle.nosql.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import oracle.kv.impl.util.sklogger.SkLogger;

/**
 * Makes the daemon worker threads of a pool, named prefix_name_N, so that
 * they never keep the process alive once their pool is shut down. An
 * exception that ends a thread is logged when a logger is given.
 */
public class StoppableThreadFactory implements ThreadFactory {

    private final String name;
    private final String prefix;
    private final SkLogger logger;
    private final AtomicInteger count = new AtomicInteger();

    public StoppableThreadFactory(String name,
                                  String prefix,
                                  SkLogger logger) {
        this.name = name;
        this.prefix = prefix;
        this.logger = logger;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = new Thread(r, prefix + "_" + name + "_" +
                                    count.incrementAndGet());
        t.setDaemon(true);
        if (logger != null) {
            t.setUncaughtExceptionHandler((th, e) ->
                logger.log(Level.SEVERE, th.getName() + " ended by " + e));
        }
        return t;
    }
}
