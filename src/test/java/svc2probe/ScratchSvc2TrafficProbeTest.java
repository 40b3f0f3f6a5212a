package svc2probe;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** scratch probe of the svc2 developer (deleted before the report) */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchSvc2TrafficProbeTest {
    @Test
    public void firebaseOnly() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Thread.sleep(8000);
    }
    @Test
    public void analytics() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Thread.sleep(8000);
    }
    @Test
    public void crashlytics() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Thread.sleep(8000);
    }
}
