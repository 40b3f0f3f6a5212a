/*
 * Drives the app under Robolectric from its launcher entry to the first screen that stays open,
 * printing each screen's visible texts and trying to save a PNG of it. HomeRun.start must come
 * before any launch, and HomeRun.stop runs in the finally block so it also runs when a launch
 * throws.
 */
package com.telsarel.telsarel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric as the host creates the Telsarel application and
 * launches Home as a launcher does, with the backend and sign-in stand-ins running. It prints the
 * visible texts of each screen and saves it as a PNG in the build folder. A first run shows Intro;
 * after its Done, Home with the Memberships tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HomeRun.start();
        try {
            Activity screen = HomeRun.launch(HomeRun.launcherIntent());
            // A launched activity that finishes at once has handed over to another one, so the
            // activity it started is launched instead and screen is always the one left showing.
            if (screen.isFinishing()) {
                screen = HomeRun.launch(HomeRun.nextStartedActivity());
            }
            show(screen, "start-1");
            // Only an Intro screen has a second step: clicking the AppIntro done button starts the
            // next activity, which is launched and saved as start-2.
            if (screen instanceof Intro) {
                screen.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
                show(HomeRun.launch(HomeRun.nextStartedActivity()), "start-2");
            }
        } finally {
            HomeRun.stop();
        }
    }

    /**
     * Prints the texts first, so they still appear when the drawing step below fails.
     */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : HomeRun.visibleTexts(root)) {
            System.out.println(text);
        }
        // the build folder, where the build put the app's resources
        Properties config = new Properties();
        // The classpath file gives the android_resource_apk path, and its parent folder receives
        // the image, e.g. start-1.png.
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File file = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap takes the decor view's current size; a zero size or missing native
            // graphics throws here and is caught below, so the test still passes with only the
            // printed texts.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("(saved " + file + ")");
        } catch (Throwable noNativeGraphics) {
            System.out.println("(no PNG here: " + noNativeGraphics + ")");
        }
    }
}
