/*
 * Swaps a static default Typeface for an asset font by reflection. Callers must do this before
 * views read that face, because views that already hold the old Typeface keep it.
 */
package mapper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default faces (such as MONOSPACE) with a font from the assets, so
 * that views using that face show the app's font.
 */
public final class FontsOverride {

    private FontsOverride() {
    }

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // A missing or unreadable asset throws here, outside the try, so the call fails instead of
        // logging.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // The default faces are non-public static fields, so access must be forced before the
            // write.
            field.setAccessible(true);
            // The null target is allowed because the field is static.
            field.set(null, typeface);
        } catch (ReflectiveOperationException e) {
            // a runtime that keeps the field final leaves the default face in place
            Log.w("FontsOverride", "Typeface." + staticTypefaceFieldName + " not replaced", e);
        }
    }
}
