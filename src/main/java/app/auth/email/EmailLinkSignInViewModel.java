/*
 * Sends an email sign-in link and reports progress through the base view model's result as a
 * Resource of the email address. sendSignInLink first publishes loading. It then decides whether
 * to carry the current user's uid, makes a ten-character session id, and passes both to
 * buildActionCodeSettings, which rewrites the continue URL with SignInLinkBuilder. Email, session
 * id and uid are saved in SignInLinkStore only after the send task succeeds, so a failed send
 * stores nothing.
 */
package app.auth.email;

import android.app.Application;

import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.ActionCodeSettings;

import com.firebase.ui.auth.data.model.Resource;

import app.auth.link.RandomStrings;
import app.auth.link.SignInLinkBuilder;
import app.auth.link.SignInLinkStore;
import util.AccountLinker;

public class EmailLinkSignInViewModel extends com.firebase.ui.auth.viewmodel.AuthViewModelBase<String> {
    public EmailLinkSignInViewModel(Application application) {
        super(application);
    }

    /**
     * Returns new settings and leaves the caller's object unchanged. The URL becomes the builder's
     * output, in-app handling is forced to true, and the Android package, install flag, minimum
     * version and iOS bundle are copied from original. No other field of original is carried into
     * the result.
     */
    private ActionCodeSettings buildActionCodeSettings(
            ActionCodeSettings original,
            String sessionId,
            String uid,
            IdpResponse response,
            boolean forceSameDevice) {
        String link = original.getUrl();

        SignInLinkBuilder builder = new SignInLinkBuilder(link);
        builder.setSessionId(sessionId);
        builder.setUid(uid);
        builder.setSameDevice(forceSameDevice);

        // The provider type is added to the link only when there is an earlier provider response;
        // with null the builder gets no such value.
        if (response != null) {
            builder.setIdpToken(response.getProviderType());
        }

        link = builder.build();

        return ActionCodeSettings.newBuilder()
                .setUrl(link)
                .setHandleCodeInApp(true)
                .setAndroidPackageName(
                        original.getAndroidPackageName(),
                        original.getAndroidInstallApp(),
                        original.getAndroidMinimumVersion())
                .setIOSBundleId(original.getIOSBundle())
                .build();
    }

    public void sendSignInLink(
            final String email,
            ActionCodeSettings actionCodeSettings,
            IdpResponse response,
            boolean forceSameDevice) {

        // Without an auth instance the method returns before setting any result, so observers keep
        // whatever state they last saw.
        if (getAuth() == null) {
            return;
        }

        setResult(Resource.forLoading());

        // The current user's uid is only passed on when the account can be linked.
        final String uid;
        if (AccountLinker.getInstance().shouldMergeAccounts(getAuth(), getArguments())) {
            uid = getAuth().getCurrentUser().getUid();
        } else {
            uid = null;
        }

        // The same session id goes into the link and, on success, into the store with the email,
        // so the two stay paired.
        String sessionId = RandomStrings.generate(10);

        ActionCodeSettings settings = buildActionCodeSettings(
                actionCodeSettings,
                sessionId,
                uid,
                response,
                forceSameDevice);

        getAuth()
                .sendSignInLinkToEmail(email, settings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Stores exactly the values embedded in the sent link; uid is null
                            // here when accounts were not to be merged.
                            SignInLinkStore.getInstance().save(getApplication(), email, sessionId, uid);
                            setResult(Resource.forSuccess(email));
                        }
                        else {
                            setResult(Resource.forFailure(task.getException()));
                        }
                    }
                });
    }
}
