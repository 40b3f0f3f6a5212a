/*
 * Wraps a Callable in a Task2 by submitting it to a shared TaskRunner on the common
 * ExecutorService.
 */
package tasks;

import java.util.concurrent.Callable;

import taskimpl.TaskRunner;

public class Tasks {

  private static TaskRunner taskRunner = new TaskRunner();

  public static <TResult> Task2<TResult> callAsync(final Callable<TResult> callable) {
    return taskRunner.submit(TaskExecutors.getExecutorService(), callable);
  }
}
