package tasks;

/**
 * Listeners called when a {@link Task2} completes.
 *
 *
 * @param <TResult> The type of result returned by the asynchronous task.
 */
public interface OnCompleteListener2<TResult> {

  /**
   * Called when the task is complete.
   */
  void onComplete(Task2<TResult> task);
}
