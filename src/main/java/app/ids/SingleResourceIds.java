/*
 * Holds one int resource identifier as a compile-time constant.
 */
package app.ids;

public final class SingleResourceIds {

    public static final int firstResourceId = 2130903995;
}
