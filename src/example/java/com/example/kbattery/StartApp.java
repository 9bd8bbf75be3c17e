/*
 * Starts the app's launcher activity under Robolectric from a plain main method and saves a
 * picture of its window. main hands the class to JUnit, which runs start. start brings up
 * ShizukuServer with the application context before any activity exists, so the app finds it on
 * launch. It then builds the launcher activity from the package's launch intent, draws the decor
 * view into a bitmap and writes that bitmap as a PNG.
 */
package com.example.kbattery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.ShizukuServer;

/**
 * The README's start, not a test: under Robolectric, the app's host here, it starts the Shizuku
 * server stand-in, launches the app as a launcher would and writes a screenshot of its window to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The exit status is 0 only when the run has no failures, and each failure's stack trace goes
     * to standard error first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShizukuServer.start(context);
        // The activity class comes from the launch intent's component, so whichever activity the
        // manifest marks as launcher is started. asSubclass fails at once if that class is not an
        // Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible, so the
        // decor view has the width and height used for the bitmap.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha. The NATIVE graphics mode on the class is what
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; screenshot: " + png.getAbsolutePath());
    }
}
