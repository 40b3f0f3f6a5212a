/*
 * A thread-safe completion holder. One thread completes it while others read it or register
 * listeners, and the listeners list doubles as the lock for all state.
 */
package taskimpl;

import java.util.ArrayList;
import java.util.List;

import tasks.OnCompleteListener2;
import tasks.Task2;

/**
 * The task behind {@link Task2}: completed once, by setResult or setException, and read through
 * its listeners or getters.
 */
public class TaskImpl<TResult> extends Task2<TResult> {
    /**
     * Holds listeners added before completion. It is emptied when the task completes, and the same
     * object guards every field.
     */
    private final List<OnCompleteListener2<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public void setResult(TResult result) {
        complete(result, null);
    }

    public void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(TResult result, Exception exception) {
        List<OnCompleteListener2<TResult>> toCall;
        synchronized (listeners) {
            this.result = result;
            this.exception = exception;
            // The fields are set and the pending listeners are taken in one locked step. A
            // listener added concurrently therefore either lands in the list before this point or
            // sees complete as true and runs at once, and is never lost.
            complete = true;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        // Listeners run outside the lock, on the completing thread, so a slow listener never
        // blocks callers of the getters.
        for (OnCompleteListener2<TResult> listener : toCall) {
            listener.onComplete(this);
        }
    }

    /** Calls the listener once the task completes, at once if it already has. */
    public TaskImpl<TResult> addOnCompleteListener(OnCompleteListener2<TResult> listener) {
        synchronized (listeners) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // If the task has already completed, the listener runs right away on the calling thread.
        listener.onComplete(this);
        return this;
    }

    public TResult getResult() {
        synchronized (listeners) {
            return result;
        }
    }

    public Exception getException() {
        synchronized (listeners) {
            return exception;
        }
    }
}
