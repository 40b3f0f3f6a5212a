/*
 * Integer constants naming two string resources, for code that expects a string resource id.
 */
package app.resources3;

public final class StringIds {
    public static final int titleText = 2131099761;

    public static final int messageText = 2131099762;
}
