package com.telsarel.telsarel;

import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mapper.UserPreferences;

/** scratch probe of the svc2 developer: deleted before the report */
@RunWith(RobolectricTestRunner.class)
public class ScratchSvc2HomeProbeTest {
    @Test
    public void probe() throws Exception {
        HomeRun.startBackend();
        System.out.println("PROBE user=" + FirebaseAuth.getInstance().getCurrentUser() + " intro=" + UserPreferences.getInstance().getShowIntro());
        Home first = HomeRun.launch(HomeRun.launcherIntent());
        System.out.println("PROBE finishing=" + first.isFinishing() + " user=" + FirebaseAuth.getInstance().getCurrentUser());
        for (int i = 0; i < 20; i++) { HomeRun.settle(); Thread.sleep(100); }
        System.out.println("PROBE next=" + shadowOf(HomeRun.app()).getNextStartedActivity() + " finishing=" + first.isFinishing());
        HomeRun.stopBackend();
    }
}
