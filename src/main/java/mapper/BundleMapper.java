/*
 * Copies a Bundle into WorkManager Data so a job receives the same extras the service got. The
 * copy keeps only the value kinds the filter lists.
 */
package mapper;

import android.os.Bundle;

import androidx.work.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a service's intent extras on to a WorkManager job as its input data.
 */
public final class BundleMapper {

    private BundleMapper() {
    }

    /** The bundle's values of the kinds Data holds (booleans, numbers, strings and their arrays). */
    public static Data toData(Bundle bundle) {
        Map<String, Object> values = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Data rejects other value types, so they are filtered out here rather than
                // failing the build. Other arrays, such as double[] or float[], and nested Bundles
                // or Parcelables are dropped silently.
                if (value == null || value instanceof Boolean || value instanceof Number
                        || value instanceof String || value instanceof boolean[] || value instanceof int[]
                        || value instanceof long[] || value instanceof String[]) {
                    values.put(key, value);
                }
            }
        }
        // A null or empty bundle gives empty Data. Data also caps its serialized size, so a very
        // large bundle can make build() throw.
        return new Data.Builder().putAll(values).build();
    }
}
