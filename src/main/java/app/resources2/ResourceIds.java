/*
 * Exposes one int constant that is assigned once in a static initializer when the class loads.
 */
package app.resources2;

/**
 * Holds a fixed resource id.
 */
public final class ResourceIds {
    /**
     * The numeric resourceId given to the resource.
     */
    static public final int resourceId;

    static
    {
        resourceId = 2131755049;
    }
}
