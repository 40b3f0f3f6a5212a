/*
 * Creates, at class load, one shared set of executors: a pooled ExecutorService and a background
 * executor from ExecutorFactory, plus an inline executor that runs each command on the caller's
 * thread. Only the ExecutorService is exposed, package-privately, through getExecutorService.
 */
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import taskimpl.ExecutorFactory;

/**
 * A Singleton class that holds all {@link Executor}
 *
 */
public final class TaskExecutors {

  private static final TaskExecutors INSTANCE = new TaskExecutors();

  private final ExecutorService executorService = ExecutorFactory.createExecutorService();
  private final Executor inlineExecutor = new InlineExecutor();
  private final Executor backgroundExecutor = ExecutorFactory.createBackgroundExecutor();

  /**
   * Runs all tasks on the current thread.
   */
  static final class InlineExecutor implements Executor {
    @Override
    public final void execute(Runnable command) {
      // Runs synchronously, so the caller blocks until the command returns.
      command.run();
    }
  }

  private TaskExecutors() {
    // No-op
  }

  static ExecutorService getExecutorService() {
    return INSTANCE.executorService;
  }

}
