/*
 * Decides whether a sign-in should upgrade the current anonymous user, and links a pending
 * credential to an account.
 */
package util;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The anonymous-upgrade rules of a sign-in flow: whether a sign-in is merged into the current
 * anonymous user, and linking a pending credential to the account of another one.
 */
public final class AccountLinker {
    /**
     * The class has no state, so a single shared instance serves every caller.
     */
    private static final AccountLinker INSTANCE = new AccountLinker();

    private AccountLinker() {
    }

    public static AccountLinker getInstance() {
        return INSTANCE;
    }

    /** True when the flow upgrades anonymous users and the current user is anonymous. */
    public boolean shouldMergeAccounts(FirebaseAuth auth, FlowParameters arguments) {
        // arguments may be null, which means no merge. getCurrentUser() is checked for null before
        // isAnonymous is called, so signed-out callers get false.
        return arguments != null && arguments.isAnonymousUpgradeEnabled()
                && auth.getCurrentUser() != null && auth.getCurrentUser().isAnonymous();
    }

    /** Signs in the account of credential and links credentialToLink to it. */
    public Task<AuthResult> linkCredentials(AuthCredential credential, final AuthCredential credentialToLink,
                                            FlowParameters arguments) {
        // The sign-in runs on a separate auth instance, so the main app's current user stays
        // unchanged. If that sign-in fails, task.getResult() throws inside the continuation, and
        // the returned task fails instead of attempting the link.
        return getScratchAuth(arguments).signInWithCredential(credential)
                .continueWithTask(task -> task.getResult().getUser().linkWithCredential(credentialToLink));
    }

    /**
     * Returns the auth of a second app derived from the flow's app, created at most once.
     */
    private FirebaseAuth getScratchAuth(FlowParameters arguments) {
        FirebaseApp app = FirebaseApp.getInstance(arguments.appName);
        // The name is derived from the main app's name, so every flow on that app reuses the same
        // scratch app.
        String name = "scratch-" + app.getName();
        FirebaseApp scratch;
        try {
            // getInstance throws IllegalStateException when no app has that name, which is the
            // signal to create one.
            scratch = FirebaseApp.getInstance(name);
        } catch (IllegalStateException e) {
            // The scratch app copies the main app's options, so it reaches the same backend
            // project under a different name.
            scratch = FirebaseApp.initializeApp(app.getApplicationContext(), app.getOptions(), name);
        }
        return FirebaseAuth.getInstance(scratch);
    }
}
