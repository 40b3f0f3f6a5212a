/*
 * Integer constants naming three layout resources, for code that looks layouts up by id.
 */
package app.resources3;

public final class LayoutIds {
    public static final int layoutMain = 2130903083;

    public static final int layoutDetail = 2130903649;

    public static final int layoutItem = 2130903905;
}
