/*
 * Runs the app's launch under Robolectric with native graphics and records what the user would see
 * first. It points the app at the test backend, builds the launcher activity and then builds the
 * activity that the launcher started, passing it the same intent. The resulting screen's decor
 * view is drawn into a bitmap and written out as a PNG. printTexts then walks that view tree depth
 * first and prints every visible, non-empty text.
 */
package com.brarano.cabin.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.cabin.TestBackend;
import com.brarano.cabin.login.LoginDetectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README, "Start"): the backend stand-in runs, the app's
 * DebugApiUrl setting points at it, the launcher runs and hands on to the screen it chooses; that
 * screen is saved to target/start-screen.png and its texts are printed. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The app must point at the backend before the launcher is built, so the launcher's first
        // requests already reach it.
        System.out.println("Backend stand-in: " + TestBackend.pointAppAt(RuntimeEnvironment.getApplication()).getBaseUrl());
        Activity launcher = Robolectric.buildActivity(LoginDetectionActivity.class).setup().get();
        // The launcher only picks a screen and starts it; the intent it started is read back here,
        // and the launcher must have started one or next is null.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        // The class named in the intent is built with that same intent, so the chosen screen
        // receives its extras.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        View root = screen.getWindow().getDecorView();
        // The size comes from the layout that setup() performed; createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the process's working directory.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName() + ", saved to " + file.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Child views are visited in index order, so the texts print in layout order; subclasses of
     * TextView such as buttons print as well.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
