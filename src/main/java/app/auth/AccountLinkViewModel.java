/*
 * Finishes an identity-provider sign-in and then, depending on state, does one of three things:
 * links a stored pending credential onto the signed-in user, hands credentials to the merge path,
 * or signs in with the response's credential and then tries to link the pending one.
 * setPendingCredential must run before linkAccount for the pending credential and the provider
 * check to take effect, because every branch reads those two fields. Results go out through
 * setResult as a failure or loading Resource, or through the base-class handleSuccess and
 * handleMergeFailure calls. Email and phone providers throw instead of producing a result.
 */
package app.auth;

import android.app.Application;
import android.text.TextUtils;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.Resource;
import com.firebase.ui.auth.viewmodel.SignInViewModelBase;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;

import util.AccountLinker;
import util.CredentialUtils;

/**
 * Finishes a sign-in from an IdpResponse and links any pending credential to the resulting
 * account. Failures and the loading state go out as Resource values through setResult().
 */
public class AccountLinkViewModel extends SignInViewModelBase {
    /**
     * Credential attached after sign-in. Null skips every link step: the sign-in path returns the
     * plain sign-in result, and the merge path calls handleMergeFailure at once.
     */
    private AuthCredential pendingCredential;
    /**
     * When non-null, any response whose provider type differs fails before loading starts. Null
     * turns that check off.
     */
    private String providerId;

    /**
     * TextUtils.equals accepts null, so a null provider type gives false here rather than
     * throwing.
     */
    private boolean isEmailOrPhoneProvider(String provider) {
        return TextUtils.equals(provider, "password") ||
                TextUtils.equals(provider, "phone");
    }

    /**
     * Direct linking needs three things: the provider in AuthUI.SOCIAL_PROVIDERS, a pending
     * credential, and a current user that is not anonymous. Otherwise linkAccount takes the sign-in path.
     */
    private boolean isLinkable(String provider) {
        return AuthUI.SOCIAL_PROVIDERS.contains(provider) &&
                pendingCredential != null &&
                getAuth().getCurrentUser() != null &&
                !getAuth().getCurrentUser().isAnonymous();
    }

    /**
     * Both fields are overwritten together. linkAccount never clears them, so later calls reuse
     * the same pending credential and provider.
     */
    public void setPendingCredential(AuthCredential credential, String providerId) {
        pendingCredential = credential;
        this.providerId = providerId;
    }

    /**
     * The checks run in a fixed order: an unsuccessful response, then email or phone, then a
     * provider mismatch. Only after all three pass is loading emitted and async work started.
     */
    public void linkAccount(final IdpResponse response) {
        if (!response.isSuccessful()) {
            setResult(Resource.forFailure(response.getError()));
            return;
        }

        // This runs before the providerId comparison, so an email or phone response throws even
        // when it would also mismatch.
        if (isEmailOrPhoneProvider(response.getProviderType())) {
            throw new IllegalStateException("This handler cannot be used to link email or phone " +
                    "providers.");
        } else if (providerId != null && !providerId.equals(response.getProviderType())) {
            // Example: providerId "google.com" with response type "facebook.com" fails here with a
            // FirebaseUiException built from code 6, and no loading state is emitted.
            setResult(Resource.forFailure(
                    new FirebaseUiException(
                            6)));
            return;
        }

        setResult(Resource.forLoading());
        // Links the pending credential, not the response's credential, onto the user who is
        // already signed in.
        if (isLinkable(response.getProviderType())) {
            getAuth().getCurrentUser().linkWithCredential(pendingCredential)
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult result) {
                                    handleSuccess(response, result);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    setResult(Resource.forFailure(e));
                                }
                            });
        } else {
            final AccountLinker accountLinker = AccountLinker.getInstance();
            // This credential comes from the response and is used by both the merge path and the
            // sign-in path below.
            final AuthCredential credential = CredentialUtils.getAuthCredential(response);

            // AccountLinker decides from the auth instance and the view model arguments whether to
            // merge instead of signing in.
            if (accountLinker.shouldMergeAccounts(getAuth(), getArguments())) {
                // Pass the credential on, checking the pending one first when there is one.
                if (pendingCredential == null) {
                    handleMergeFailure(credential);
                } else {
                    // handleMergeFailure() gets the new credential, not the pending one, and only
                    // after linking both succeeds.
                    accountLinker.linkCredentials(credential, pendingCredential, getArguments())
                            .addOnSuccessListener(
                                    new OnSuccessListener<AuthResult>() {
                                        @Override
                                        public void onSuccess(AuthResult authResult) {
                                            handleMergeFailure(credential);
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            setResult(Resource.forFailure(e));
                                        }
                                    });
                }
            } else {
                // Sign in, then try to link the pending credential; a failed link keeps the sign-in result.
                getAuth().signInWithCredential(credential)
                        .continueWithTask(new Continuation<AuthResult, Task<AuthResult>>() {
                            @Override
                            public Task<AuthResult> then(Task<AuthResult> task) {
                                // getResult() throws if sign-in failed. That exception fails the
                                // chained task, so onComplete reports a wrapper of the sign-in
                                // error through setResult().
                                final AuthResult result = task.getResult();
                                // An already-complete task passes the sign-in result straight to
                                // onComplete.
                                if (pendingCredential == null) {
                                    return Tasks.forResult(result);
                                }

                                // Links onto the user just signed in, not onto the user signed in
                                // before this call.
                                return result.getUser()
                                        .linkWithCredential(pendingCredential)
                                        .continueWith(new Continuation<AuthResult, AuthResult>() {
                                            @Override
                                            public AuthResult then(Task<AuthResult> task) {
                                                // Link errors are swallowed here, so the chained
                                                // task still succeeds and onComplete calls
                                                // handleSuccess with the sign-in result.
                                                if (task.isSuccessful()) {
                                                    return task.getResult();
                                                } else {
                                                    return result;
                                                }
                                            }
                                        });
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    handleSuccess(response, task.getResult());
                                } else {
                                    // Only a sign-in failure reaches this branch, because a failed
                                    // link is turned into success above.
                                    setResult(Resource.forFailure(task.getException()));
                                }
                            }
                        });
            }
        }
    }

    public AccountLinkViewModel(Application application) {
        super(application);
    }

    /**
     * True once setPendingCredential has stored a non-null credential. Because linkAccount never
     * resets the field, it stays true afterwards.
     */
    public boolean hasPendingCredential() {
        return pendingCredential != null;
    }
}
