package tasks;

import taskimpl.TaskImpl;

/**
 * TaskCompletionSource represents the producer side of a {@link Task2}
 * providing access to the consumer side through the {@link #getTask()} method.
 *
 *
 * @param <TResult> The type of result returned by the Task.
 */
public class TaskCompletionSource<TResult> {

  /**
   * One task per source, created eagerly, so getTask always returns the same instance.
   */
  private final TaskImpl<TResult> task = new TaskImpl<>();

  public Task2<TResult> getTask() {return task;}

  /**
   * Completes the task with a failure; the result and exception calls both go to the same task.
   */
  public void setException(Exception exception) {this.task.setException(exception);}

  public void setResult(TResult result) {this.task.setResult(result);}
}
