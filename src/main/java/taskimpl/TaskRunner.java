/*
 * Bridges a Callable to a Task2 by running it on a supplied executor.
 */
package taskimpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import tasks.Task2;

/** Runs a callable on an executor service and completes a task with its value or exception. */
public class TaskRunner {

    /**
     * The task is returned at once, before the callable runs. Its listeners later fire on the
     * executor's thread.
     */
    public <TResult> Task2<TResult> submit(ExecutorService executor, final Callable<TResult> callable) {
        final TaskImpl<TResult> task = new TaskImpl<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A checked or runtime exception from call() completes the task with that
                    // exception instead of escaping the executor.
                    task.setResult(callable.call());
                } catch (Exception e) {
                    task.setException(e);
                }
            }
        });
        return task;
    }
}
