/*
 * Drives the app.auth view models under Robolectric. Each test builds one on the Robolectric
 * application and configures it with FlowParameters, which name the providers and say whether
 * anonymous upgrade is on. It then calls one operation and checks the Resource published through
 * getOperation(). Results that arrive through the main looper are read with settled, while
 * rejections made at call time are read directly. Tests that need an anonymous or signed-in user
 * set that user up on the shared FirebaseAuth instance before building the view model.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.Resource;
import com.firebase.ui.auth.viewmodel.AuthViewModelBase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.AccountLinkViewModel;
import app.auth.email.EmailLinkSignInViewModel;
import app.auth.email.PasswordResetViewModel;
import app.auth.link.SignInLinkStore;

/** The FirebaseUI-style view models of app.auth, on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthViewModelsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Runs everything queued on the Robolectric main looper first, so a result the view model
     * posts there is visible when the value is read.
     */
    private static <T> Resource<T> settled(AuthViewModelBase<T> vm) {
        shadowOf(Looper.getMainLooper()).idle();
        return vm.getOperation().getValue();
    }

    /**
     * anonymousUpgrade goes straight into FlowParameters, and it is what sends linkAccount down
     * the merge-conflict path tested below.
     */
    private AccountLinkViewModel linker(boolean anonymousUpgrade) {
        AccountLinkViewModel vm = new AccountLinkViewModel(app);
        vm.init(new FlowParameters(Collections.singletonList("google.com"), anonymousUpgrade));
        return vm;
    }

    private static IdpResponse google(String email) {
        return new IdpResponse.Builder("google.com", email).build();
    }

    @Test
    public void linkAccountRejectsFailedMismatchedAndEmailResponses() {
        AccountLinkViewModel vm = linker(false);
        FirebaseUiException error = new FirebaseUiException(1);
        vm.linkAccount(IdpResponse.from(error));
        assertSame(error, vm.getOperation().getValue().getException());
        vm.setPendingCredential(null, "a@x.test");
        vm.linkAccount(google("b@x.test"));
        assertEquals(6, ((FirebaseUiException) vm.getOperation().getValue().getException()).getErrorCode());
        // A password-provider response is refused outright with IllegalStateException instead of a
        // published result.
        try {
            vm.linkAccount(new IdpResponse.Builder("password", "a@x.test").build());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void linkAccountLinksPendingCredentialToSignedInAccount() {
        AccountLinkViewModel vm = linker(false);
        AuthCredential pending = new AuthCredential("facebook.com", "fb@x.test", null);
        vm.setPendingCredential(pending, null);
        IdpResponse response = google("g@x.test");
        // Without anonymous upgrade, the google.com sign-in and the link of the pending
        // facebook.com credential both finish before settled reads the state, which holds the same
        // response object.
        vm.linkAccount(response);
        Resource<IdpResponse> done = settled(vm);
        assertEquals(Resource.State.SUCCESS, done.getState());
        assertSame(response, done.getValue());
        // signed in as g@x.test, then the pending credential was linked to that account
        assertEquals("fb@x.test", auth.getCurrentUser().getEmail());
        assertTrue(!auth.getCurrentUser().isAnonymous());
    }

    @Test
    public void anonymousUpgradeHandsCredentialOnAsMergeConflict() {
        // With an anonymous user signed in and anonymous upgrade on, linkAccount does not sign in.
        // It publishes code 5, ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT, and keeps the
        // google.com credential in getMergeCredential().
        auth.signInAnonymously();
        AccountLinkViewModel vm = linker(true);
        vm.linkAccount(google("m@x.test"));
        Resource<IdpResponse> merge = settled(vm);
        assertEquals(5, ((FirebaseUiException) merge.getException()).getErrorCode());
        assertEquals("m@x.test", vm.getMergeCredential().getEmail());
        // with a pending credential, it is linked to the new account before the hand-over, on the
        // default app's second auth instance, so the anonymous user stays signed in for the merge
        FirebaseApp.initializeApp(app);
        auth.signInAnonymously();
        // Captured before linking so the last assertion can show the same anonymous user is still
        // current afterwards.
        String anonymousUid = auth.getCurrentUser().getUid();
        AccountLinkViewModel pending = linker(true);
        pending.setPendingCredential(new AuthCredential("facebook.com", "p@x.test", null), null);
        pending.linkAccount(google("n@x.test"));
        assertEquals(5, ((FirebaseUiException) settled(pending).getException()).getErrorCode());
        assertEquals("n@x.test", pending.getMergeCredential().getEmail());
        assertEquals(anonymousUid, auth.getCurrentUser().getUid());
    }

    @Test
    public void sendSignInLinkStoresEmailSessionAndAnonymousUid() {
        auth.signInAnonymously();
        String uid = auth.getCurrentUser().getUid();
        EmailLinkSignInViewModel vm = new EmailLinkSignInViewModel(app);
        // Anonymous upgrade is on and an anonymous user is signed in, which is why the anonymous
        // uid is expected among the stored entries.
        vm.init(new FlowParameters(Collections.singletonList("emailLink"), true));
        vm.sendSignInLink("e@x.test", ActionCodeSettings.newBuilder().setUrl("https://link.test/finish").build(),
                null, true);
        Resource<String> sent = settled(vm);
        assertEquals("e@x.test", sent.getValue());
        // SignInLinkStore's entries live in the shared preferences file named PREFS; mode 0 is
        // Context.MODE_PRIVATE.
        SharedPreferences store = app.getSharedPreferences(SignInLinkStore.PREFS, 0);
        assertEquals("e@x.test", store.getString(SignInLinkStore.KEY_EMAIL, null));
        assertEquals(uid, store.getString(SignInLinkStore.KEY_ANONYMOUS_USER_ID, null));
        // An empty default makes a missing session id fail the pattern, which requires exactly ten
        // ASCII letters or digits. The value is passed as the assertion message so a failure shows
        // it.
        String session = store.getString(SignInLinkStore.KEY_SESSION_ID, "");
        assertTrue(session, session.matches("[0-9A-Za-z]{10}"));
    }

    @Test
    public void passwordResetSucceedsForKnownEmailOnly() {
        auth.signInWithCredential(new AuthCredential("password", "known@x.test", null));
        PasswordResetViewModel vm = new PasswordResetViewModel(app);
        vm.sendPasswordResetEmail("known@x.test", null);
        assertEquals("known@x.test", settled(vm).getValue());
        vm.sendPasswordResetEmail("nobody@x.test", ActionCodeSettings.newBuilder().build());
        Resource<String> failed = settled(vm);
        assertTrue(failed.getException() instanceof FirebaseAuthInvalidUserException);
        assertNotEquals(Resource.State.SUCCESS, failed.getState());
    }
}
