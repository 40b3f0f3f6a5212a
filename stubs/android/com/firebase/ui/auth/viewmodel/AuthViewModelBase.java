/*
 * Stand-in for FirebaseUI auth's AuthViewModelBase (firebase-ui-auth is not served; a sign-in
 * service): a view model that runs one auth operation for the flow set by init() and publishes its
 * Resource through getOperation().
 */
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.Resource;
import com.google.firebase.auth.FirebaseAuth;

public abstract class AuthViewModelBase<T> extends AndroidViewModel {
    private final MutableLiveData<Resource<T>> operation = new MutableLiveData<>();
    private FlowParameters arguments;

    protected AuthViewModelBase(Application application) {
        super(application);
    }

    public void init(FlowParameters arguments) {
        // Each call replaces the arguments; FirebaseUI's view models keep the first arguments and
        // run onCreate() once, a hook this stub lacks.
        this.arguments = arguments;
    }

    protected FlowParameters getArguments() {
        return arguments;
    }

    protected FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    public LiveData<Resource<T>> getOperation() {
        return operation;
    }

    protected void setResult(Resource<T> result) {
        operation.setValue(result);
    }
}
