/*
 * Robolectric tests for ModeActivity, opened through the home card with Phone.open. Every test
 * starts as a vivo phone with an empty device directory, and ShizukuServer is started, stopped or
 * asked for permission per test. Results are read from the screen's views, the drawable behind the
 * status dot, the app_preferences file and the files that Phone.device reads. A clicked mode
 * finishes later, so the tests wait with waitForBatch, which polls the output text and the
 * screen's private isCommandExecuting flag by reflection.
 */
package com.example.kbattery;

import static com.example.kbattery.Phone.device;
import static com.example.kbattery.Phone.dialogTitle;
import static com.example.kbattery.Phone.open;
import static com.example.kbattery.Phone.text;
import static com.example.kbattery.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import rikka.shizuku.Shizuku;
import standin.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void vivoPhone() {
        ShadowBuild.setManufacturer("vivo");
        Phone.wipeDevice();
    }

    @Test
    public void otherMakerGetsTheUnsupportedDialogAndRunsNoBatch() {
        // Xiaomi, as a maker other than vivo, gets the unsupported dialog as soon as the screen
        // opens.
        ShadowBuild.setManufacturer("Xiaomi");
        ModeActivity screen = openWithPermission();
        assertEquals("设备不支持", dialogTitle());

        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.btn_power_saving).performClick();
        // There are two dialogs in all, one from opening and one from the click. The click runs
        // nothing: the output stays empty, the mode stays default and the device directory is
        // never created.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("设备不支持", dialogTitle());
        assertEquals("", text(screen, R.id.tv_output));
        assertEquals("当前模式：默认模式", text(screen, R.id.tv_current_mode));
        assertFalse(ShizukuServer.DEVICE_DIR.exists());
    }

    @Test
    public void theSavedModeShowsOnOpen() {
        SharedPreferences prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the screen reads it. The file
        // name and key must match the ones ModeActivity uses.
        prefs.edit().putString("current_mode", "性能模式").commit();
        assertEquals("当前模式：性能模式", text(open(R.id.btn_mode, ModeActivity.class), R.id.tv_current_mode));

        // With no saved mode, the screen falls back to the default-mode text.
        prefs.edit().clear().commit();
        assertEquals("当前模式：默认模式", text(open(R.id.btn_mode, ModeActivity.class), R.id.tv_current_mode));
    }

    @Test
    public void theDotShowsTheShizukuState() {
        // The dot has three expected states. It is gray without permission, whether or not the
        // server runs; it is the normal circle once permission is granted; and it is red for a
        // screen opened after the server that granted permission has stopped.
        ShizukuServer.start(app).stop();
        assertEquals(R.drawable.circle_background_gray, dot(open(R.id.btn_mode, ModeActivity.class)));

        ShizukuServer server = ShizukuServer.start(app);
        ModeActivity screen = open(R.id.btn_mode, ModeActivity.class);
        assertEquals(R.drawable.circle_background_gray, dot(screen));
        // The dot changes on the screen that is already open, so it follows the permission result
        // without reopening.
        Shizuku.requestPermission(0);
        assertEquals(R.drawable.circle_background, dot(screen));

        server.stop();
        assertEquals(R.drawable.status_dot_red, dot(open(R.id.btn_mode, ModeActivity.class)));
    }

    @Test
    public void aModeClickWithoutPermissionAsksForIt() {
        ShizukuServer server = ShizukuServer.start(app);
        ModeActivity screen = open(R.id.btn_mode, ModeActivity.class);
        screen.findViewById(R.id.btn_power_saving).performClick();
        // Without permission the batch still ends, with only the refusal line, so waiting for a
        // trailing newline is enough.
        waitForBatch(screen, "\n");

        assertEquals("Shizuku未授权或未激活，请检查权限\n", text(screen, R.id.tv_output));
        assertEquals(R.drawable.circle_background, dot(screen));
        // The mode text changes even though no command ran, and low_power_mode is never written.
        assertEquals("当前模式：省电模式", text(screen, R.id.tv_current_mode));
        assertNull(device("settings/global/low_power_mode"));

        // After the server stops, the next click gives the same refusal and turns the dot red on
        // the open screen.
        server.stop();
        screen.findViewById(R.id.btn_performance).performClick();
        waitForBatch(screen, "\n");
        assertEquals("Shizuku未授权或未激活，请检查权限\n", text(screen, R.id.tv_output));
        assertEquals(R.drawable.status_dot_red, dot(screen));
    }

    @Test
    public void eachModeRunsItsBatchOnTheDevice() {
        ModeActivity screen = openWithPermission();

        screen.findViewById(R.id.btn_power_saving).performClick();
        // The batch is over once the output ends with its closing line; per-step lines such as the
        // low-power line come before it.
        waitForBatch(screen, "完毕\n");
        String output = text(screen, R.id.tv_output);
        assertTrue(output, output.contains("开启低电量模式\n"));
        assertEquals("当前模式：省电模式", text(screen, R.id.tv_current_mode));
        assertEquals("省电模式", app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getString("current_mode", null));
        // Each setting the batch writes becomes a file under the device directory, which
        // Phone.device reads back trimmed.
        assertEquals("1", device("settings/global/low_power_mode"));
        assertEquals("1", device("settings/system/battery_life_protect_enabled"));
        assertEquals("true", device("device_config/activity_manager_native_boot/use_freezer"));

        // Default mode removes those settings again, so their files are gone and device returns
        // null.
        screen.findViewById(R.id.btn_default).performClick();
        waitForBatch(screen, "默认模式还原成功\n");
        assertEquals("当前模式：默认模式", text(screen, R.id.tv_current_mode));
        assertNull(device("settings/global/low_power_mode"));
        assertNull(device("settings/system/battery_life_protect_enabled"));
        assertNull(device("device_config/activity_manager_native_boot/use_freezer"));
    }

    @Test
    public void aSecondClickWhileABatchRunsIsTurnedAway() {
        ModeActivity screen = openWithPermission();
        screen.findViewById(R.id.btn_power_saving).performClick();
        // The second click lands while the first batch is still marked as running. It only shows a
        // toast, and the mode text keeps the first choice.
        screen.findViewById(R.id.btn_performance).performClick();

        assertEquals("可白要忙不过来啦QWQ", ShadowToast.getTextOfLatestToast());
        assertEquals("当前模式：省电模式", text(screen, R.id.tv_current_mode));
        // Lets the first batch finish before the test ends, so its writes do not land after the
        // next test has wiped the device.
        waitForBatch(screen, "完毕\n");
    }

    /** Starts the server, asks for the permission as the app does, and opens the Mode screen. */
    private ModeActivity openWithPermission() {
        ShizukuServer.start(app);
        // After this request the screen shows the permitted state, as theDotShowsTheShizukuState
        // checks.
        Shizuku.requestPermission(0);
        return open(R.id.btn_mode, ModeActivity.class);
    }

    private static int dot(ModeActivity screen) {
        // Reads which drawable resource the indicator's background was made from, so states are
        // compared by resource id rather than by colour.
        return shadowOf(screen.findViewById(R.id.iv_mode_indicator).getBackground()).getCreatedFromResId();
    }

    /** Waits until the screen's batch is over and its output, up to the given end, has reached the view. */
    private static void waitForBatch(ModeActivity screen, String end) {
        waitUntil(() -> !busy(screen) && text(screen, R.id.tv_output).endsWith(end));
    }

    private static boolean busy(ModeActivity screen) {
        try {
            // The field name is tied to ModeActivity's private member. If that member is renamed,
            // every waiting test fails with an AssertionError instead of hanging.
            Field field = ModeActivity.class.getDeclaredField("isCommandExecuting");
            field.setAccessible(true);
            return field.getBoolean(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
