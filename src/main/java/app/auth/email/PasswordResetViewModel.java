/*
 * Requests a password reset email and reports the outcome as a Resource holding the email address.
 * It publishes loading first, then success or the task's exception once the auth task completes.
 */
package app.auth.email;

import android.app.Application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.ActionCodeSettings;

import com.firebase.ui.auth.data.model.Resource;

public class PasswordResetViewModel extends com.firebase.ui.auth.viewmodel.AuthViewModelBase<String> {
    public PasswordResetViewModel(Application application) {
        super(application);
    }

    public void sendPasswordResetEmail(final String email, ActionCodeSettings actionCodeSettings) {
        setResult(Resource.forLoading());

        Task<Void> task;
        // A null settings argument selects the overload without action code settings; otherwise
        // the caller's settings are passed through unchanged.
        if (actionCodeSettings != null) {
            task = getAuth().sendPasswordResetEmail(email, actionCodeSettings);
        }
        else {
            task = getAuth().sendPasswordResetEmail(email);
        }

        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Resource<String> response;
                if (task.isSuccessful()) {
                    response = Resource.forSuccess(email);
                }
                else {
                    response = Resource.forFailure(task.getException());
                }

                setResult(response);
            }
        });
    }
}
