package com.telsarel.telsarel;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.PicassoProvider;

import app.data.MembershipDatabase;
import io.branch.referral.Branch;
import app.data.MembershipDatabaseHelper;
import mapper.FontsOverride;
import app.mapper.UserPreferences;

public final class Telsarel extends MultiDexApplication {

    public static FirebaseAnalytics analytics;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Runs at the earliest application hook, before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database and preferences are initialized before any activity starts, so later code
        // can use them.
        MembershipDatabase.initialize(new MembershipDatabaseHelper(this));
        UserPreferences.initialize(this);
        // Library manifests are not merged in this build, so Firebase is started here from the
        // project settings in res/values/strings_firebase.xml.
        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Set up once per process, before any activity generates a link.
        Branch.getAutoInstance(this);

        // Started here as facebook-core's own (unmerged) manifest provider would: LoginManager needs it
        FacebookSdk.sdkInitialize(this);
        // Created here as picasso's own (unmerged) manifest provider would: Picasso.get() takes its context from it
        new PicassoProvider().attachInfo(this, null);

        //Enabling crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        //set the default font for the app
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Roboto-Regular.ttf");
    }
}
