/*
 * Robolectric tests for OptimizationActivity, opened from the home card. Each test starts as a
 * vivo phone with an empty device directory, a running ShizukuServer and three installed packages:
 * two user apps and one flagged as a system app. Chosen apps are seeded and read in
 * SelectedAppsPrefs, and the bubble is found among the views that Robolectric's window manager
 * holds. Work that finishes later is awaited with Phone.waitUntil, while timed work such as the
 * progress dialog is advanced by idling the main looper for fifteen seconds.
 */
package com.example.kbattery;

import static com.example.kbattery.Phone.device;
import static com.example.kbattery.Phone.dialogMessage;
import static com.example.kbattery.Phone.dialogTitle;
import static com.example.kbattery.Phone.open;
import static com.example.kbattery.Phone.text;
import static com.example.kbattery.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class OptimizationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void vivoPhoneWithApps() {
        ShadowBuild.setManufacturer("vivo");
        Phone.wipeDevice();
        ShizukuServer.start(app);
        // The setup installs two user apps and one system app; the DIY list is expected to show
        // only the first two.
        install("com.game.racer", "Racer", 0);
        install("com.game.puzzle", "Puzzle", 0);
        install("android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
    }

    @Test
    public void theMakerDecidesTheScreenAndItsCards() {
        // For a maker that is not supported, a dialog appears once the looper has run, and its
        // positive button finishes the activity.
        ShadowBuild.setManufacturer("Xiaomi");
        OptimizationActivity screen = open(R.id.btn_optimization, OptimizationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持的设备", dialogTitle());
        positiveButton();
        assertTrue(screen.isFinishing());

        // vivo shows card_switch and hides card_switch_color; OPPO is the reverse.
        ShadowBuild.setManufacturer("vivo");
        screen = open(R.id.btn_optimization, OptimizationActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_switch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.card_switch_color).getVisibility());

        ShadowBuild.setManufacturer("OPPO");
        screen = open(R.id.btn_optimization, OptimizationActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.card_switch).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_switch_color).getVisibility());
    }

    @Test
    public void diyAddListsFiltersAndSavesTheUserApps() {
        OptimizationActivity screen = open(R.id.btn_optimization, OptimizationActivity.class);
        // The dialog fills its list later, so the test polls until the adapter has rows before
        // reading them.
        screen.findViewById(R.id.btn_custom_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        // Each row reads label then package name, and the Settings package flagged as a system app
        // never appears.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Racer com.game.racer", "Puzzle com.game.puzzle")));
        assertFalse(rows.toString(), rows.contains("Settings android.settings"));

        EditText search = dialog.findViewById(R.id.search_edit_text);
        // Typing filters the rows at once. racer leaves one row, a text that matches nothing shows
        // empty_text_view, and com.game, which is part of both package names, brings both rows
        // back.
        search.setText("racer");
        assertEquals(Arrays.asList("Racer com.game.racer"), rows(list));
        search.setText("nothing like it");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_text_view).getVisibility());
        search.setText("com.game");
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_text_view).getVisibility());
        // Select all followed by the positive button turns both apps into chips in list order and
        // saves both package names.
        dialog.findViewById(R.id.select_all_button).performClick();
        positiveButton();

        assertEquals(Arrays.asList("Racer", "Puzzle"), chips(screen));
        assertEquals(new HashSet<>(Arrays.asList("com.game.racer", "com.game.puzzle")), saved());

        // Opening the dialog again and confirming with a filter on, without touching a checkbox,
        // leaves the saved set unchanged.
        screen.findViewById(R.id.btn_custom_add).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitUntil(() -> ((RecyclerView) again.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        ((EditText) again.findViewById(R.id.search_edit_text)).setText("puzzle");
        positiveButton();
        assertEquals(new HashSet<>(Arrays.asList("com.game.racer", "com.game.puzzle")), saved());

        // An uninstalled app drops out of both the chips and the saved set on the next open.
        shadowOf(app.getPackageManager()).deletePackage("com.game.racer");
        assertEquals(Arrays.asList("Puzzle"), chips(open(R.id.btn_optimization, OptimizationActivity.class)));
        assertEquals(new HashSet<>(Arrays.asList("com.game.puzzle")), saved());
    }

    @Test
    public void aChipIsChosenAloneAndItsCloseIconRemovesIt() {
        // Both apps are seeded before opening, so the screen builds one chip per saved package.
        choose("com.game.racer", "com.game.puzzle");
        OptimizationActivity screen = open(R.id.btn_optimization, OptimizationActivity.class);
        // With no chip checked, enable shows a message asking for a choice instead of running.
        screen.findViewById(R.id.btn_enable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先选择一个应用", dialogMessage());

        ChipGroup group = screen.findViewById(R.id.selected_apps_chip_group);
        Chip first = (Chip) group.getChildAt(0);
        Chip second = (Chip) group.getChildAt(1);
        // The chips act as a single choice: clicking the second one unchecks the first.
        first.performClick();
        second.performClick();
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());

        // The close icon removes that chip and its package from the saved set. The remaining chip
        // stays unchecked, so disable asks for a choice again.
        second.performCloseIconClick();
        assertEquals(1, group.getChildCount());
        // Each chip's tag holds its package name.
        assertEquals(new HashSet<>(Arrays.asList(first.getTag().toString())), saved());
        screen.findViewById(R.id.btn_disable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先选择一个应用", dialogMessage());
    }

    @Test
    public void enableRunsTheScriptWithProgressAndDisableResetsIt() {
        OptimizationActivity screen = openWithRacerChosen();
        // Overlay permission is granted before enable, so the run can show the bubble whose icon
        // is checked below.
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.btn_enable).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("增强中", dialogTitle());
        // Fifteen seconds of main-looper time runs the progress dialog to 100% and then shows the
        // success message. The script finishes later and is awaited separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.progress_text));
        assertEquals("已为 Racer 启用优化", dialogMessage());
        assertEquals(R.drawable.circle_background, bubbleIcon(screen));
        waitForTheEnableScript();
        // calls collects the shell commands the server ran, and settings land as files; for
        // example, filter_gyro_parameter holds the package name followed by 200,200.
        assertTrue(device("calls").contains("cmd package compile -f -m speed com.game.racer"));
        assertEquals("com.game.racer", device("settings/global/picture_stability_opt_whitelist_apps"));
        assertEquals("com.game.racer,200,200", device("settings/system/filter_gyro_parameter"));
        assertEquals("7", device("settings/system/powermonitor"));

        // Disable turns the bubble icon red at once. Its result message arrives later and includes
        // the row count reported by the delete.
        screen.findViewById(R.id.btn_disable).performClick();
        assertEquals(R.drawable.status_dot_red, bubbleIcon(screen));
        waitUntil(() -> dialogMessage().startsWith("已将 Racer 恢复默认设置\n"));
        assertTrue(dialogMessage(), dialogMessage().contains("Deleted 1 rows\n"));
        // powermonitor goes back from 7 to 1, and HighTemptureProtect is removed.
        assertEquals("1", device("settings/system/powermonitor"));
        assertNull(device("settings/system/HighTemptureProtect"));
        assertTrue(device("calls").contains("cmd power set-fixed-performance-mode-enabled false"));
    }

    @Test
    public void colorOptimizationOnAnOppo() {
        // On OPPO the color buttons give the same progress and success flow as enable does on
        // vivo.
        ShadowBuild.setManufacturer("OPPO");
        OptimizationActivity screen = openWithRacerChosen();
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.btn_enable_color).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("已为 Racer 启用优化", dialogMessage());
        assertEquals(R.drawable.circle_background, bubbleIcon(screen));

        screen.findViewById(R.id.btn_disable_color).performClick();
        assertEquals(R.drawable.status_dot_red, bubbleIcon(screen));
        // The result is awaited as a "成功" dialog whose message starts with the app line; its full
        // text is exactly two lines.
        waitUntil(() -> dialogTitle().equals("成功") && dialogMessage().startsWith("已为 Racer 关闭优化"));
        assertEquals("已为 Racer 关闭优化\n已关闭ColorOS游戏优化\n", dialogMessage());

        // Two bubble taps start from the off state. The first enables and lights the icon after
        // the timed progress, and the second disables and turns it red. Together they open three
        // more dialogs than the count taken here.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(bubble(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(R.drawable.circle_background, bubbleIcon(screen));
        tap(bubble(screen));
        assertEquals(R.drawable.status_dot_red, bubbleIcon(screen));
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == dialogs + 3);
    }

    @Test
    public void closingTheScreenDuringARunLeavesNoBubble() {
        choose("com.game.racer");
        // The activity is built with a controller instead of through Phone.open, so it can be
        // paused, stopped and destroyed while the run is in progress.
        ActivityController<OptimizationActivity> run = Robolectric.buildActivity(OptimizationActivity.class).setup();
        ((ChipGroup) run.get().findViewById(R.id.selected_apps_chip_group)).getChildAt(0).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        run.get().findViewById(R.id.btn_enable).performClick();
        // The screen is destroyed before the looper advances the timed progress, and no bubble may
        // be left in the window manager afterwards. The script still runs to its end.
        run.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(bubble(run.get()));
        waitForTheEnableScript();
    }

    @Test
    public void directPowerRunsItsScriptsAndKeepsItsPosition() throws Exception {
        // The device reports a battery level of 63. Turning direct power on copies that into
        // smart_charge_upper_value, and turning it off writes 100.
        Phone.setDevice("battery_level", "63");
        Switch directPower = open(R.id.btn_optimization, OptimizationActivity.class).findViewById(R.id.switch_direct_power);
        directPower.performClick();
        // Each result dialog comes only after its script has run, so the test waits for the first
        // dialog and later for a second one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("直驱供电已开启\n", dialogMessage());
        assertEquals("63", device("settings/secure/smart_charge_upper_value"));
        assertTrue(directPowerSaved());

        directPower.performClick();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("直驱供电已关闭\n", dialogMessage());
        assertEquals("100", device("settings/secure/smart_charge_upper_value"));
        assertFalse(directPowerSaved());

        // With the server stopped, the click leaves the switch off, shows a Shizuku message and
        // saves nothing.
        ShizukuServer.start(app).stop();
        directPower.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shizuku未激活", dialogMessage());
        assertFalse(directPower.isChecked());
        assertFalse(directPowerSaved());
    }

    @Test
    public void theDetailsTextOpensItsList() {
        // The message is a bullet list, one line per feature, and the test checks its first entry.
        open(R.id.btn_optimization, OptimizationActivity.class).findViewById(R.id.tv_enhancement_details).performClick();
        assertEquals("已加入的增强功能", dialogTitle());
        assertTrue(dialogMessage().startsWith("• Monster plus(全能版)\n"));
    }

    @Test
    public void theBubbleAsksForOverlayPermissionTogglesOnTapAndMovesOnDrag() {
        OptimizationActivity screen = openWithRacerChosen();
        Switch bubbleSwitch = screen.findViewById(R.id.switch_float_window);
        // Without overlay permission the switch stays off, and a dialog's positive button starts
        // ACTION_MANAGE_OVERLAY_PERMISSION for this package, expecting a result.
        bubbleSwitch.performClick();
        assertEquals("需要悬浮窗权限", dialogTitle());
        assertFalse(bubbleSwitch.isChecked());
        positiveButton();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.example.kbattery", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Even a RESULT_CANCELED result is expected to recheck canDrawOverlays, so the grant alone
        // turns the switch on and adds the bubble with a red icon.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(bubbleSwitch.isChecked());
        assertEquals(R.drawable.status_dot_red, bubbleIcon(screen));

        View bubble = bubble(screen);
        // A tap, which is a down and an up at the same point, enables optimization for the chosen
        // app like the enable button does, and the icon lights after the timed progress.
        tap(bubble);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(R.drawable.circle_background, bubbleIcon(screen));
        waitForTheEnableScript();

        int dialogs = ShadowDialog.getShownDialogs().size();
        // A drag of -8 by 30 moves the window instead of counting as a tap. The bubble ends at x
        // 28 and y 130, no dialog opens and the icon keeps its state.
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, -8, 30);
        touch(bubble, MotionEvent.ACTION_UP, -8, 30);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(28, place.x);
        assertEquals(130, place.y);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(R.drawable.circle_background, bubbleIcon(screen));

        // Turning the switch off removes the bubble from the window manager.
        bubbleSwitch.performClick();
        assertNull(bubble(screen));
    }

    /** Waits until the enable script has run its last line on the device. */
    private static void waitForTheEnableScript() {
        // String.valueOf turns a missing calls file into the text null, so polling before the
        // first command does not throw.
        waitUntil(() -> String.valueOf(device("calls")).contains("cmd jobscheduler disable-flex-policy"));
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label rows and chips show is the nonLocalizedLabel, which is why they read Racer and
        // Puzzle.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private OptimizationActivity openWithRacerChosen() {
        // Racer is the only saved app, so the first chip belongs to it, and the click checks that
        // chip.
        choose("com.game.racer");
        OptimizationActivity screen = open(R.id.btn_optimization, OptimizationActivity.class);
        ((ChipGroup) screen.findViewById(R.id.selected_apps_chip_group)).getChildAt(0).performClick();
        return screen;
    }

    private void choose(String... packages) {
        // commit writes synchronously, so the next screen opened sees the set. The file name and
        // key must match the ones the activity reads.
        app.getSharedPreferences("SelectedAppsPrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("selected_apps", new HashSet<>(Arrays.asList(packages))).commit();
    }

    private Set<String> saved() {
        // Returns null when the set has never been saved.
        return app.getSharedPreferences("SelectedAppsPrefs", Context.MODE_PRIVATE).getStringSet("selected_apps", null);
    }

    private boolean directPowerSaved() {
        return app.getSharedPreferences("com.example.kbattery.prefs", Context.MODE_PRIVATE).getBoolean("direct_power", false);
    }

    /**
     * Clicks the positive button of the newest dialog, which must be an appcompat AlertDialog,
     * then idles the main looper so the work the click posted is done.
     */
    private static void positiveButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(RecyclerView list) {
        // Idling first lets the list lay out its rows. Only attached children are read, so rows
        // laid out off screen would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.app_name) + " " + text(row, R.id.package_name));
        }
        return rows;
    }

    private static List<String> chips(Activity screen) {
        ChipGroup group = screen.findViewById(R.id.selected_apps_chip_group);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            chips.add(((Chip) group.getChildAt(i)).getText().toString());
        }
        return chips;
    }

    /** The overlay bubble that the screen has added to the window manager, or null. */
    private static View bubble(Activity screen) {
        WindowManager windowManager = (WindowManager) screen.getSystemService(Context.WINDOW_SERVICE);
        // Scans every view added to the window manager and treats the one containing float_icon as
        // the bubble.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.float_icon) != null) {
                return view;
            }
        }
        return null;
    }

    private static int bubbleIcon(Activity screen) {
        ImageView icon = bubble(screen).findViewById(R.id.float_icon);
        // Compares the icon by the resource id it was made from, the same way the mode dot is
        // compared.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void tap(View bubble) {
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_UP, 0, 0);
        // Idling after the up lets any work the tap posted run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View bubble, int action, float dx, float dy) {
        // Coordinates are absolute and the down is at 0,0, so a move's x and y are the drag
        // offsets. The event is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, dx, dy, 0);
        bubble.dispatchTouchEvent(event);
        event.recycle();
    }
}
