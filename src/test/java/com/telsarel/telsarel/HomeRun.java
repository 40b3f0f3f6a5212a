/*
 * Starts a local LoyaltyBackend and points the app at it, then clears the process-wide singletons
 * that a fresh app process would not have. It launches activities through Robolectric and pumps
 * the main looper and queued TaskUIService starts until a condition holds. Tests call start before
 * any launch and stop after it, because start sets the backend URL, WorkManager and preferences
 * that launched screens read. settle is the one pump: launch, await and nextStartedActivity all go
 * through it. visibleTexts reads back what ends up on screen.
 */
package com.telsarel.telsarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsarel.telsarel.utilities.BackendSettings;
import com.telsarel.telsarel.utilities.SyncTestSupport;
import com.telsarel.telsarel.utilities.TaskUIService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.mapper.UserPreferences;
import backend.LoyaltyBackend;
import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host: the backend stand-in on this machine, activities started as the
 * system starts them, started services run, the main looper turned until the app settles.
 */
final class HomeRun {

    /**
     * Set by start and read by tests to edit or inspect the server's JSON; it keeps the previous
     * test's backend until start replaces it.
     */
    static LoyaltyBackend backend;

    private HomeRun() {
    }

    /** A new process of the app: the backend stand-in on this machine, Picasso, a new event bus. */
    static void start() throws IOException {
        backend = LoyaltyBackend.start();
        // Copied only after the backend has started, so the app's requests go to this run's
        // server.
        BackendSettings.rootUrl = backend.rootUrl();
        SyncTestSupport.startWorkManager(app());   // a failed sync queues its retry there
        // a new process has a new event bus, without the subscribers of earlier runs
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // and its own preferences: UserPreferences keeps the first application's for the process
        ReflectionHelpers.setStaticField(UserPreferences.class, "instance", null);
        // The field is cleared first; otherwise initialize would keep the previous test's
        // instance, bound to an old application.
        UserPreferences.initialize(app());
    }

    static void stop() {
        SyncTestSupport.finishSyncs(app());        // the syncs still running end before the backend stops
        // backend is null when start failed before assigning it, or when stop runs without start.
        if (backend != null) backend.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a launcher starts: the app's MAIN/LAUNCHER activity. */
    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name an explicit component; looking the class up by name gives the
            // caller the concrete activity type.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume; settle then runs what
            // those steps posted.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, waiting for it while the app works. */
    static Intent nextStartedActivity() {
        // A one-element array is used because the lambda cannot assign a local.
        // getNextStartedActivity removes the intent from the queue, so the value seen in the last
        // check must be kept.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Turns the main looper and runs started services until the condition holds (at most 20 s). */
    static void await(BooleanSupplier condition) {
        // The condition is checked after each settle, so it is always tested at least once; the
        // deadline only ends the loop after a false check.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 20 s");
            try {
                // The short sleep gives background threads time to finish their work and post
                // results back to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the whole started-service queue. Only TaskUIService intents are run, each with
        // start id 1; any other service intent is taken off the queue without being run.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (TaskUIService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(TaskUIService.class, i).create().startCommand(0, 1);
            }
        }
        // The second idle runs what the services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the text views that show on screen, top to bottom. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown, or has no visible area, ends the walk, so its whole subtree is
        // left out.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Text views with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth first: a parent's own text comes before its children's, and
            // children are visited in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
