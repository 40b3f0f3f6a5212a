/*
 * Stand-in for the push-token source of Firebase Cloud Messaging (firebase-iid, which gets the
 * token from Google's server through the Google Play services app; neither can be had here).
 * FirebaseMessaging (served) takes its token from a FirebaseInstanceIdInternal when one is
 * registered; this registrar provides one that issues a random token on this machine and keeps
 * it in the app's preferences, so FirebaseMessaging.getInstance().getToken() answers. It is
 * registered in the app's manifest like the Firebase registrars (ComponentDiscoveryService).
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LocalInstanceIdRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(Context.class))
                .factory(c -> new LocalInstanceId(c.get(Context.class)))
                .build());
    }

    /** Issues the token once and keeps it until it is deleted. */
    static final class LocalInstanceId implements FirebaseInstanceIdInternal {

        private final SharedPreferences preferences;

        LocalInstanceId(Context context) {
            preferences = context.getSharedPreferences("local_instance_id", Context.MODE_PRIVATE);
        }

        private synchronized String stored(String key) {
            String value = preferences.getString(key, null);
            if (value == null) {
                // Both the id and the token are random UUIDs made on this device; Firebase's real
                // push token is issued by its server.
                value = UUID.randomUUID().toString();
                preferences.edit().putString(key, value).apply();
            }
            return value;
        }

        @Override
        public String getId() {
            return stored("id");
        }

        @Override
        public String getToken() {
            return stored("token");
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            preferences.edit().remove("token").apply();
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
            // a token is issued only when the app asks for one, and never rotates by itself
        }
    }
}
