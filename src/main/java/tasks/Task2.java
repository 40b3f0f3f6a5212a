/*
 * Declares an empty abstract task type whose result is a TResult.
 */
package tasks;

public abstract class Task2<TResult> {
}
