/*
 * Stand-in for FirebaseUI auth's SignInViewModelBase (firebase-ui-auth is not served; a sign-in
 * service): an auth view model whose operation ends in a signed-in IdpResponse, or in a merge
 * conflict that hands the credential on for linking.
 */
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.Resource;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;

public abstract class SignInViewModelBase extends AuthViewModelBase<IdpResponse> {
    private AuthCredential mergeCredential;

    protected SignInViewModelBase(Application application) {
        super(application);
    }

    protected void handleSuccess(IdpResponse response, AuthResult result) {
        setResult(Resource.forSuccess(response));
    }

    /** Fails the operation with ANONYMOUS_UPGRADE_MERGE_CONFLICT; the credential is kept for linking. */
    protected void handleMergeFailure(AuthCredential credential) {
        mergeCredential = credential;
        // The failure is a plain FirebaseUiException with no response attached, so callers read
        // the credential from getMergeCredential(); FirebaseUI fails with
        // FirebaseAuthAnonymousUpgradeException carrying an IdpResponse.
        setResult(Resource.<IdpResponse>forFailure(new FirebaseUiException(ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT,
                "The account must be merged")));
    }

    public AuthCredential getMergeCredential() {
        return mergeCredential;
    }
}
