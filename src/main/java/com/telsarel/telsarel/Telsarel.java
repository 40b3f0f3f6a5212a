package com.telsarel.telsarel;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.data.MembershipDatabase;
import app.data.MembershipDatabaseHelper;
import mapper.FontsOverride;
import app.mapper.UserPreferences;

public final class Telsarel extends MultiDexApplication {

    public static FirebaseAnalytics analytics;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Runs at the earliest application hook, before onCreate.
        m0.a_2.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database and preferences are initialized before any activity starts, so later code
        // can use them.
        MembershipDatabase.initialize(new MembershipDatabaseHelper(this));
        UserPreferences.initialize(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Set up once per process, before any activity generates a link.
        io.branch.referral.b_2.M(this);

        //Enabling crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        //set the default font for the app
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Roboto-Regular.ttf");
    }
}
