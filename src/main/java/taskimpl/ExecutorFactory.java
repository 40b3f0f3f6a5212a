/*
 * Static factories for the two executors the task helpers share.
 */
package taskimpl;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Creates the executors that tasks.TaskExecutors holds. */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    public static ExecutorService createExecutorService() {
        // A cached pool creates threads on demand and reuses idle ones, so concurrent tasks never
        // queue behind each other.
        return Executors.newCachedThreadPool();
    }

    public static Executor createBackgroundExecutor() {
        // A single worker thread runs submitted tasks one at a time, in submission order.
        return Executors.newSingleThreadExecutor();
    }
}
