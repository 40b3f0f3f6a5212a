/*
 * Stand-in for FirebaseUI auth's FirebaseAuthUIActivityResultContract (firebase-ui-auth is not
 * served; a sign-in service). The sign-in screen is not rebuilt: a run delivers its activity
 * result (an IdpResponse's toIntent(), see IdpResponse). As the real screen does before it
 * returns, a successful response signs the user in with FirebaseAuth: with
 * enableAnonymousUsersAutoUpgrade() an anonymous current user is upgraded (linked) in place, and
 * if another account already holds the e-mail the result becomes an
 * ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT error with that account's credential for linking.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {
    private boolean anonymousUpgrade;

    @Override
    public Intent createIntent(Context context, Intent input) {
        anonymousUpgrade = input.getBooleanExtra(AuthUI.EXTRA_ANONYMOUS_UPGRADE, false);
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        IdpResponse response = IdpResponse.fromResultIntent(intent);
        // FirebaseUI's contract passes resultCode and the parsed response through unchanged. This
        // stub instead reports RESULT_OK with a missing or failed response as RESULT_CANCELED, and
        // it signs the user in on success.
        if (resultCode != Activity.RESULT_OK || response == null || !response.isSuccessful()) {
            return new FirebaseAuthUIAuthenticationResult(
                    resultCode == Activity.RESULT_OK ? Activity.RESULT_CANCELED : resultCode, response);
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser current = auth.getCurrentUser();
        if (anonymousUpgrade && current != null && current.isAnonymous()) {
            Task<AuthResult> link = current.linkWithCredential(response.getCredentialForLinking());
            if (!link.isSuccessful()) {
                return new FirebaseAuthUIAuthenticationResult(Activity.RESULT_CANCELED, IdpResponse.mergeConflict(response));
            }
        } else {
            auth.signInWithCredential(response.getCredentialForLinking());
        }
        return new FirebaseAuthUIAuthenticationResult(Activity.RESULT_OK, response);
    }
}
