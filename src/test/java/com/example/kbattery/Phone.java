/*
 * Shared helpers for the screen tests. They open a screen the way a person would from the home
 * page, wait on work finishing elsewhere, read texts and the newest dialog, and read, write and
 * wipe the files under ShizukuServer.DEVICE_DIR that hold the device's values. All members are
 * static, and device paths are relative to DEVICE_DIR, so values last only until the next
 * wipeDevice.
 */
package com.example.kbattery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.ShizukuServer;

/** What the tests do as the person holding the phone, and what they read off its device state. */
final class Phone {
    private Phone() {}

    /** Starts the app and opens the screen behind one of the home cards. */
    static <T extends Activity> T open(int card, Class<T> screen) {
        // A fresh MainActivity is built each time, so the started intent is the one from this
        // card's click, and the screen is then built with that intent.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitUntil(BooleanSupplier condition) {
        // The limit is sixty seconds of wall time rather than looper time, because other threads
        // run on their own. On timeout, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idling before each check delivers anything other threads have posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep gives other threads time before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks the title up by appcompat's alertTitle id, so this works only for appcompat
        // AlertDialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the id of an AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A value the device keeps, such as "settings/global/low_power_mode"; null when it has none. */
    static String device(String path) {
        File file = new File(ShizukuServer.DEVICE_DIR, path);
        try {
            // The value is trimmed, so a file ending in a newline compares equal to the plain
            // value.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void setDevice(String path, String value) throws IOException {
        File file = new File(ShizukuServer.DEVICE_DIR, path);
        // Missing parent folders are created first, for example settings/secure for a nested path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
    }

    static void wipeDevice() {
        // Removes the directory itself as well; the next write creates it again.
        delete(ShizukuServer.DEVICE_DIR);
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
