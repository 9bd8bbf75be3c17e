/*
 * Lets the user pick non-system apps and, for the chosen package, pipes shell scripts that write
 * system settings into a shell started through Shizuku, with a draggable overlay bubble that shows
 * and toggles the on/off state. onCreate turns away unmatched manufacturers, loads the saved
 * package set, hides one of two control cards by manufacturer and wires the buttons. The app
 * picker merges its checkboxes into selectedPackages, saves them and rebuilds the chips; tapping a
 * chip sets currentPackage, which the enable and disable actions need. Enable paths run their
 * script on a worker thread beside a timed progress dialog whose end sets isFrameEnabled and shows
 * the bubble; disable paths clear that flag at once.
 */
package com.example.kbattery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import rikka.shizuku.Shizuku;

public class OptimizationActivity extends AppCompatActivity {
    private static final String TAG = "OptimizationActivity";
    /**
     * Passed to Shizuku.requestPermission by all three permission helpers; nothing in this class
     * reads it back.
     */
    private static final int REQUEST_CODE_SHIZUKU = 0;
    /**
     * Matched in onActivityResult to tell the return from the overlay permission screen apart from
     * other results.
     */
    private static final int REQUEST_CODE_OVERLAY = 1;
    /**
     * Two separate preference files are in use: this one holds the selected package set under
     * KEY_SELECTED_APPS, while PREFS_NAME holds only the "direct_power" boolean. Renaming either
     * file name or key makes previously saved values unreachable.
     */
    private static final String PREF_NAME = "SelectedAppsPrefs";
    private static final String KEY_SELECTED_APPS = "selected_apps";
    private static final String PREFS_NAME = "com.example.kbattery.prefs";

    /**
     * Loaded from a HashSet, so chip order follows the set's iteration order, not the order apps
     * were picked. The picker's OK handler removes before it adds, which keeps each package in the
     * list at most once.
     */
    private List<String> selectedPackages = new ArrayList<>();
    /**
     * Null until a chip is tapped; set only by a chip's click listener and cleared only when the
     * close icon of that same chip is pressed. Each enable and disable entry point checks it and
     * shows a prompt instead of acting when it is null.
     */
    private String currentPackage = null;
    /**
     * Becomes true only after WindowManager.addView succeeds and false only after removeView
     * succeeds; showFloatWindow and hideFloatWindow test it together with floatView.
     */
    private boolean isFloatWindowShowing = false;
    /**
     * One flag for the screen, not per package: set true at the end of either progress run and
     * false by the disable paths. It picks the bubble icon and decides whether a bubble tap
     * enables or disables.
     */
    private boolean isFrameEnabled = false;
    private WindowManager windowManager;
    private View floatView;
    private ImageView floatIcon;
    private TextView selectedAppInfo;
    private ChipGroup selectedAppsChipGroup;
    private MaterialButton btnEnable, btnDisable, btnEnableColor, btnDisableColor;
    /**
     * Main-looper handler used for the onCreate dialog post, animation pause resumes and the
     * delayed success step; onDestroy drops everything still queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences sharedPreferences;
    private Switch switchDirectPower;
    private TextView tvEnhancementDetails;
    private MaterialCardView cardSwitch, cardSwitchColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so none of the view fields below are assigned; the only
        // way out is the dialog's button, which finishes the activity. onDestroy then finds no
        // bubble and does nothing.
        if (!isSupportedDevice()) {
            handler.post(() -> {
                new MaterialAlertDialogBuilder(OptimizationActivity.this)
                        .setTitle("不支持的设备")
                        .setMessage("当前设备未适配，制造商: " + Build.MANUFACTURER)
                        .setCancelable(false)
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();
            });
            return;
        }

        // Any exception during setup is logged, reported through showAlertDialog and followed by
        // finish(), so a half-initialised screen is not left running.
        try {
            setContentView(R.layout.activity_optimization);

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Needs sharedPreferences from the previous line; swapping the two would hit a null
            // preferences object.
            loadSelectedAppsFromPrefs();

            cardSwitch = findViewById(R.id.card_switch);
            cardSwitchColor = findViewById(R.id.card_switch_color);
            btnEnableColor = findViewById(R.id.btn_enable_color);
            btnDisableColor = findViewById(R.id.btn_disable_color);

            // Must run after cardSwitch and cardSwitchColor are looked up, because it hides them
            // through these fields. The bubble's click handler later reads cardSwitch visibility
            // to choose between the two script families, so this choice also steers the bubble.
            controlCardsByDeviceBrand();

            selectedAppInfo = findViewById(R.id.selected_app_info);
            selectedAppsChipGroup = findViewById(R.id.selected_apps_chip_group);
            btnEnable = findViewById(R.id.btn_enable);
            btnDisable = findViewById(R.id.btn_disable);
            MaterialButton btnCustomAdd = findViewById(R.id.btn_custom_add);
            switchDirectPower = findViewById(R.id.switch_direct_power);
            // Needs switchDirectPower assigned first; the method quietly does nothing when the
            // layout has no such switch.
            setupDirectPowerSwitch();

            tvEnhancementDetails = findViewById(R.id.tv_enhancement_details);
            initEnhancementDetailsClick();

            Switch switchFloatWindow = findViewById(R.id.switch_float_window);
            // On a new activity instance the flag is still false here, so the switch starts
            // unchecked even if a bubble from an earlier instance was on screen.
            switchFloatWindow.setChecked(isFloatWindowShowing);
            switchFloatWindow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Without overlay permission the settings dialog is shown and the switch is
                    // put back to unchecked; if permission is granted there, onActivityResult
                    // shows the bubble and checks the switch.
                    if (checkFloatWindowPermission()) {
                        showFloatWindow();
                    } else {
                        requestFloatWindowPermission();
                        switchFloatWindow.setChecked(false);
                    }
                } else {
                    hideFloatWindow();
                }
            });

            btnCustomAdd.setOnClickListener(view -> {
                try {
                    // checkShizukuPermission only asks for permission and returns false when it is
                    // missing, so the first tap just raises the request and the list opens on a
                    // later tap after granting.
                    if (checkShizukuPermission()) {
                        showAppListDialog();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "DIY添加按钮点击异常", e);
                    showAlertDialog("错误", "打开应用列表失败：" + e.getMessage());
                }
            });

            // Overlay permission is required up front because a successful run ends by showing the
            // bubble; without it only the permission dialog appears and no script is started.
            btnEnable.setOnClickListener(v -> {
                if (currentPackage != null) {
                    if (checkFloatWindowPermission()) {
                        startOptimizationWithProgress(currentPackage);
                    } else {
                        requestFloatWindowPermission();
                    }
                } else {
                    showAlertDialog("提示", "请先选择一个应用");
                }
            });

            // Unlike enabling, disabling needs no overlay permission, since it only runs the reset
            // script and repaints an existing bubble.
            btnDisable.setOnClickListener(v -> {
                if (currentPackage != null) {
                    disableFrameInterpolation(currentPackage);
                } else {
                    showAlertDialog("提示", "请先选择一个应用");
                }
            });

            // Runs after the color buttons were looked up at the top of the try block. Shizuku
            // permission is then asked for once at start, and updateSelectedApps draws chips for
            // the packages loaded from preferences, dropping any that are no longer installed.
            bindColorButtonEvents();
            checkAndRequestShizukuPermission();
            updateSelectedApps();

        } catch (Exception e) {
            Log.e(TAG, "初始化Activity失败", e);
            showAlertDialog("错误", "应用初始化失败，请重试");
            finish();
        }
    }

    private void controlCardsByDeviceBrand() {
        // Build.MANUFACTURER can be null; in that case both cards stay visible.
        String originalManufacturer = Build.MANUFACTURER;
        if (originalManufacturer == null) return;

        // Lowercases with the root locale and strips all whitespace so spacing and case variants
        // match; for example "One Plus" becomes "oneplus". isSupportedDevice uses the same
        // normalisation, and the two must stay in step.
        String processedManufacturer = originalManufacturer
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "");

        boolean isVivoOrIqoo = processedManufacturer.contains("vivo") ||
                processedManufacturer.contains("iqoo");

        boolean isOppoSeries = processedManufacturer.contains("oppo") ||
                processedManufacturer.contains("oneplus") ||
                processedManufacturer.contains("realme");

        // The first substring group hides the color card and the second hides cardSwitch; a name
        // matching both groups takes the first branch. The third substring accepted by
        // isSupportedDevice belongs to neither group, so such devices keep both cards visible.
        if (isVivoOrIqoo) {
            if (cardSwitchColor != null) {
                cardSwitchColor.setVisibility(View.GONE);
            }
        } else if (isOppoSeries) {
            if (cardSwitch != null) {
                cardSwitch.setVisibility(View.GONE);
            }
        }
    }

    private void bindColorButtonEvents() {
        // Same guard order as btnEnable: a package must be chosen, then overlay permission must be
        // present, before the color progress run starts.
        btnEnableColor.setOnClickListener(v -> {
            if (currentPackage != null) {
                if (checkFloatWindowPermission()) {
                    startColorOptimizationWithProgress(currentPackage);
                } else {
                    requestFloatWindowPermission();
                }
            } else {
                showAlertDialog("提示", "请先选择一个应用");
            }
        });

        // The flag is cleared and the bubble repainted immediately, before the background script
        // has produced any result, so the bubble shows the off state even if the script later
        // fails.
        btnDisableColor.setOnClickListener(v -> {
            if (currentPackage != null) {
                executeColorDisableCommand(currentPackage);
                isFrameEnabled = false;
                updateFloatWindowStatus();
            } else {
                showAlertDialog("提示", "请先选择一个应用");
            }
        });
    }

    /**
     * Gatekeeper for the whole screen: true only when the normalised manufacturer contains one of
     * six substrings. A null manufacturer or any exception during the check yields false, which
     * makes onCreate show the unsupported-device dialog.
     */
    private boolean isSupportedDevice() {
        try {
            String originalManufacturer = Build.MANUFACTURER;
            if (originalManufacturer == null) {
                Log.e(TAG, "设备制造商信息为空");
                return false;
            }

            String processedManufacturer = originalManufacturer
                    .toLowerCase(Locale.ROOT)
                    .replaceAll("\\s+", "");

            Log.d(TAG, "设备制造商: " + originalManufacturer + " (处理后: " + processedManufacturer + ")");

            return processedManufacturer.contains("vivo") ||
                    processedManufacturer.contains("iqoo") ||
                    processedManufacturer.contains("bbk") ||
                    processedManufacturer.contains("oppo") ||
                    processedManufacturer.contains("oneplus") ||
                    processedManufacturer.contains("realme");
        } catch (Exception e) {
            Log.e(TAG, "设备识别过程出错", e);
            return false;
        }
    }

    /**
     * The saved state is applied with setChecked before the listener is attached, so restoring the
     * switch does not rerun either script.
     */
    private void setupDirectPowerSwitch() {
        if (switchDirectPower != null) {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            boolean isDirectPowerEnabled = sp.getBoolean("direct_power", false);

            switchDirectPower.setChecked(isDirectPowerEnabled);
            switchDirectPower.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Turning on requires a live Shizuku binder and granted permission; turning
                    // off has no such check, and a failure there surfaces through the error dialog
                    // of executeCommandAndShowDialog instead.
                    if (Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                        // The script ends by reading the current battery level through dumpsys and
                        // awk and storing it as smart_charge_upper_value; the off script writes
                        // 100 to the same key.
                        String openCommand = "echo 直驱供电已开启;" +
                                "settings put secure power_engine_and_plugged_state_and_charging_aod 1,1,true;" +
                                "settings put secure settings_battery_charge_director 1;" +
                                "settings put secure settings_battery_charge_director_game_cube 1;" +
                                "settings put secure vivo_keyguard_super_speed_charge_switch 0;" +
                                "settings put system balance_charge_switch 0;" +
                                "settings put system vivo_keyguard_show_charge_mode_switch 0;" +
                                "current_level=$(dumpsys battery | awk '/level/{print $2}');" +
                                "settings put secure smart_charge_upper_value $current_level";
                        executeCommandAndShowDialog(openCommand, "直驱供电已开启");
                    } else {
                        // Without Shizuku permission or a running service the switch is reverted.
                        // CompoundButton does not call the listener again from inside it, so no
                        // script runs before the permission request is made.
                        switchDirectPower.setChecked(false);
                        requestShizukuPermission();
                    }
                } else {
                    String closeCommand = "echo 直驱供电已关闭;" +
                            "settings put secure smart_charge_upper_value 100;" +
                            "settings put secure power_engine_and_plugged_state_and_charging_aod 0,0,false;" +
                            "settings put secure settings_battery_charge_director 0;" +
                            "settings put secure settings_battery_charge_director_game_cube 0;" +
                            "settings put secure vivo_keyguard_super_speed_charge_switch 1;" +
                            "settings put system balance_charge_switch 1;" +
                            "settings put system vivo_keyguard_show_charge_mode_switch 1;";
                    executeCommandAndShowDialog(closeCommand, "直驱供电已关闭");
                }
                // Stores the switch's state as it is after the branch, not isChecked, so a switch
                // reverted for missing permission is saved as off.
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putBoolean("direct_power", switchDirectPower.isChecked());
                editor.apply();
            });
        }
    }

    /**
     * Runs the script on a worker thread: starts sh through Shizuku, writes the script plus a
     * newline, and closes stdin so the shell reaches end of input and exits. After waitFor a
     * second thread reads stdout, then stderr with each line prefixed "Error: ", and shows the
     * combined text. The shown scripts begin with echo, so their dialog normally shows that echoed
     * line; successMessage appears only when both streams are empty.
     */
    private void executeCommandAndShowDialog(String command, String successMessage) {
        new Thread(() -> {
            StringBuilder dialogMessageBuilder = new StringBuilder();
            try {
                Process process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                OutputStream outputStream = process.getOutputStream();
                outputStream.write((command + "\n").getBytes());
                outputStream.flush();
                outputStream.close();
                process.waitFor();

                new Thread(() -> {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            dialogMessageBuilder.append(line).append("\n");
                        }
                        reader.close();

                        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        while ((line = errorReader.readLine()) != null) {
                            dialogMessageBuilder.append("Error: ").append(line).append("\n");
                        }
                        errorReader.close();

                        String finalMessage = dialogMessageBuilder.toString().isEmpty() ? successMessage : dialogMessageBuilder.toString();
                        // showAlertDialog hops to the UI thread itself, so calling it from this
                        // worker is allowed.
                        showAlertDialog("功能状态", finalMessage);
                    } catch (IOException e) {
                        dialogMessageBuilder.append("读取命令输出时出错: ").append(e.getMessage());
                        Log.e(TAG, "读取命令输出出错", e);
                        showAlertDialog("功能状态", dialogMessageBuilder.toString());
                    }
                }).start();
            } catch (IOException | RuntimeException e) {
                dialogMessageBuilder.append("执行命令时出错: ").append(e.getMessage());
                Log.e(TAG, "执行命令出错", e);
                showAlertDialog("功能状态", dialogMessageBuilder.toString());
            } catch (InterruptedException e) {
                dialogMessageBuilder.append("等待进程结束时出错: ").append(e.getMessage());
                Log.e(TAG, "等待进程结束出错", e);
                // Restores the interrupt flag that InterruptedException cleared before reporting.
                Thread.currentThread().interrupt();
                showAlertDialog("功能状态", dialogMessageBuilder.toString());
            }
        }).start();
    }

    /**
     * Asks only when permission is not yet granted. An IllegalStateException from Shizuku gets the
     * not-active message; any other exception gets the generic one.
     */
    private void requestShizukuPermission() {
        try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU);
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                showAlertDialog("提示", "Shizuku未激活");
            } else {
                showAlertDialog("提示", "申请权限时出错");
            }
        }
    }

    private void initEnhancementDetailsClick() {
        // Shows a fixed list in a dialog; no setting or field changes.
        tvEnhancementDetails.setOnClickListener(v -> {
            String detailsMessage =
                    "• Monster plus(全能版)\n" +
                    "• 操控调节优化\n" +
                    "• 优化高温降亮度\n" +
                    "• 关闭高温保护\n" +
                    "• 电竞模式1.0+2.0融合版\n" +
                    "• 游戏画面稳定性优化\n" +
                    "• 游戏音效优化\n" +
                    "• 游戏网络优化\n" +
                    "• 性能测试模式\n" +
                    "• Al策略配置\n" +
                    "• 解除新版本FPS锁帧\n" +
                    "• 优化系统调度\n";

            new MaterialAlertDialogBuilder(OptimizationActivity.this)
                    .setTitle("已加入的增强功能")
                    .setMessage(detailsMessage)
                    .setPositiveButton("知道了", null)
                    .setCancelable(true)
                    .show();
        });
    }

    private boolean checkFloatWindowPermission() {
        // Settings.canDrawOverlays is the platform check for the draw-over-other-apps permission
        // that the bubble window needs.
        return Settings.canDrawOverlays(this);
    }

    private void requestFloatWindowPermission() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("需要悬浮窗权限")
                .setMessage("为了显示优化状态，需要开启悬浮窗权限")
                .setPositiveButton("去开启", (dialog, which) -> {
                    // Opens the overlay permission page for this package; the return lands in
                    // onActivityResult with REQUEST_CODE_OVERLAY.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings page returns no meaningful resultCode, so permission is rechecked directly
        // instead of reading resultCode.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            Switch switchFloatWindow = findViewById(R.id.switch_float_window);
            if (checkFloatWindowPermission()) {
                showFloatWindow();
                // showFloatWindow already checks the switch on success; checking it again fires
                // the switch listener, whose showFloatWindow call returns at the guard because the
                // bubble exists.
                switchFloatWindow.setChecked(true);
                showAlertDialog("成功", "悬浮窗权限已获取");
            } else {
                showAlertDialog("提示", "未授予悬浮窗权限，无法显示");
            }
        }
    }

    private void showFloatWindow() {
        // floatView is assigned before addView, so either field being set stops a second bubble.
        // This guard also absorbs the re-entry caused by setChecked(true) at the end of this
        // method, which fires the switch listener and calls back in here.
        if (isFloatWindowShowing || floatView != null) return;

        floatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        if (floatView == null) {
            Log.e(TAG, "悬浮窗布局加载失败");
            return;
        }

        floatIcon = floatView.findViewById(R.id.float_icon);
        if (floatIcon == null) {
            Log.e(TAG, "float_icon控件未找到");
            return;
        }

        // Sets the icon before the window is added so the bubble appears with the colour matching
        // the current flag.
        updateFloatWindowStatus();

        // A tap toggles: when enabled it runs the disable script of the visible family, otherwise
        // it starts that family's progress run. cardSwitch is hidden only for the second
        // manufacturer group, so its visibility picks the family. isFrameEnabled turns true only
        // when the progress animation ends, so the repaint at the end of this block still shows
        // the off icon for a started run.
        floatView.setOnClickListener(v -> {
            if (currentPackage != null) {
                if (isFrameEnabled) {
                    if (cardSwitch.getVisibility() == View.VISIBLE) {
                        disableFrameInterpolation(currentPackage);
                    } else {
                        executeColorDisableCommand(currentPackage);
                        // executeColorDisableCommand leaves the flag alone, so it is cleared here;
                        // disableFrameInterpolation clears it itself.
                        isFrameEnabled = false;
                    }
                } else {
                    if (cardSwitch.getVisibility() == View.VISIBLE) {
                        startOptimizationWithProgress(currentPackage);
                    } else {
                        startColorOptimizationWithProgress(currentPackage);
                    }
                }
                updateFloatWindowStatus();
            } else {
                showAlertDialog("提示", "请先选择一个应用");
            }
        });

        // Not focusable, so keys and the soft keyboard stay with the app underneath; not
        // touch-modal, so touches outside the bubble reach other windows. The window type comes
        // from getOverlayType.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        // With TOP | RIGHT gravity, x is the distance from the right screen edge and y from the
        // top, so a drag to the right lowers x. The bubble starts 20 px in from the right and
        // 100 px down.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = 20;
        params.y = 100;

        floatView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state kept in the listener: the raw touch point and the window offsets
            // at ACTION_DOWN.
            private int lastX, lastY, paramX, paramY;
            private boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        isDragging = false;
                        // Returning false lets the view's own touch handling see the down event,
                        // which is what later turns an undragged tap into a click.
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // Offsets are measured from the down point, not from the previous move, so
                        // the window is placed relative to where the gesture began. Example: start
                        // x=20, y=100, finger now 12 px right and 30 px down gives x=8, y=130.
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // Movements of 5 px or less on both axes count as jitter, so a slightly
                        // shaky tap still reaches the click handler.
                        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                            isDragging = true;
                            params.x = paramX - dx;
                            params.y = paramY + dy;
                            try {
                                windowManager.updateViewLayout(floatView, params);
                            } catch (Exception e) {
                                Log.e(TAG, "更新悬浮窗位置失败: " + e.getMessage());
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // After a drag this consumes the up event so no click fires; without a
                        // drag it returns false and the view performs the click.
                        return isDragging;
                }
                return false;
            }
        });

        try {
            // isFloatWindowShowing is set only after addView returns, so a failed add leaves the
            // flag false and reports the error in a dialog.
            windowManager.addView(floatView, params);
            isFloatWindowShowing = true;
            Log.d(TAG, "悬浮窗已显示");

            Switch switchFloatWindow = findViewById(R.id.switch_float_window);
            if (switchFloatWindow != null) {
                switchFloatWindow.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "悬浮窗显示失败: " + e.getMessage());
            showAlertDialog("错误", "悬浮窗显示失败: " + e.getMessage());
        }
    }

    private void updateFloatWindowStatus() {
        if (floatIcon != null) {
            // The enabled icon needs both the flag and a selected package; with no package chosen
            // the bubble stays red even while the flag is true.
            if (isFrameEnabled && currentPackage != null) {
                floatIcon.setImageResource(R.drawable.circle_background);
            } else {
                floatIcon.setImageResource(R.drawable.status_dot_red);
            }
        }
    }

    private int getOverlayType() {
        // TYPE_APPLICATION_OVERLAY exists from API 26; there is no branch for older versions here.
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    private void hideFloatWindow() {
        // Does nothing when no bubble is showing. Unchecking the switch below fires its listener,
        // which calls back in here and returns at once because the flag is already false.
        if (isFloatWindowShowing && floatView != null) {
            try {
                windowManager.removeView(floatView);
                floatView = null;
                isFloatWindowShowing = false;
                Log.d(TAG, "悬浮窗已隐藏");

                Switch switchFloatWindow = findViewById(R.id.switch_float_window);
                if (switchFloatWindow != null) {
                    switchFloatWindow.setChecked(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "悬浮窗隐藏失败: " + e.getMessage());
                showAlertDialog("错误", "悬浮窗隐藏失败: " + e.getMessage());
            }
        }
    }

    /**
     * The enable script starts as soon as the dialog is up and runs on its own thread; the
     * progress bar is purely timed and never waits for the script, so success is reported after
     * the animation whatever the script's exit code.
     */
    private void startOptimizationWithProgress(final String packageName) {
        if (packageName == null) {
            showAlertDialog("提示", "请先选择一个应用");
            return;
        }

        // Animation length between 8000 and 10000 ms, drawn fresh on each run.
        int duration = new Random().nextInt(2001) + 8000;

        final List<Integer> pausePoints = new ArrayList<>();
        // Two or three pause points, each a distinct value from 15 to 85; a duplicate draw is
        // retried, and sorting lets pauseIndex walk them in ascending order, for example [22, 47,
        // 80].
        int pauseCount = new Random().nextInt(2) + 2;
        for (int i = 0; i < pauseCount; i++) {
            int point;
            do {
                point = new Random().nextInt(71) + 15;
            } while (pausePoints.contains(point));
            pausePoints.add(point);
        }
        Collections.sort(pausePoints);

        View progressView = LayoutInflater.from(this).inflate(R.layout.md3_progress_dialog, null);
        if (progressView == null) {
            Log.e(TAG, "进度条布局加载失败");
            showAlertDialog("错误", "无法显示进度条");
            return;
        }

        final ProgressBar progressBar = progressView.findViewById(R.id.md3_progress_bar);
        final TextView progressText = progressView.findViewById(R.id.progress_text);
        if (progressBar == null || progressText == null) {
            Log.e(TAG, "进度条或文本控件缺失");
            showAlertDialog("错误", "进度条初始化失败");
            return;
        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressText.setText("0%");

        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this)
                .setTitle("增强中")
                .setView(progressView)
                .setCancelable(false);
        // The dialog cannot be cancelled by the user; it is dismissed only in the delayed end
        // step.
        final AlertDialog dialog = dialogBuilder.show();

        executeOptimizationCommand(packageName);

        // Single-element arrays act as mutable holders that the lambdas below can update.
        final int[] currentProgress = {0};
        final int[] pauseIndex = {0};
        // One pause length of 200 to 500 ms, shared by every pause in this run.
        final long pauseDuration = new Random().nextInt(301) + 200;

        final ValueAnimator progressAnimator = ValueAnimator.ofInt(0, 100);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator(1.2f));
        // setFrameDelay is a static ValueAnimator setting, so it applies to all animators in the
        // process, not just this one.
        ValueAnimator.setFrameDelay(16);

        progressAnimator.addUpdateListener(animation -> {
            currentProgress[0] = (int) animation.getAnimatedValue();
            progressBar.setProgress(currentProgress[0]);
            progressText.setText(currentProgress[0] + "%");

            // A pause happens only when the animated value equals the next point exactly. The
            // resume is posted after pauseDuration, and pauseIndex advances only when that resume
            // runs, so each point pauses once. Example: points [22, 47], pauseDuration 300: the
            // bar holds at 22 for 300 ms, index becomes 1, then holds at 47. The pause time adds
            // to the total run length.
            if (pauseIndex[0] < pausePoints.size() && currentProgress[0] >= pausePoints.get(pauseIndex[0])) {
                if (currentProgress[0] == pausePoints.get(pauseIndex[0])) {
                    animation.pause();
                    handler.postDelayed(() -> {
                        // Skips resuming and advancing when the animator is no longer paused by
                        // the time the delay elapses.
                        if (progressAnimator.isPaused()) {
                            progressAnimator.resume();
                            pauseIndex[0]++;
                        }
                    }, pauseDuration);
                }
            }
        });

        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                // A screen closed during the run adds no bubble.
                if (isDestroyed()) return;
                // Forces the final display to 100 before the 500 ms delay, after which the dialog
                // closes, success is shown and the flag is set.
                progressBar.setProgress(100);
                progressText.setText("100%");
                handler.postDelayed(() -> {
                    dialog.dismiss();
                    showAlertDialog("成功", "已为 " + getAppName(packageName) + " 启用优化");
                    isFrameEnabled = true;
                    // The bubble is created here only if none is showing; callers checked overlay
                    // permission before starting the run.
                    if (!isFloatWindowShowing) {
                        showFloatWindow();
                    }
                    updateFloatWindowStatus();
                }, 500);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        progressAnimator.start();
    }

    /**
     * Mirrors startOptimizationWithProgress step for step except for the script it starts; timing
     * or pause changes need to be made in both methods.
     */
    private void startColorOptimizationWithProgress(final String packageName) {
        if (packageName == null) {
            showAlertDialog("提示", "请先选择一个应用");
            return;
        }

        int duration = new Random().nextInt(2001) + 8000;

        final List<Integer> pausePoints = new ArrayList<>();
        int pauseCount = new Random().nextInt(2) + 2;
        for (int i = 0; i < pauseCount; i++) {
            int point;
            do {
                point = new Random().nextInt(71) + 15;
            } while (pausePoints.contains(point));
            pausePoints.add(point);
        }
        Collections.sort(pausePoints);

        View progressView = LayoutInflater.from(this).inflate(R.layout.md3_progress_dialog, null);
        if (progressView == null) {
            Log.e(TAG, "进度条布局加载失败");
            showAlertDialog("错误", "无法显示进度条");
            return;
        }

        final ProgressBar progressBar = progressView.findViewById(R.id.md3_progress_bar);
        final TextView progressText = progressView.findViewById(R.id.progress_text);
        if (progressBar == null || progressText == null) {
            Log.e(TAG, "进度条或文本控件缺失");
            showAlertDialog("错误", "进度条初始化失败");
            return;
        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressText.setText("0%");

        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this)
                .setTitle("增强中")
                .setView(progressView)
                .setCancelable(false);
        final AlertDialog dialog = dialogBuilder.show();

        // Starts the color enable script on a worker thread; as in the other run, the animation
        // does not wait for it.
        executeColorOptimizationCommand(packageName);

        final int[] currentProgress = {0};
        final int[] pauseIndex = {0};
        final long pauseDuration = new Random().nextInt(301) + 200;

        final ValueAnimator progressAnimator = ValueAnimator.ofInt(0, 100);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator(1.2f));
        ValueAnimator.setFrameDelay(16);

        progressAnimator.addUpdateListener(animation -> {
            currentProgress[0] = (int) animation.getAnimatedValue();
            progressBar.setProgress(currentProgress[0]);
            progressText.setText(currentProgress[0] + "%");

            if (pauseIndex[0] < pausePoints.size() && currentProgress[0] >= pausePoints.get(pauseIndex[0])) {
                if (currentProgress[0] == pausePoints.get(pauseIndex[0])) {
                    animation.pause();
                    handler.postDelayed(() -> {
                        if (progressAnimator.isPaused()) {
                            progressAnimator.resume();
                            pauseIndex[0]++;
                        }
                    }, pauseDuration);
                }
            }
        });

        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                if (isDestroyed()) return;
                progressBar.setProgress(100);
                progressText.setText("100%");
                handler.postDelayed(() -> {
                    dialog.dismiss();
                    showAlertDialog("成功", "已为 " + getAppName(packageName) + " 启用优化");
                    isFrameEnabled = true;
                    if (!isFloatWindowShowing) {
                        showFloatWindow();
                    }
                    updateFloatWindowStatus();
                }, 500);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        progressAnimator.start();
    }

    /**
     * Fire-and-forget: output is never read, and a non-zero exit code or exception is only logged,
     * so the UI learns nothing of a failure.
     */
    private void executeOptimizationCommand(String packageName) {
        new Thread(() -> {
            try {
                String command = buildShellCommand(packageName);
                Process process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                OutputStream outputStream = process.getOutputStream();
                // Closing stdin right after writing lets sh reach end of input and exit, which is
                // what allows waitFor to return.
                outputStream.write((command + "\n").getBytes());
                outputStream.flush();
                outputStream.close();
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    Log.e(TAG, "命令执行失败，错误码: " + exitCode + "，命令: " + command);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
                Log.e(TAG, "执行命令时出错: " + e.getMessage());
            }
        }).start();
    }

    private void executeColorOptimizationCommand(String packageName) {
        new Thread(() -> {
            try {
                // The script is a single echo; its exit code is logged when non-zero.
                String command = "echo 已开启ColorOS游戏优化;";
                Process process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                OutputStream outputStream = process.getOutputStream();
                outputStream.write((command + "\n").getBytes());
                outputStream.flush();
                outputStream.close();
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    Log.e(TAG, "color命令执行失败，错误码: " + exitCode + "，命令: " + command);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
                Log.e(TAG, "执行color命令时出错: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Reads stdout to the end, then stderr, and only then waits for the exit code, then shows the
     * outcome on the UI thread: exit 0 gives the app name and output, anything else the code and
     * stderr text. The readers are closed in finally whatever happened. The caller clears
     * isFrameEnabled.
     */
    private void executeColorDisableCommand(String packageName) {
        new Thread(() -> {
            BufferedReader reader = null;
            BufferedReader errorReader = null;
            try {
                String command = "echo 已关闭ColorOS游戏优化;";
                Log.d(TAG, "执行关闭命令: " + command);
                Process process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                OutputStream outputStream = process.getOutputStream();
                outputStream.write((command + "\n").getBytes());
                outputStream.flush();
                outputStream.close();

                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                StringBuilder errorOutput = new StringBuilder();
                while ((line = errorReader.readLine()) != null) {
                    errorOutput.append(line).append("\n");
                }

                int exitCode = process.waitFor();
                runOnUiThread(() -> {
                    if (exitCode == 0) {
                        showAlertDialog("成功", "已为 " + getAppName(packageName) + " 关闭优化\n" + output.toString());
                    } else {
                        showAlertDialog("错误", "命令执行失败，错误码: " + exitCode + "\n错误信息: " + errorOutput.toString());
                    }
                });
            } catch (IOException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
                runOnUiThread(() -> showAlertDialog("错误", "执行命令时出错: " + e.getMessage()));
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (errorReader != null) errorReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭流时出错", e);
                }
            }
        }).start();
    }

    /**
     * The reset counterpart of buildShellCommand; the script is sent through the same
     * sh-via-Shizuku route as the other commands, and the outcome dialog comes from the worker
     * thread.
     */
    private void disableFrameInterpolation(String packageName) {
        if (packageName == null) {
            showAlertDialog("提示", "请先选择一个应用");
            return;
        }

        // The package is put into an array and the loop body runs once per word in it; for
        // "com.a.b" there is one pass with game_package set to com.a.b. The quoted settings values
        // keep their inner semicolons from ending the command.
        String command = "GAME_PACKAGES=(" + packageName + ");" +
                "for game_package in ${GAME_PACKAGES[@]}; do " +
                // 重置电源相关参数
                "settings put system powermonitor 1; " +
                "settings put system pempsmstate 1; " +
                "settings put system pemMonsterState 1; " +
                "settings put secure system_property_power_mode_type 1; " +
                "settings put secure power_save_type 1; " +
                "settings put system power_save_type 1; " +
                "settings put system memc_main_switch_setting 1; " +
                "settings put system game_plus_mode_key 0; " +
                "settings put secure game_plus_mode_key 0; " +
                "settings put system bench_mark_mode 0; " +
                "settings put system power_save_type_performance -1; " +
                "settings put system enable_vivoperf_test 0; " +
                "settings put system vts_game_para_adjust 0,3,3,3; " +
                // 重置高温保护
                "settings delete system HighTemptureProtect; " +
                "settings delete system pem_little_window_high_temp_protect; " +
                "settings put system vivo_gamethermal_switch 1; " +
                "settings put system pem_htp_thred 60-70-80-1000-1000-1000; " +
                "settings put system brightness_for_pem 0; " +
                "settings put system pem_htp_level 0; " +
                // 重置电竞模式和显示
                "settings put system electroic_mode_enabled 0; " +
                "settings put system gamecube_competition_mode_state 0; " +
                "settings put system gamecube_competition_system_state 0; " +
                "settings put global gamecube_update_competition_system 0; " +
                "settings put system game_backScreen_enabled 0; " +
                // 重置画面稳定性优化
                "settings put global picture_stability_opt_blacklist_apps null; " +
                "settings put system enabled_picture_stability_optimize \"${game_package}:1;${game_package}:1;${game_package}:1;${game_package}:1\"; " +
                "settings put global picture_stability_opt_whitelist_apps \"${game_package}:7;${game_package}:7;${game_package}:7;${game_package}:7\"; " +
                // 重置音频设置
                "settings put secure audiofx_hasSpecialVoice 0; " +
                // 重置网络相关
                "settings put system enabled_vivo_wifi_gaming_2_mobile 0; " +
                "settings put system game2mobile_on 0; " +
                "settings put global pem_5g_policy_enable 1; " +
                // 重置游戏模式设置
                "settings put secure vivo_gamecube_solo_stage 0; " +
                "settings put secure vivo_gamecube_team_stage 0; " +
                "settings put secure vivo_gamecube_bp_stage 0; " +
                "settings put secure vivo_gamecube_ai_strategy 0; " +
                "settings put secure vivo_gamecube_ai_situation_stage 0; " +
                // 游戏模式和帧率设置
                "cmd game mode custom ${game_package}; " +
                "cmd game set --downscale disable --fps 120 ${game_package}; " +
                "cmd power set-fixed-performance-mode-enabled false; " +
                "cmd jobscheduler cache-config-changes off >/dev/null; " +
                "cmd jobscheduler disable-flex-policy >/dev/null; " +
                // 清除陀螺仪相关设置
                "settings delete system vivo_game_gyro_promotion; " +
                "settings delete system vivo_game_gyro_data_prediction; " +
                "settings delete system vivo_game_gyro_anti_shake_promotion; " +
                "settings delete system vivo_game_gyro_dealy_promotion; " +
                "done;";

        // Same read-then-wait sequence as executeColorDisableCommand, with a reset-specific
        // success message.
        new Thread(() -> {
            BufferedReader reader = null;
            BufferedReader errorReader = null;
            try {
                Log.d(TAG, "执行关闭优化命令: " + command);
                Process process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                OutputStream outputStream = process.getOutputStream();
                outputStream.write((command + "\n").getBytes());
                outputStream.flush();
                outputStream.close();

                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                StringBuilder errorOutput = new StringBuilder();
                while ((line = errorReader.readLine()) != null) {
                    errorOutput.append(line).append("\n");
                }

                int exitCode = process.waitFor();
                runOnUiThread(() -> {
                    if (exitCode == 0) {
                        showAlertDialog("成功", "已将 " + getAppName(packageName) + " 恢复默认设置\n" + output.toString());
                    } else {
                        showAlertDialog("错误", "命令执行失败，错误码: " + exitCode + "\n错误信息: " + errorOutput.toString());
                    }
                });
            } catch (IOException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
                runOnUiThread(() -> showAlertDialog("错误", "执行命令时出错: " + e.getMessage()));
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (errorReader != null) errorReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭流时出错", e);
                }
            }
        }).start();

        // Runs on the calling thread right after the worker starts, so the flag and bubble show
        // the off state before the script has finished.
        isFrameEnabled = false;
        updateFloatWindowStatus();
    }

    private void loadSelectedAppsFromPrefs() {
        // Missing key yields an empty set; the elements are copied into the list, so later list
        // edits do not touch the set held by SharedPreferences.
        Set<String> selectedPackageSet = sharedPreferences.getStringSet(KEY_SELECTED_APPS, new HashSet<>());
        selectedPackages.clear();
        selectedPackages.addAll(selectedPackageSet);
    }

    private void saveSelectedAppsToPrefs() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes a new set built from the list; apply() commits in memory at once and writes to
        // disk in the background.
        editor.putStringSet(KEY_SELECTED_APPS, new HashSet<>(selectedPackages));
        editor.apply();
    }

    /**
     * The dialog opens at once with an empty list while apps load on a worker thread. Search and
     * the select-all buttons are wired only after loading, so before that, typing and those
     * buttons do nothing.
     */
    private void showAppListDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_list, null);
        if (dialogView == null) {
            Log.e(TAG, "应用列表对话框布局加载失败");
            showAlertDialog("错误", "无法加载应用列表");
            return;
        }
        EditText searchEditText = dialogView.findViewById(R.id.search_edit_text);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler_view);
        TextView emptyTextView = dialogView.findViewById(R.id.empty_text_view);
        MaterialButton selectAllButton = dialogView.findViewById(R.id.select_all_button);
        MaterialButton deselectAllButton = dialogView.findViewById(R.id.deselect_all_button);

        if (searchEditText == null || recyclerView == null || emptyTextView == null ||
                selectAllButton == null || deselectAllButton == null) {
            Log.e(TAG, "对话框控件缺失");
            showAlertDialog("错误", "应用列表初始化失败");
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AppAdapter adapter = new AppAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // Every loaded app, whatever the search shows; empty until loading finishes.
        List<AppInfo> loadedApps = new ArrayList<>();

        // 异步加载应用列表，避免UI卡顿
        new Thread(() -> {
            // loadInstalledApps reads selectedPackages to pre-check boxes for apps already chosen.
            List<AppInfo> allApps = loadInstalledApps();
            runOnUiThread(() -> {
                loadedApps.addAll(allApps);
                adapter.setAppList(allApps);
                updateEmptyView(adapter.getItemCount(), emptyTextView);

                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The query is lowercased with the default locale, as are the names; an
                        // empty query matches every app. The filtered list holds the same AppInfo
                        // objects as allApps, so a box toggled while filtering is still seen by
                        // the OK handler through loadedApps.
                        String query = s.toString().toLowerCase(Locale.getDefault());
                        List<AppInfo> filteredList = new ArrayList<>();
                        for (AppInfo app : allApps) {
                            if (app.appName.toLowerCase().contains(query) ||
                                    app.packageName.toLowerCase().contains(query)) {
                                filteredList.add(app);
                            }
                        }
                        adapter.setAppList(filteredList);
                        updateEmptyView(adapter.getItemCount(), emptyTextView);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

                // selectAll and deselectAll act only on the list currently shown, so with a search
                // active they change only the matching apps.
                selectAllButton.setOnClickListener(v -> {
                    adapter.selectAll();
                    recyclerView.scrollToPosition(0);
                });

                deselectAllButton.setOnClickListener(v -> {
                    adapter.deselectAll();
                    recyclerView.scrollToPosition(0);
                });
            });
        }).start();

        new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Each loaded app's box decides whether its package is kept, also while the
                    // search hides it. Before loading finishes the saved selection stays as it was.
                    for (AppInfo app : loadedApps) {
                        // Removing before adding keeps each package at most once. Packages in
                        // selectedPackages that are not in loadedApps, such as ones skipped by
                        // loadInstalledApps, are left as they were.
                        if (app != null && app.packageName != null) {
                            selectedPackages.remove(app.packageName);
                            if (app.isSelected) selectedPackages.add(app.packageName);
                        }
                    }
                    saveSelectedAppsToPrefs();
                    updateSelectedApps();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    private List<AppInfo> loadInstalledApps() {
        List<AppInfo> appList = new ArrayList<>();
        PackageManager pm = getPackageManager();
        if (pm == null) {
            Log.e(TAG, "PackageManager获取失败");
            return appList;
        }

        try {
            List<ApplicationInfo> apps;
            // From API 33 the flags must be wrapped in ApplicationInfoFlags; the int overload is
            // used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                apps = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            }

            if (apps == null) {
                Log.e(TAG, "应用列表为空");
                return appList;
            }

            for (ApplicationInfo app : apps) {
                if (app == null) continue;
                try {
                    // Apps with FLAG_SYSTEM set and entries without a package name are skipped, so
                    // only user-installed apps can be picked.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.packageName == null) {
                        continue;
                    }

                    CharSequence appNameSeq = pm.getApplicationLabel(app);
                    // Falls back to the package name when no label is returned.
                    String appName = appNameSeq != null ? appNameSeq.toString() : app.packageName;

                    Drawable icon;
                    try {
                        icon = pm.getApplicationIcon(app);
                    } catch (Exception iconEx) {
                        Log.w(TAG, "获取图标失败: " + app.packageName);
                        // A null icon is allowed here; the adapter swaps in a stock platform icon
                        // when binding.
                        icon = null;
                    }

                    boolean isSelected = selectedPackages.contains(app.packageName);
                    appList.add(new AppInfo(appName, app.packageName, icon, isSelected));
                } catch (Exception e) {
                    Log.e(TAG, "处理应用信息失败", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "加载应用列表异常", e);
            // A failure of the whole query shows an error and returns whatever was collected so
            // far, possibly an empty list.
            runOnUiThread(() -> showAlertDialog("错误", "加载应用列表失败: " + e.getMessage()));
        }
        return appList;
    }

    private void updateEmptyView(int itemCount, TextView emptyTextView) {
        if (emptyTextView == null) return;
        // Shows the empty text only when the adapter has no rows, after loading or after a search
        // with no matches.
        emptyTextView.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every chip from selectedPackages; a package that no longer resolves is dropped from
     * the list and the saved set instead of getting a chip. The count text is refreshed at the
     * end.
     */
    private void updateSelectedApps() {
        if (selectedAppsChipGroup == null) return;
        selectedAppsChipGroup.removeAllViews();

        // 遍历副本，以便在循环中移除已卸载的应用
        for (String packageName : new ArrayList<>(selectedPackages)) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                String appName = pm.getApplicationLabel(appInfo).toString();

                Chip chip = new Chip(this);
                chip.setText(appName);
                chip.setTag(packageName);
                chip.setCloseIconVisible(true);
                chip.setCheckable(true);

                // Closing a chip removes the package from the list and preferences and removes
                // just that chip; if it was the current package, no package is selected
                // afterwards.
                chip.setOnCloseIconClickListener(v -> {
                    selectedPackages.remove(packageName);
                    saveSelectedAppsToPrefs();
                    selectedAppsChipGroup.removeView(chip);
                    if (packageName.equals(currentPackage)) {
                        currentPackage = null;
                    }
                    updateSelectedAppInfo();
                });

                // Chips are made checkable but single selection is enforced by hand: only the chip
                // whose tag matches is checked. The cast relies on this method adding nothing but
                // chips to the group.
                chip.setOnClickListener(v -> {
                    for (int i = 0; i < selectedAppsChipGroup.getChildCount(); i++) {
                        Chip c = (Chip) selectedAppsChipGroup.getChildAt(i);
                        c.setChecked(c.getTag().equals(packageName));
                    }
                    currentPackage = packageName;
                });

                selectedAppsChipGroup.addView(chip);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "应用未找到: " + packageName);
                selectedPackages.remove(packageName);
                saveSelectedAppsToPrefs();
            }
        }
        updateSelectedAppInfo();
    }

    private void updateSelectedAppInfo() {
        // Counts selected packages, not just those with chips; requires selectedAppInfo to be
        // assigned, which onCreate does before the first call.
        int count = selectedPackages.size();
        selectedAppInfo.setText(count > 0 ? "已添加 " + count + " 个应用" : "未选择应用");
    }

    private String getAppName(String packageName) {
        // Falls back to the package name when the package no longer resolves or has no label.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence name = pm.getApplicationLabel(appInfo);
            return name != null ? name.toString() : packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Builds the enable script with the same one-pass-per-package loop as
     * disableFrameInterpolation, first forcing a speed compile of the package. Several keys are
     * written twice in a row, and the later value is the one that stays: powermonitor is set to 5
     * and then 7, so it ends at 7.
     */
    private String buildShellCommand(String packageName) {
        return "GAME_PACKAGES=(" + packageName + ");" +
                "for game_package in ${GAME_PACKAGES[@]}; do " +
                // 编译应用
                "cmd package compile -f -m speed ${game_package}; " +
                "settings put system powermonitor 5; " +
                "settings put system pempsmstate 5; " +
                "settings put system pemMonsterState 1; " +
                "settings put secure system_property_power_mode_type 5; " +
                "settings put secure power_save_type 5; " +
                "settings put system power_save_type 5; " +
                "settings put system memc_main_switch_setting 1; " +
                "settings put system game_plus_mode_key 1; " +
                "settings put secure game_plus_mode_key 1; " +
                "settings put system powermonitor 7; " +
                "settings put system pempsmstate 7; " +
                "settings put secure system_property_power_mode_type 7; " +
                "settings put secure power_save_type 7; " +
                "settings put system power_save_type 7; " +
                "settings put system memc_main_switch_setting 0; " +
                "settings put system bench_mark_mode 1; " +
                "settings put system power_save_type_performance 1; " +
                "settings put system enable_vivoperf_test 1; " +
                "settings put system vts_game_para_adjust 1,7,7,7; " +
                // 高温保护
                "settings put system HighTemptureProtect 0; " +
                "settings put system pem_little_window_high_temp_protect 0; " +
                "settings put system vivo_gamethermal_switch 0; " +
                "settings put system pem_htp_thred 60-70-80-1000-1000-1000; " +
                "settings put system brightness_for_pem 0; " +
                "settings put system pem_htp_level 0; " +
                // 电竞模式
                "settings put system electroic_mode_enabled 1; " +
                "settings put system gamecube_competition_mode_state 1; " +
                "settings put system gamecube_competition_system_state 1; " +
                "settings put global gamecube_update_competition_system 1; " +
                "settings put system game_backScreen_enabled 1; " +
                // 画面稳定性优化
                "settings put global picture_stability_opt_blacklist_apps null; " +
                "settings put system enabled_picture_stability_optimize ${game_package}; " +
                "settings put global picture_stability_opt_whitelist_apps ${game_package}; " +
                // 音效优化
                "settings put secure audiofx_hasSpecialVoice 1; " +
                // 网络优化
                "settings put system enabled_vivo_wifi_gaming_2_mobile 1; " +
                "settings put system game2mobile_on 1; " +
                "settings put system filter_gyro_parameter ${game_package},200,200; " +
                "settings put system pem_network_policy_start 1; " +
                "settings put system is_network_enhancement_enable 1; " +
                "settings put secure vivo_gamecube_solo_stage 1; " +
                "settings put secure vivo_gamecube_team_stage 1; " +
                "settings put secure vivo_gamecube_bp_stage 1; " +
                "settings put secure vivo_gamecube_ai_strategy 1; " +
                "settings put secure vivo_gamecube_ai_situation_stage 1; " +
                "settings put global pem_5g_policy_enable 1; " +
                // 游戏模式和帧率设置
                "cmd game mode custom ${game_package}; " +
                "cmd game set --downscale disable --fps 120 ${game_package}; " +
                "cmd power set-fixed-performance-mode-enabled true; " +
                "cmd jobscheduler cache-config-changes off >/dev/null; " +
                "cmd jobscheduler disable-flex-policy >/dev/null; " +
                "done;";
    }

    /**
     * True only when permission is already granted. A missing grant triggers the request and
     * returns false without waiting for the answer. Only IllegalStateException is handled here;
     * other exceptions reach the caller, whose catch shows them.
     */
    private boolean checkShizukuPermission() {
        try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU);
                return false;
            }
            return true;
        } catch (IllegalStateException e) {
            showAlertDialog("错误", "Shizuku未激活");
            return false;
        }
    }

    /**
     * Called once from onCreate so the permission prompt can appear when the screen opens; it
     * returns nothing and callers do not rely on its outcome.
     */
    private void checkAndRequestShizukuPermission() {
        try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU);
            }
        } catch (IllegalStateException e) {
            showAlertDialog("错误", "Shizuku未激活");
        }
    }

    private void showAlertDialog(String title, String message) {
        // runOnUiThread lets worker threads call this; when already on the UI thread the dialog is
        // built immediately. A failure to show is only logged.
        runOnUiThread(() -> {
            try {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                Log.e(TAG, "显示弹窗失败", e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending pause resumes and delayed success steps, which would otherwise touch
        // dialogs and the bubble after the activity is gone, then removes the bubble window.
        handler.removeCallbacksAndMessages(null);
        hideFloatWindow();
    }

    /**
     * Row model for the picker; isSelected is mutable and shared between the adapter rows and the
     * dialog's OK handler, which reads it from loadedApps.
     */
    static class AppInfo {
        String appName;
        String packageName;
        Drawable icon;
        boolean isSelected;

        AppInfo(String appName, String packageName, Drawable icon, boolean isSelected) {
            this.appName = appName;
            this.packageName = packageName;
            this.icon = icon;
            this.isSelected = isSelected;
        }
    }

    static class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
        /**
         * Keeps a reference to the list it is given, not a copy, so selection changes land in the
         * caller's AppInfo objects.
         */
        private List<AppInfo> appList;

        AppAdapter(List<AppInfo> appList) {
            this.appList = appList != null ? appList : new ArrayList<>();
        }

        void setAppList(List<AppInfo> appList) {
            this.appList = appList != null ? appList : new ArrayList<>();
            // Rebinds every row, since the new list can differ in any position.
            notifyDataSetChanged();
        }

        void selectAll() {
            for (AppInfo app : appList) {
                if (app != null) app.isSelected = true;
            }
            notifyDataSetChanged();
        }

        void deselectAll() {
            for (AppInfo app : appList) {
                if (app != null) app.isSelected = false;
            }
            notifyDataSetChanged();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
            return new AppViewHolder(view);
        }

        /**
         * A null entry leaves the reused row as it was. Each bind replaces the click listener so
         * it toggles the AppInfo now at this position; the checkbox image is updated directly
         * without notifying the adapter.
         */
        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            AppInfo app = appList.get(position);
            if (app == null) return;

            holder.appIcon.setImageDrawable(app.icon != null ?
                    app.icon : holder.itemView.getContext().getDrawable(android.R.drawable.ic_menu_manage));
            holder.appName.setText(app.appName);
            holder.packageName.setText(app.packageName);
            holder.checkBox.setImageResource(app.isSelected ?
                    android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            holder.itemView.setOnClickListener(v -> {
                app.isSelected = !app.isSelected;
                holder.checkBox.setImageResource(app.isSelected ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            });
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        /**
         * Caches the four row views looked up once when the row view is created.
         */
        static class AppViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            TextView appName, packageName;
            ImageView checkBox;

            AppViewHolder(View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(R.id.app_icon);
                appName = itemView.findViewById(R.id.app_name);
                packageName = itemView.findViewById(R.id.package_name);
                checkBox = itemView.findViewById(R.id.check_box);
            }
        }
    }
}
