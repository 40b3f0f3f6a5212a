package svc2probe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** scratch probe of the svc2 developer: deleted before the report */
@RunWith(RobolectricTestRunner.class)
public class ScratchSvc2ProbeTest {
    @Test
    public void probe() throws Exception {
        try { System.out.println("PROBE picasso " + com.squareup.picasso.Picasso.get()); } catch (Throwable t) { System.out.println("PROBE picasso " + t); }
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        for (int i = 0; i < 50 && !task.isComplete(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("PROBE token ok=" + task.isSuccessful() + " " + (task.isSuccessful() ? task.getResult() : task.getException()));
        String[] url = new String[1];
        new BranchUniversalObject().setTitle("t").setContentMetadata(new ContentMetadata().addCustomMetadata("referralLink", "true").addCustomMetadata("businessID", "7"))
                .generateShortUrl(null, new LinkProperties().setChannel("facebook").setFeature("sharing"), (u, e) -> url[0] = u);
        System.out.println("PROBE link " + url[0]);
        Activity a = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url[0]))).setup().get();
        Branch.sessionBuilder(a).withCallback((p, e) -> System.out.println("PROBE session " + p + " " + e)).withData(null).init();
        Branch.sessionBuilder(a).withCallback((p, e) -> System.out.println("PROBE session2 " + p + " " + e)).withData(Uri.parse("http://x.example/")).init();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        FragmentActivity f = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try {
            ShareDialog.show(f, new ShareLinkContent.Builder().setContentUrl(Uri.parse("https://coffee.example/")).build());
            Intent started = shadowOf(f).getNextStartedActivity();
            System.out.println("PROBE share " + (started == null ? null : started.getComponent() + " " + started.getExtras()));
        } catch (Throwable t) { System.out.println("PROBE share " + t); }
        com.facebook.login.LoginManager.getInstance().logOut();
        System.out.println("PROBE logout ok");
    }
}
