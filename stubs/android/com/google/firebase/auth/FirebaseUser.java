/*
 * Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served; a sign-in
 * service): see FirebaseAuth. The ID token is the uid itself; a user that is no longer signed in
 * gets FirebaseAuthInvalidUserException instead of a token.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private boolean anonymous;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, boolean anonymous) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always null here; Firebase gives the photo URL that the sign-in provider supplied.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * forceRefresh is ignored here; Firebase fetches a new token from its server when it is true.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (auth.getCurrentUser() != this) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_TOKEN_EXPIRED", "The user is no longer signed in."));
        }
        return Tasks.forResult(new GetTokenResult(uid));
    }

    /** Adds the credential's e-mail to this account; fails if another account holds it. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser holder = auth.accountFor(credential.getEmail());
        if (holder != null && holder != this) {
            return Tasks.forException(new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "Another account holds this credential."));
        }
        email = credential.getEmail();
        if (credential.getDisplayName() != null) {
            displayName = credential.getDisplayName();
        }
        anonymous = false;
        auth.addAccount(email, this);
        return Tasks.forResult(new AuthResult(this));
    }
}
