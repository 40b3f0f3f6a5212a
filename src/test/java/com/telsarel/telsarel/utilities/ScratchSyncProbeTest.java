package com.telsarel.telsarel.utilities;

import android.content.Context;
import com.google.android.gms.common.GoogleApiAvailability;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchSyncProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try {
            System.out.println("PROBE gms=" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c));
        } catch (Throwable t) {
            System.out.println("PROBE gms threw " + t);
        }
        try {
            androidx.work.WorkManager.getInstance(c);
            System.out.println("PROBE wm ok");
        } catch (Throwable t) {
            System.out.println("PROBE wm threw " + t);
        }
    }
}
