/*
 * Stand-in for FirebaseUI auth's Resource (firebase-ui-auth is not served; a sign-in service): the
 * state of an auth operation (loading, success with a value, or failure with an exception) that
 * its view models publish.
 */
package com.firebase.ui.auth.data.model;

public final class Resource<T> {
    public enum State { LOADING, SUCCESS, FAILURE }

    private final State state;
    private final T value;
    private final Exception exception;

    private Resource(State state, T value, Exception exception) {
        this.state = state;
        this.value = value;
        this.exception = exception;
    }

    public static <T> Resource<T> forLoading() {
        return new Resource<>(State.LOADING, null, null);
    }

    public static <T> Resource<T> forSuccess(T value) {
        return new Resource<>(State.SUCCESS, value, null);
    }

    public static <T> Resource<T> forFailure(Exception e) {
        return new Resource<>(State.FAILURE, null, e);
    }

    public State getState() {
        return state;
    }

    /**
     * Reading the value records nothing here; FirebaseUI's Resource marks itself used on
     * getValue() for isUsed(), which this stub lacks.
     */
    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
