/*
 * Contract for a plugin source that is set up with an Android Context and lists its PluginEntry
 * items.
 */
package app.plugin;

import android.content.Context;

import java.util.List;

public interface ServiceProvider {
    public void initialize(Context context);
    public List<PluginEntry> loadServices(Context context);
}
