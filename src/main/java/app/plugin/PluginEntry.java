/*
 * Holds the class a plugin entry refers to, read through getType.
 */
package app.plugin;

public class PluginEntry {
    private Class<?> type;

    public Class<?> getType() {
        return type;
    }
}
