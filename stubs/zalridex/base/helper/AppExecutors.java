package zalridex.base.helper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's base library (not served by any registry): one shared background
 * thread for disk work.
 */
public class AppExecutors {
    private static final Executor DISK_IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DiskIO");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the runnable on the disk IO thread, after any work queued before it.
     */
    public static void diskIO(Runnable runnable) {
        DISK_IO.execute(runnable);
    }
}
