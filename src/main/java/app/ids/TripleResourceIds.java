/*
 * Holds three consecutive int resource identifiers as compile-time constants.
 */
package app.ids;

public final class TripleResourceIds {

    public static final int firstResourceId = 2131099821;

    public static final int secondResourceId = 2131099822;

    public static final int thirdResourceId = 2131099823;
}
