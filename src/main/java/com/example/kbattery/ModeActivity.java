/*
 * Offers four buttons that each send a fixed list of shell commands to a `sh` process started
 * through Shizuku, and streams that shell's output into an on-screen log. A click goes through
 * `handleModeButton`, which checks the manufacturer flag and a busy flag, stores the chosen mode
 * label in SharedPreferences and hands the command array to a `CommandRunner` on a single
 * background executor. The runner writes each array element to the shell's standard input. Two
 * reader threads copy stdout (plain) and stderr (red) back to the TextView by posting to the
 * main-thread Handler. A status dot shows Shizuku permission and binder state.
 */
package com.example.kbattery;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.Shizuku;

/**
 * The views, the busy flag and the Shizuku listener are touched only on the main thread.
 * Background work reaches the views only through `uiHandler` posts. The runner and the two reader
 * classes are non-static inner classes, so they use this activity's fields directly and keep the
 * activity reachable while they run.
 */
public class ModeActivity extends AppCompatActivity {
    private static final String TAG = "ModeActivity";
    private static final long COMMAND_TIMEOUT = 60000L;
    
    /**
     * Shows the prefix 当前模式： followed by the current mode label. Only `updateMode` writes it, so
     * it always matches the value last stored under `current_mode`.
     */
    private TextView tvCurrentMode;
    /**
     * Plain View used as a status dot. `updateShizukuState` picks one of three backgrounds for it:
     * gray when permission is missing or the check throws, red when permission is granted but the
     * binder does not answer, and `circle_background` when both checks pass.
     */
    private View ivModeIndicator;
    /**
     * The four mode buttons. `initButtonListeners` binds each one to a label string and to a
     * builder that returns its command array.
     */
    private Button btnPowerSaving, btnPerformance, btnDaily, btnDefault;
    /**
     * Busy flag that keeps runs from overlapping. It is set on the main thread in
     * `handleModeButton` and cleared by a post from the runner's finally block, so reads and
     * writes all happen on one thread and need no locking. For example, on a quick double tap the
     * second tap sees true and gets a toast instead of a second run.
     */
    private boolean isCommandExecuting = false;
    /**
     * Set once in `onCreate`, before any listener is attached. While it is false, every mode
     * button only shows the unsupported-device dialog, and no command is saved or sent.
     */
    private boolean isVivoDevice = false;
    /**
     * Log area for the shell. `InputGobbler` appends stdout lines as plain text and `ErrorGobbler`
     * appends stderr lines as red spans. It is cleared each time a click passes both guards in
     * `handleModeButton`.
     */
    private TextView tvOutput;
    /**
     * Wraps the log. Both readers call `fullScroll` on it after each appended line so the newest
     * output stays in view.
     */
    private ScrollView svOutput;
    /**
     * Bound to the main looper, so Runnables posted from the executor thread and the two reader
     * threads run on the UI thread, the only thread allowed to change views.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so `CommandRunner` instances run one after another, never side by
     * side. `shutdownNow` in `onDestroy` interrupts whatever runner is active.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Backed by the private file `app_preferences`. The key `current_mode` holds the last label
     * passed to `updateMode`. It must be assigned before `updateMode` is first called, because
     * that method writes through it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Setup order matters. Set the layout, decide the device flag, find the views that
     * `updateMode` touches, restore the saved mode, then find the buttons and wire their
     * listeners, and finally register for Shizuku permission results and paint the indicator.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        
        // Runs before any button gets a listener, so `isVivoDevice` is already decided when the
        // first click can reach `handleModeButton`.
        checkDeviceManufacturer();
        
        tvCurrentMode = findViewById(R.id.tv_current_mode);
        // Has to be found before `updateMode` on the restore line below: `updateMode` calls
        // `updateShizukuState`, which sets this view's background.
        ivModeIndicator = findViewById(R.id.iv_mode_indicator);
        svOutput = findViewById(R.id.sv_output);
        // The output views are found here, ahead of the two wrapping setters that configure the
        // TextView.
        tvOutput = findViewById(R.id.tv_output);

        // 多行显示并自动换行
        tvOutput.setHorizontallyScrolling(false);
        tvOutput.setSingleLine(false);

        // 初始化 SharedPreferences
        sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        // Falls back to the label 默认模式 when nothing is stored yet. On a first launch the header
        // therefore reads 当前模式：默认模式, the same label the default button saves.
        String savedMode = sharedPreferences.getString("current_mode", "默认模式");
        // Shows and re-stores the restored label and refreshes the status dot. It runs before the
        // buttons are found, which works because `updateMode` touches only the header, the
        // preferences and the indicator.
        updateMode(savedMode);

        btnPowerSaving = findViewById(R.id.btn_power_saving);
        btnPerformance = findViewById(R.id.btn_performance);
        btnDaily = findViewById(R.id.btn_daily);
        btnDefault = findViewById(R.id.btn_default);

        // Has to follow the four `findViewById` calls above, because `initButtonListeners`
        // dereferences all four button fields.
        initButtonListeners();
        // The listener field's initializer runs when the activity is constructed, before
        // `onCreate`, so the reference passed here is already non-null. The matching removal is in
        // `onDestroy`.
        Shizuku.addRequestPermissionResultListener(REQUEST_PERMISSION_RESULT_LISTENER);
        // Paints the indicator from the current Shizuku state now that the permission listener is
        // registered.
        updateShizukuState();
    }

    /**
     * Lowercases `Build.MANUFACTURER` and checks for the substring `vivo`. For example, "vivo"
     * gives true, while "Xiaomi" becomes "xiaomi", gives false, and triggers the unsupported
     * dialog.
     */
    private void checkDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        isVivoDevice = manufacturer.contains("vivo");
        if (!isVivoDevice) {
            // `onCreate` runs on the UI thread, and `runOnUiThread` called from that thread runs
            // the action at once rather than queuing it, so the dialog is built during `onCreate`.
            runOnUiThread(() -> showUnsupportedDeviceDialog());
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside or pressing back; only its single button
     * dismisses it. It appears at creation and again on every button press while `isVivoDevice` is
     * false.
     */
    private void showUnsupportedDeviceDialog() {
        new MaterialAlertDialogBuilder(this)
            .setTitle("设备不支持")
            .setMessage("当前设备不支持，请阅读手册！")
            .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
            .setCancelable(false)
            .show();
    }

    /**
     * Each lambda calls its builder when the click happens, so every click gets a new array. The
     * label string given here is the exact value that `updateMode` shows and stores.
     */
    private void initButtonListeners() {
        btnPowerSaving.setOnClickListener(v -> handleModeButton("省电模式", buildPowerSavingCommands()));
        btnPerformance.setOnClickListener(v -> handleModeButton("性能模式", buildPerformanceCommands()));
        btnDaily.setOnClickListener(v -> handleModeButton("日常模式", buildDailyCommands()));
        btnDefault.setOnClickListener(v -> handleModeButton("默认模式", buildDefaultCommands()));
    }

    /**
     * Returns a single-element array. The whole script is one Java string whose lines are joined
     * by `\n`, so `CommandRunner` sends it in one write with one 10 ms pause, and `sh` then runs
     * the embedded lines in order.
     */
    private String[] buildPowerSavingCommands() { // 省电
        // The script first deletes a set of keys with both streams sent to /dev/null, so keys that
        // are absent add nothing to the log. Then each put follows an echo that prints its label,
        // and those puts have no redirection, so any error text appears red. The quotes around the
        // two constants strings keep each comma-separated list a single argument. On the two
        // `setprop` lines, the text after `#` is a shell comment that `sh` ignores.
        return new String[]{
            "echo 续航脚本2.9启用中...\necho \"防冲突进行中...\"\n" +
            "settings delete global gamecube_update_competition_system > /dev/null 2>&1\n" +
            "settings delete secure extra_automatic_power_save_mode > /dev/null 2>&1\n" +
            "settings delete global user_absent_radios_off_for_small_battery_enabled > /dev/null 2>&1\n" +
            "settings delete global user_absent_touch_off_for_small_battery_enabled > /dev/null 2>&1\n" +
            "settings delete global forced_app_standby_for_small_battery_enabled > /dev/null 2>&1\n" +
            "settings delete global chained_battery_attribution_enabled > /dev/null 2>&1\n" +
            "settings delete system enable_vivopowersave_test > /dev/null 2>&1\n" +
            "settings delete system battery_life_protect_enabled > /dev/null 2>&1\n" +
            "settings delete secure vivo_career_mode_healthy_prolonged_charging_toggle_state > /dev/null 2>&1\n" +
            "settings delete system power_sleep_mode_enabled > /dev/null 2>&1\n" +
            "settings delete system SLEEP_NOTIFY_PAD > /dev/null 2>&1\n" +
            "settings delete secure adaptive_sleep > /dev/null 2>&1\n" +
            "settings delete system vivo_pem_input_no_input_duration_exceed_speed_up > /dev/null 2>&1\n" +
            "settings delete system vivo_pem_motion_motionless_speed_up > /dev/null 2>&1\n" +
            "settings delete system power_save_type_powersave > /dev/null 2>&1\n" +
            "settings delete system extreme_powersave_mode > /dev/null 2>&1\n" +
            "settings delete global low_power_mode > /dev/null 2>&1\n" +
            "settings delete global low_power_mode_opened > /dev/null 2>&1\n" +
            "settings delete global low_power_standby_enabled > /dev/null 2>&1\n" +
            "settings delete global low_power_standby_active_during_maintenance > /dev/null 2>&1\n" +
            "settings delete global extra_low_power > /dev/null 2>&1\n" +
            "settings delete global dynamic_power_savings_enabled > /dev/null 2>&1\n" +
            "settings delete global sys_uidcpupower > /dev/null 2>&1\n" +
            "settings delete system game_cube_gpu_mode > /dev/null 2>&1\n" +
            "settings delete global cached_apps_freezer > /dev/null 2>&1\n" +
            "settings delete secure bbk_power_assistant > /dev/null 2>&1\n" +
            "device_config delete activity_manager_native_boot use_freezer > /dev/null 2>&1\n" +
            "device_config delete activity_manager_native_boot low_power_mode > /dev/null 2>&1\n" +
            "device_config delete runtime_native_boot preload_essential_only > /dev/null 2>&1\n" +
            "device_config delete system_performance com.android.internal.os.legacy_preload_on_demand > /dev/null 2>&1\n" +
            "device_config delete runtime_native_boot iorap_perfetto_optimize_power > /dev/null 2>&1\n" +
            "cmd jobscheduler enable-flex-policy > /dev/null 2>&1\n" +
            "cmd jobscheduler cache-config-changes on > /dev/null 2>&1\n" +
            "settings delete global battery_saver_constants > /dev/null 2>&1\n" +
            "settings delete global device_idle_constants > /dev/null 2>&1\n" +
            "settings delete global doze_enabled > /dev/null 2>&1\n" +
            "setprop debug.hwui.renderer \"\" > /dev/null 2>&1  # 补充空值参数\n" +
            "setprop debug.renderengine.backend \"\" > /dev/null 2>&1  # 补充空值参数\n" +
            "settings put global gamecube_update_competition_system 0\n" +
            "echo \"删除可能存在的极端省电模式设置\"\n" +
            "settings delete system extreme_powersave_mode\n" +
            "echo \"删除可能存在的自适应睡眠设置\"\n" +
            "settings delete secure adaptive_sleep\n" +
            "echo \"开启电池寿命保护\"\n" +
            "settings put system battery_life_protect_enabled 1\n" +
            "echo \"开启vivo健康充电模式\"\n" +
            "settings put secure vivo_career_mode_healthy_prolonged_charging_toggle_state 1\n" +
            "echo \"启用电源睡眠模式\"\n" +
            "settings put system power_sleep_mode_enabled 1\n" +
            "echo \"设置省电类型为省电模式\"\n" +
            "settings put system power_save_type_powersave 1\n" +
            "echo \"开启超低功耗模式\"\n" +
            "settings put global extra_low_power 1\n" +
            "echo \"开启低电量模式\"\n" +
            "settings put global low_power_mode 1\n" +
            "echo \"标记低电量模式已开启\"\n" +
            "settings put global low_power_mode_opened 1\n" +
            "echo \"启用低电量待机模式\"\n" +
            "settings put global low_power_standby_enabled 1\n" +
            "echo \"在维护期间激活低电量待机\"\n" +
            "settings put global low_power_standby_active_during_maintenance 1\n" +
            "echo \"设置CPU为省电模式\"\n" +
            "settings put global sys_uidcpupower powersave\n" +
            "echo \"设置GPU为省电模式\"\n" +
            "settings put system game_cube_gpu_mode powersave\n" +
            "echo \"启用缓存应用冻结功能\"\n" +
            "settings put global cached_apps_freezer enabled\n" +
            "echo \"开启打盹模式\"\n" +
            "settings put global doze_enabled 1\n" +
            "echo \"开启动态省电功能\"\n" +
            "settings put global dynamic_power_savings_enabled 1\n" +
            "echo \"启用运动无操作加速省电\"\n" +
            "settings put system vivo_pem_motion_motionless_speed_up 1\n" +
            "echo \"启用输入无操作超时加速省电\"\n" +
            "settings put system vivo_pem_input_no_input_duration_exceed_speed_up 1\n" +
            "echo \"关闭电源监控\"\n" +
            "settings put system powermonitor 0\n" +
            "echo \"重置PEM省电模式状态\"\n" +
            "settings put system pempsmstate 0\n" +
            "echo \"重置PEM性能模式状态\"\n" +
            "settings put system pemMonsterState 0\n" +
            "echo \"设置系统电源模式类型为省电\"\n" +
            "settings put secure system_property_power_mode_type 0\n" +
            "echo \"设置省电类型为基础省电\"\n" +
            "settings put secure power_save_type 0\n" +
            "echo \"设置系统省电类型为基础省电\"\n" +
            "settings put system power_save_type 0\n" +
            "echo \"开启链式电池归因\"\n" +
            "settings put global chained_battery_attribution_enabled 1\n" +
            "echo \"对小电池启用强制应用待机\"\n" +
            "settings put global forced_app_standby_for_small_battery_enabled 1\n" +
            "echo \"小电池用户离开时关闭触摸\"\n" +
            "settings put global user_absent_touch_off_for_small_battery_enabled 1\n" +
            "echo \"开启额外自动省电模式\"\n" +
            "settings put secure extra_automatic_power_save_mode 1\n" +
            "echo \"小电池用户离开时关闭收音机\"\n" +
            "settings put global user_absent_radios_off_for_small_battery_enabled 1\n" +
            "echo \"配置电池保护程序常量（禁用动画、振动，启用快速打盹等）\"\n" +
            "settings put global battery_saver_constants \"datasayer_disabled=false,disable_animation=true,vibration_disabled=true,disable_vibration=true,force_all_apps_standby=true,enable_quick_doze=true,animation_disabled=true,enable_datasayer=true,quick_doze_enabled=true,force_background_check=true,advertise_is_enabled\"\n" +
            "echo \"配置设备空闲常量（调整空闲时间、维护周期等）\"\n" +
            "settings put global device_idle_constants \"inactive_to=1800000,motion_inactive_to=900000,light_after_inactive_to=150000,light_pre_idle_to=300000,light_max_idle_to=432000000,light_idle_to=360000000,light_idle_factor=8,light_idle_maintenance_max_budget=500,light_idle_maintenance_min_budget=200,min_light_maintenance_time=500,min_time_to_alarm=300000\"\n" +
            "echo \"开启活动管理器低电量模式\"\n" +
            "device_config put activity_manager_native_boot low_power_mode true\n" +
            "echo \"启用活动管理器冻结功能\"\n" +
            "device_config put activity_manager_native_boot use_freezer true\n" +
            "echo \"完毕\"\n"
        };
    }

    /**
     * Holds one command per element, so each element gets its own write, flush and 10 ms pause.
     * `is_game_mode` is written twice, first 1 and later 0, and since the shell runs lines in
     * order, the key ends at 0.
     */
    private String[] buildPerformanceCommands() {//性能
        // None of these lines redirect output, so everything each command prints on stdout or
        // stderr reaches the log, interleaved with the echo labels.
        return new String[]{
            "settings put system is_game_mode 1",
            "echo 开启游戏加速",
            "settings put global ro.surface_flinger.max_frame_buffer_acquired_buffers null",
            "echo 开启SurfaceFlinger缓冲区",
            "settings put system call_log 0",
            "echo 关闭全局数据日志",
            "settings put system enable_gpu_debug_layers 0",
            "echo 关闭GPU调试层",
            "echo 关闭游戏引擎负优化",
            "settings put global activity_starts_logging_enabled 0",
            "echo 关闭GPU调试日志",
            "settings put system vtouch_switch -1",
            "echo 优化游戏触控",
            "settings put system pointer_speed 7",
            "echo 设置指针速度为7",
            "settings put system is_game_mode 0",
            "echo 开启极致性能模式",
            "settings put global hwui.disable_vsync true",
            "echo 关闭垂直同步",
            "echo 确认关闭负优化",
            "settings put global ro.sf.disable_triple_buffer 1",
            "echo 优化网络速率与补帧",
            "settings put secure auto_default_slopeBr null",
            "echo 降低触摸延迟",
            "settings put global ro.surface_flinger.set_touch_timer_ms 0",
            "echo 开启GPU加速",
            "settings put global sys_uidcpupower conservative",
            "echo 设CPU电源管理为保守模式",
            "settings put global cpu_sched_opt conservative",
            "echo 设CPU调度为保守策略",
            "echo 完成"
        };
    }

    /**
     * Holds one command per element. `sleep 2` near the start makes the shell wait two seconds
     * before any settings change, and that wait happens after the writes, inside the shell. The
     * percentage echoes (20%, 50%, 75%, 90%, 100%) are fixed lines placed in the list, not counts
     * of finished commands.
     */
    private String[] buildDailyCommands() { // 日用
        // The `> /dev/null` suffix without `2>&1` hides only stdout, so error text from these
        // commands still reaches `ErrorGobbler` and shows red. The word `default_value` is passed
        // to `settings put` as a literal value. The final-stage puts have no redirection, so their
        // stdout appears as well. The array ends with a trailing comma, which Java allows in an
        // array initializer.
        return new String[]{
            // 初始化设置
            "echo 防冲突进行中...",
            "sleep 2",
            "echo 开始执行初始化设置...",
            "settings put secure adaptive_sleep default_value > /dev/null",
            "echo 已设置adaptive_sleep为默认值",
            "settings put secure icon_blacklist default_value > /dev/null",
            "echo 已重置图标黑名单为默认值",
            "settings put secure enable_bg_activity_feature 0 > /dev/null",
            "echo 已关闭后台活动功能",
            "settings put global cached_apps_freezer default_value > /dev/null",
            "echo 已重置缓存应用冻结设置",
            "settings put global activity_starts_logging_enabled 1 > /dev/null",
            "echo 已开启活动启动日志",
            "settings put global ecg_disable_logging 1 > /dev/null",
            "echo 已关闭ECG日志",
            "settings put global app_memory_compression 0 > /dev/null",
            "echo 已关闭内存压缩",
            "settings put global persist.sys.purgeable_assets 0 > /dev/null",
            "echo 已关闭可清理资源功能",
            "settings put global adaptive_battery_management_enabled 0 > /dev/null",
            "echo 已关闭自适应电池管理",
            "settings put global debug.gralloc.enable_fb_ubwc 0 > /dev/null",
            "echo 已禁用帧缓冲压缩",
            "settings put global ro.config.hw_fast_dormancy 0 > /dev/null",
            "echo 已关闭快速休眠",
            "settings put global ro.config.hw_power_saving false > /dev/null",
            "echo 已关闭硬件省电模式",
            "settings put global ro.config.hw_quickpoweron false > /dev/null",
            "echo 已关闭快速开机",
            "settings put global block_untrusted_touches 1 > /dev/null",
            "echo 已开启不信任触摸事件拦截",
            "settings put global ro.surface_flinger.max_frame_buffer_acquired_buffers default_value > /dev/null",
            "echo 已重置帧缓冲获取上限",
            "settings put global ro.sf.disable_triple_buffer 0 > /dev/null",
            "echo 已启用三重缓冲",
            "settings put global backend_priority_standby default_value > /dev/null",
            "echo 已重置后台优先级待机设置",
            "settings put global backend_standby_ondemand_policy default_value > /dev/null",
            "echo 已重置后台按需策略",
            "settings put global standby_power_saving_enabled 0 > /dev/null",
            "echo 已关闭待机省电",
            "settings put global standby_battery_saving_enabled 0 > /dev/null",
            "echo 已关闭待机电池保护",
            "settings put global game_mode_temperature_control 0 > /dev/null",
            "echo 已关闭游戏模式温控",
            "settings put global hwui.disable_vsync false > /dev/null",
            "echo 已启用垂直同步",
            "settings put system call_log 1 > /dev/null",
            "echo 已开启通话日志记录",
            "settings put system block_untrusted_touches 1 > /dev/null",
            "echo 已开启系统级不信任触摸拦截",
            "settings put system CPU.low_power_mode 0 > /dev/null",
            "echo 已关闭CPU低功耗模式",
            "settings put system GPU.low_power_mode 0 > /dev/null",
            "echo 已关闭GPU低功耗模式",
            "setprop debug.enable.wl_log 1 > /dev/null",
            "echo 已开启无线日志调试",
            "echo 日用流畅脚本已启动，请稍等...",
            
            // 清理设置
            "echo 开始清理游戏相关冗余属性...",
            
            // 核心游戏性能模块清理
            "settings delete system vivo_game_ray_tracing > /dev/null",
            "settings delete system vivo_falcon_graphics_engine > /dev/null",
            "settings delete system accessibility_ethernet_connected > /dev/null",
            "settings delete system carrier_wifi_network > /dev/null",
            "settings delete system smart_more_wifi_accelerate > /dev/null",
            "settings delete system vivo_intercom_enabled > /dev/null",
            "settings delete system vivo_intercom_install_tips_enabled > /dev/null",
            "settings delete system disable_game_default_frame_rate > /dev/null",
            "settings delete system game_turbo_enabled > /dev/null",
            "settings delete system center_turbo_enabled > /dev/null",
            "settings delete system network_turbo_enabled > /dev/null",
            "settings delete system cooling_turbo_enabled > /dev/null",
            "settings delete system ai_turbo_enabled > /dev/null",
            "settings delete system artpp_compilation_enhancement_enabled > /dev/null",
            "settings delete system network_optimization_button > /dev/null",
            "settings delete system vivo_about_phone_self_innovate_esport_chip_q1_desc > /dev/null",
            "settings delete system vivo_origin_chip_supercomputing_intelligent_display_desc > /dev/null",
            "settings delete system vivo_virtual_graphics_card_with_ic_chip_desc > /dev/null",
            "settings delete system vivo_compositing_rendering_accelerator > /dev/null",
            "settings delete system vivo_vsr_game_super_resolution > /dev/null",
            "settings delete system vivo_graphic_multithreading > /dev/null",
            "settings delete system vivo_graphics_pre_rendering > /dev/null",
            
            "echo 20%",
            "echo 继续清理系统冗余配置...",
            
            // 图形引擎相关配置
            "settings delete system vivo_falcon_graphic_engine > /dev/null",
            "settings delete system smart_battery_manager > /dev/null",
            "settings delete system high_screen_refresh_rate > /dev/null",
            "settings delete system vivo_adaptive_sliding_frame_change > /dev/null",
            "settings delete system vivo_rapid_respond_dynamic_effects_schem > /dev/null",
            "settings delete system vivo_rapid_dynamic_effects_engine > /dev/null",
            "settings delete system vivo_fast_motion_effect_engine > /dev/null",
            "settings delete system vivo_ipc_dynamic_effects_fusion > /dev/null",
            "settings delete system vivo_graphic_links_collaboration_engine > /dev/null",
            "settings delete system vivo_v_sync_frame_sync > /dev/null",
            
            // 电池管理相关
            "settings delete system upside_down_lite_battery_setting > /dev/null",
            "settings delete system upside_down_lite_battery_service > /dev/null",
            "settings delete system endurance_power_saving > /dev/null",
            "settings delete system endurance_power_saving_mode_turned > /dev/null",
            "settings delete system tare_modifiers_subfactors > /dev/null",
            "settings delete system optimize_charge_stop_battery > /dev/null",
            "settings delete system optimize_charge_switch > /dev/null",
            
            // 文本子项清理
            "settings delete system vivo_falcon_graphics_engine_title > /dev/null",
            "settings delete system vivo_fast_motion_effect_engine_title > /dev/null",
            "settings delete system network_turbo_title > /dev/null",
            "settings delete system fast_charge_title > /dev/null",
            "settings delete system cooling_turbo_title > /dev/null",
            "settings delete system center_turbo_title > /dev/null",
            "settings delete system artpp_compilation_enhancement_title > /dev/null",
            "settings delete system vivo_vsync_frame_sync_title > /dev/null",
            "settings delete system super_resolution_setting_content > /dev/null",
            "settings delete system super_resolution_open > /dev/null",
            "settings delete system optimize_super_resolution_message > /dev/null",
            "settings delete system optimize_frame_interpolation_super_resolution_message > /dev/null",
            "settings delete system game_super_resolution > /dev/null",
            "settings delete system game_super_hd_engine_title > /dev/null",
            
            // 超分辨率技术相关
            "settings delete system game_super_hd_engine_msg_new > /dev/null",
            "settings delete system vivo_game_super_resolution_title > /dev/null",
            "settings delete system vivo_display_enhance_video_super_resolution_title > /dev/null",
            "settings delete system memc_and_super_resolution_title > /dev/null",
            "settings delete system ultra_clear_picture_quality > /dev/null",
            "settings delete system screen_resolution_mode_qhd_explain > /dev/null",
            "settings delete system vivo_screen_application_refresh_strategy > /dev/null",
            "settings delete system vivo_screen_application_refresh_fixed_title > /dev/null",
            "settings delete system cloud_inspect_powersaving_suggest > /dev/null",
            "settings delete system power_saving_topspeed_setting > /dev/null",
            "settings delete system temperature_rise > /dev/null",
            "settings delete system smart_fever_strategy_title > /dev/null",
            "settings delete system frame_temperature_adaptation_title > /dev/null",
            "settings delete system screen_resolution_window_desc > /dev/null",
            
            // 游戏优化相关
            "settings delete system game_gpu_fusion_des > /dev/null",
            "settings delete system electronic_sports_mode_explanation > /dev/null",
            "settings delete system competition_mode_desc > /dev/null",
            "settings delete system competition_mode_anti_miss > /dev/null",
            "settings delete system mip_lod_bias_tip > /dev/null",
            "settings delete system texture_quality_tip > /dev/null",
            "settings delete system gamemode_info_notify_disappear > /dev/null",
            "settings delete system enhanced_mode_plus > /dev/null",
            "settings delete system enhanced_mode > /dev/null",
            "settings delete system smart_performance_optimization_title > /dev/null",
            "settings delete system hawkeye_display_enhancement > /dev/null",
            "settings delete system hawkeye_display > /dev/null",
            "settings delete system hdr_display_enhancement > /dev/null",
            
            // 音效和充电相关
            "settings delete system game_custom_sound_title > /dev/null",
            "settings delete system custom_sound_effects > /dev/null",
            "settings delete system direct_charge_title > /dev/null",
            "settings delete system direct_charge_open > /dev/null",
            "settings delete system direct_charge > /dev/null",
            "settings delete system eye_care_on_toast > /dev/null",
            "settings delete system eye_care > /dev/null",
            "settings delete system turbo_equip_self_chip > /dev/null",
            "settings delete system settings_preference_self_chip > /dev/null",
            "settings delete system turbo_game_has_started > /dev/null",
            "settings delete system reverse_wireless_charge > /dev/null",
            "settings delete system intelligent_temperature_adjustment_title > /dev/null",
            
            // 触控优化相关
            "settings delete system game_manipulation_super_touch > /dev/null",
            "settings delete system game_manipulation_super_touch_des > /dev/null",
            "settings delete system touch_screen_optimization_title > /dev/null",
            "settings delete system search_keyword_touch > /dev/null",
            "settings delete system search_keyword_touch_response > /dev/null",
            "settings delete system gamemode_image_title_touch_optimized > /dev/null",
            "settings delete system sampling_rate_text > /dev/null",
            
            // 键盘与帧率控制
            "settings delete system keyboard_open_des_no_touchpad > /dev/null",
            "settings delete system game_fps_power_consumption > /dev/null",
            "settings delete system ultra_high_frame_rate > /dev/null",
            "settings delete system high_fps_mode > /dev/null",
            
            // stm32l011相关温度参数
            "settings delete system stm32l011_direct_adapter_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_usb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_pcb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_lcm_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_adapter_temp > /dev/null",
            "settings delete system board_temp > /dev/null",
            "settings delete system battery_temperature > /dev/null",
            "settings delete system battery_temp > /dev/null",
            "settings delete system cpu_temperature > /dev/null",
            "settings delete system boost_frame_rate > /dev/null",
            
            // 界面和操作相关
            "settings delete system gamemode_startup_window_slogan_oversea > /dev/null",
            "settings delete system game_open_curved_touch > /dev/null",
            "settings delete system game_mapper_open > /dev/null",
            "settings delete system game_manipulation_sensitivity > /dev/null",
            
            "echo 50%",
            "echo 正在清理剩余系统配置...",
            // 触控相关配置
            "settings delete system game_manipulation_support_touch > /dev/null",
            "settings delete system game_manipulation_support_touch_and_gyroscope > /dev/null",
            "settings delete system game_manipulation_super_touch > /dev/null",
            "settings delete system vivo_rapid_respond_dynamic_effects_schema > /dev/null",
            "settings delete system vivo_rapid_dynamic_effects_engine > /dev/null",
            "settings delete system vivo_fast_motion_effect_engine > /dev/null",
            "settings delete system vivo_ipc_dynamic_effects_fusion > /dev/null",
            "settings delete system vivo_graphic_links_collaboration_engine > /dev/null",
            "settings delete system vivo_v_sync_frame_sync > /dev/null",
            "settings delete system game_turbo_enabled > /dev/null",
            
            "settings delete system center_turbo_enabled > /dev/null",
            "settings delete system network_turbo_enabled > /dev/null",
            "settings delete system is_network_enhancement_enable > /dev/null",
            "settings delete system cooling_turbo_enabled > /dev/null",
            "settings delete system ai_turbo_enabled > /dev/null",
            "settings delete system artpp_compilation_enhancement_enabled > /dev/null",
            "settings delete system network_optimization_button > /dev/null",
            "settings delete system vivo_about_phone_self_innovate_esport_chip_q1_desc > /dev/null",
            "settings delete system vivo_origin_chip_supercomputing_intelligent_display_desc > /dev/null",
            "settings delete system vivo_virtual_graphics_card_with_ic_chip_desc > /dev/null",
            "settings delete system vivo_compositing_rendering_accelerator > /dev/null",
            "settings delete system vivo_vsr_game_super_resolution > /dev/null",
            "settings delete system vivo_graphic_multithreading > /dev/null",
            "settings delete system vivo_graphics_pre_rendering > /dev/null",
            "settings delete system vivo_falcon_graphic_engine > /dev/null",
            "settings delete system vivo_gamethermal_switch > /dev/null",
            
            // 温度控制相关
            "settings delete system temp_cooling_down > /dev/null",
            "settings delete system temp_after_cool_tips > /dev/null",
            "settings delete system main_tools_cool_down > /dev/null",
            "settings delete system phone_cooling_close_app > /dev/null",
            "settings delete system phone_cooling_cpu > /dev/null",
            "settings delete system phone_cooling_tip > /dev/null",
            "settings delete global wlan_device_temp_state > /dev/null",
            "settings delete system stm32l011_direct_adapter_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_usb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_pcb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_lcm_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_adapter_temp > /dev/null",
            "settings delete system board_temp > /dev/null",
            "settings delete system battery_temperature > /dev/null",
            "settings delete system battery_temp > /dev/null",
            "settings delete system cpu_temperature > /dev/null",
            
            // 配置清理
            "settings delete system system_optimise_tactics > /dev/null",
            "settings delete system app_depth_optimization > /dev/null",
            "settings delete system ultra_high_frame_rate > /dev/null",
            "settings delete system original_frame_rate > /dev/null",
            "settings delete system vivo_screen_application_refresh_strategy > /dev/null",
            "settings delete system vivo_screen_application_refresh_fixed > /dev/null",
            "settings delete system accessibility_ethernet_connected > /dev/null",
            "settings delete system carrier_wifi_network > /dev/null",
            "settings delete system smart_more_wifi_accelerate > /dev/null",
            "settings delete system smart_battery_manager > /dev/null",
            "settings delete system high_screen_refresh_rate > /dev/null",
            "settings delete system vivo_adaptive_sliding_frame_change > /dev/null",
            
            // Global配置清理
            "settings delete global vivo_falcon_graphics_engine > /dev/null",
            "settings delete global vivo_fast_motion_effect_engine > /dev/null",
            "settings delete global network_turbo > /dev/null",
            "settings delete system is_network_enhancement_enable > /dev/null",
            "settings delete global fast_charge > /dev/null",
            "settings delete global cooling_turbo > /dev/null",
            "settings delete global center_turbo > /dev/null",
            "settings delete global warmingartpp_compilation_enhancement > /dev/null",
            "settings delete global vivo_vsync_frame_sync > /dev/null",
            "settings delete global super_resolution_setting_content > /dev/null",
            "settings delete global super_resolution_open > /dev/null",
            "settings delete system optimize_super_resolution_message > /dev/null",
            "settings delete system optimize_frame_interpolation_super_resolution_message > /dev/null",
            "settings delete system game_super_resolution > /dev/null",
            "settings delete system game_super_hd_engine > /dev/null",
            "settings delete global game_super_hd_engine_msg_new > /dev/null",
            "settings delete global vivo_game_super_resolution > /dev/null",
            "settings delete global vivo_display_enhance_video_super_resolution > /dev/null",
            "settings delete global memc_and_super_resolution > /dev/null",
            "settings delete global ultra_clear_picture_quality > /dev/null",
            "settings delete global screen_resolution_mode_qhd_explain > /dev/null",
            "settings delete global vivo_screen_application_refresh_strategy > /dev/null",
            "settings delete global vivo_screen_application_refresh_fixed > /dev/null",
            "settings delete global cloud_inspect_powersaving_suggest > /dev/null",
            "settings delete global power_saving_topspeed_setting > /dev/null",
            "settings delete global temperature_rise > /dev/null",
            "settings delete global smart_fever_strategy > /dev/null",
            "settings delete global frame_temperature_adaptation > /dev/null",
            "settings delete global intf_allow_high_temperature_protect_switch > /dev/null",
            "settings delete global disable_high_temperature_protect > /dev/null",
            "settings delete global screen_resolution_window_desc > /dev/null",
            "settings delete global game_gpu_fusion_des > /dev/null",
            "settings delete system electronic_sports_mode_explanation > /dev/null",
            "settings delete system competition_mode_desc > /dev/null",
            "settings delete system competition_mode_anti_miss > /dev/null",
            "settings delete system mip_lod_bias_tip > /dev/null",
            "settings delete system texture_quality_tip > /dev/null",
            "settings delete global enhanced_mode_plus > /dev/null",
            "settings delete system enhanced_mode > /dev/null",
            "settings delete system hawkeye_display_enhancement > /dev/null",
            "settings delete system hawkeye_display > /dev/null",
            "settings delete system hdr_display_enhancement > /dev/null",
            "settings delete system game_custom_sound > /dev/null",
            "settings delete system custom_sound_effects > /dev/null",
            "settings delete global upside_down_lite_battery_setting > /dev/null",
            "settings delete global upside_down_lite_battery_service > /dev/null",
            "settings delete system direct_charge > /dev/null",
            "settings delete global direct_charge_open > /dev/null",
            "settings delete system eye_care_on_toast > /dev/null",
            "settings delete system eye_care > /dev/null",
            "settings delete system turbo_equip_self_chip > /dev/null",
            "settings delete system settings_preference_self_chip > /dev/null",
            "settings delete system turbo_game_has_started > /dev/null",
            "settings delete global reverse_wireless_charge > /dev/null",
            "settings delete global intelligent_temperature_adjustment > /dev/null",
            "settings delete global sampling_rate_text > /dev/null",
            
            "echo 75%",
            "echo 正在执行系统性能优化...",
            "settings delete global keyboard_open_des_no_touchpad > /dev/null",
            "settings delete system game_fps_power_consumption > /dev/null",
            "settings delete system ultra_high_frame_rate > /dev/null",
            "settings delete system high_fps_mode > /dev/null",
            "settings delete system stm32l011_direct_adapter_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_usb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_pcb_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_lcm_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_temp > /dev/null",
            "settings delete system stm32l011_direct_battery_conn_temp > /dev/null",
            "settings delete system stm32l011_direct_adapter_temp > /dev/null",
            "settings delete system board_temp > /dev/null",
            "settings delete system battery_temperature > /dev/null",
            "settings delete system battery_temp > /dev/null",
            "settings delete system cpu_temperature > /dev/null",
            "settings delete system zram > /dev/null",
            "settings delete system lge.proximity.delay > /dev/null",
            "settings delete system sys_uidcpupower > /dev/null",
            "settings delete system lcm_highbrightness_float > /dev/null",
            "settings delete system vendor.media.video.frc.support > /dev/null",
            "settings delete system scroll_friction > /dev/null",
            "settings delete system touch_chip_enhancement > /dev/null",
            "settings delete system touch.presure.scale > /dev/null",
            "settings delete system multi_press_timeout > /dev/null",
            "settings delete system pointer_speed > /dev/null",
            "settings delete system pointer_speed > /dev/null",
            "settings delete system pointer_location_sampling_rate > /dev/null",
            "settings delete system surface_flinger.touch_property_rate > /dev/null",
            "settings delete system touch_chip_enhancement > /dev/null",
            "settings delete system pem_ddc_open_game_list > /dev/null",
            "settings delete system iqoo_game_mode_touch_reaction > /dev/null",
            "settings delete system game_touch_sampling_rate > /dev/null",
            "settings delete system game_touch_sampling_rate > /dev/null",
            "settings delete system gamemode > /dev/null",
            "settings delete system game_fps > /dev/null",
            "settings delete system game_mode_frame_rate > /dev/null",
            "settings delete system frame_rate_limi > /dev/null",
            "settings delete system min_refresh_rate > /dev/null",
            "settings delete system gamewatch_game_target_fps > /dev/null",
            "settings delete system power_save_type_performance > /dev/null",
            "settings delete system power_save_type_performance > /dev/null",
            "settings delete system zram > /dev/null",
            "settings delete system lge.proximity.delay > /dev/null",
            "settings delete system sys_uidcpupower > /dev/null",
            "settings delete system lcm_highbrightness_float > /dev/null",
            "settings delete system vendor.media.video.frc.support > /dev/null",
            "settings delete system touch_chip_enhancement > /dev/null",
            "settings delete system touch.presure.scale > /dev/null",
            "settings delete system multi_press_timeout > /dev/null",
            "settings delete system pointer_location_sampling_rate > /dev/null",
            
            "echo 90%",
            "echo 正在执行最终优化配置...",
            "settings delete system surface_flinger.touch_property_rate > /dev/null",
            "settings delete system accelerometer_sampling_rate > /dev/null",
            "settings delete system ai_turbo > /dev/null",
            "settings delete system pem_ddc_open_game_list > /dev/null",
            "settings delete system high_performance > /dev/null",
            "settings delete system qcom_perf_mode > /dev/null",
            "settings delete system power_save_type > /dev/null",
            "settings delete system game_plus_mode_key > /dev/null",
            "settings delete system iqoo_game_mode_touch_reaction > /dev/null",
            "settings delete system game_touch_sampling_rate > /dev/null",
            "settings delete system gamemode > /dev/null",
            "settings delete system game_use_dynamic_fps > /dev/null",
            "settings delete system gamewatch_game_target_fps > /dev/null",
            "settings delete system power_save_type_performance > /dev/null",
            "settings delete system game_fps > /dev/null",
            "settings delete system game_mode_frame_rate > /dev/null",
            "settings delete system frame_rate_limit > /dev/null",
            "settings delete system min_refresh_rate > /dev/null",
            
            // 最终优化阶段
            "echo 正在应用最终配置...",
            "settings put system is_game_mode 0",
            "echo 已关闭游戏模式",
            "settings put global persist.sys.use_dithering 1",
            "echo 已开启抖动显示",
            "settings put global debug.sf.high_fps_early_gl_phase_offset_ns 1",
            "echo 已优化高帧率相位偏移",
            "settings put secure iqoo_game_mode_touch_reaction_level 10",
            "echo 已设置触摸反应等级为10",
            "settings put global enable_gpu_debug_layers 0",
            "echo 已关闭GPU调试层",
            "settings put system debug.composition.type dyn",
            "echo 已设置动态合成类型",
            "settings put system persist.sys.purgeable_assets 0",
            "echo 已关闭可清理资源",
            "settings put secure cached_apps_freezer device_enabled",
            "echo 已启用应用冻结",
            "settings put secure refresh_rate_mode 120",
            "echo 已设置刷新率为120Hz",
            "settings put system vivo_gamethermal_switch 0",
            "echo 已关闭游戏温控开关",
            "settings put global sys_uidcpupower null",
            "echo 已重置CPU功耗模式",
            "settings put global debug.sf.latch_unsignaled 0",
            "echo 已关闭未信号锁存",
            "settings put global app_standby_enabled 1",
            "echo 已启用应用待机",
            "settings put system vtouch_switch 0",
            "echo 已关闭虚拟触摸",
            "settings put global accelerated_enabled_for_all 1",
            "echo 已启用全局加速",
            "settings put global debug.cpurend.vsync false",
            "echo 已关闭CPU渲染垂直同步",
            "echo 100%",
            "echo",
            "echo 优化完成，系统已应用日用流畅配置！",
        };
    }

    /**
     * Mostly deletes, covering keys that the other builders write, such as `is_game_mode` and
     * `pointer_speed` from the performance list and `battery_saver_constants` and
     * `device_idle_constants` from the power-saving script. Most deletes send stdout, and often
     * stderr, to /dev/null.
     */
    private String[] buildDefaultCommands() {//默认
        // Order decides the final state. `cached_apps_freezer` is first put to disabled and later
        // deleted, and `use_freezer` is put to false and later deleted, so both end up absent. One
        // element near the end joins many lines with `\n` and is sent in a single write. The
        // trailing numbered `//` remarks are Java comments and never reach the shell.
        return new String[]{
            "echo 还原中...",
            "settings delete system is_game_mode >/dev/null 2>&1",
            "settings delete global ro.surface_flinger.max_frame_buffer_acquired_buffers >/dev/null 2>&1",
            "settings delete system call_log >/dev/null 2>&1",
            "settings delete system enable_gpu_debug_layers >/dev/null 2>&1",
            "settings delete global activity_starts_logging_enabled >/dev/null 2>&1",
            "settings delete system vtouch_switch >/dev/null 2>&1",
            "settings delete system pointer_speed >/dev/null 2>&1",
            "settings delete system is_game_mode >/dev/null 2>&1",
            "settings delete global hwui.disable_vsync >/dev/null 2>&1",
            "settings delete global ro.sf.disable_triple_buffer >/dev/null 2>&1",
            "settings delete secure auto_default_slopeBr >/dev/null 2>&1",
            "settings delete global ro.surface_flinger.set_touch_timer_ms >/dev/null 2>&1",
            "settings delete global sys_uidcpupower >/dev/null 2>&1",
            "settings delete global cpu_sched_opt >/dev/null 2>&1",
            "settings delete secure icon_blacklist >/dev/null 2>&1",
            "settings put global cached_apps_freezer disabled",
            "settings delete global hwui.disable_vsync >/dev/null 2>&1",
            "settings delete global backend_standby_powersave_policy >/dev/null 2>&1",
            "settings delete global standby_battery_saving_enabled >/dev/null 2>&1",
            "settings delete global forced_app_standby_for_small_battery_enabled >/dev/null 2>&1",
            "settings delete global standby_power_saving_enabled >/dev/null 2>&1",
            "settings delete secure adaptive_sleep >/dev/null 2>&1",
            "settings delete global app_standby_enabled >/dev/null 2>&1",
            "settings delete system power_sleep_mode_enabled >/dev/null 2>&1",
            "settings delete system call_log >/dev/null 2>&1",
            "settings delete global activity_starts_logging_enabled >/dev/null 2>&1",
            "settings delete global ecg_disable_logging >/dev/null 2>&1",
            "settings delete global sys_uidcpupower >/dev/null 2>&1",
            "settings delete global sys_uidgpupower >/dev/null 2>&1",
            "settings delete system game_cube_cpu_mode >/dev/null 2>&1",
            "settings delete system cpu_working_mode_set >/dev/null 2>&1",
            "settings delete system game_cube_gpu_mode >/dev/null 2>&1",
            "settings delete system gpu_working_mode_set >/dev/null 2>&1",
            "dumpsys deviceidle disable >/dev/null",
            "settings delete global battery_saver_constants >/dev/null 2>&1",
            "settings delete global device_idle_constants >/dev/null 2>&1",
            "settings delete global hwui.use_skia >/dev/null 2>&1",
            "settings delete global debug.hwui.renderer >/dev/null 2>&1",
            "settings delete secure bbk_power_assistant >/dev/null 2>&1",
            "settings delete system nightpearl_is_showing >/dev/null 2>&1",
            "settings delete global ro.ril.disable.power.collapse >/dev/null 2>&1",
            "settings delete global wifsupplicant_scan_interval >/dev/null 2>&1",
            "settings delete global ro.ril.shutdown >/dev/null 2>&1",
            "settings delete secure enable_bg_activity_feature >/dev/null 2>&1",
            "settings delete global app_memory_compression >/dev/null 2>&1",
            "settings delete global adaptive_battery_management_enabled >/dev/null 2>&1",
            "settings delete global game_mode_temperature_control >/dev/null 2>&1",
            "device_config put activity_manager_native_boot use_freezer false",
            "device_config put activity_manager_native_boot freeze_debounce_timeout 5000",
            "settings delete system block_untrusted_touches >/dev/null 2>&1",
            "settings delete global block_untrusted_touches >/dev/null 2>&1",
            "settings delete secure block_untrusted_touches >/dev/null 2>&1",
            // 删除创建的设置
            "settings delete secure adaptive_sleep > /dev/null",
            "settings delete secure icon_blacklist > /dev/null",
            "settings delete secure enable_bg_activity_feature > /dev/null",
            "settings delete global cached_apps_freezer > /dev/null",
            "settings delete global always_finish_activities > /dev/null",
            "settings delete global activity_starts_logging_enabled > /dev/null",
            "settings delete global ecg_disable_logging > /dev/null",
            "settings delete global app_memory_compression > /dev/null",
            "settings delete global persist.sys.purgeable_assets > /dev/null",
            "settings delete global adaptive_battery_management_enabled > /dev/null",
            "settings delete global debug.gralloc.enable_fb_ubwc > /dev/null",
            "settings delete global ro.config.hw_fast_dormancy > /dev/null",
            "settings delete global ro.config.hw_power_saving > /dev/null",
            "settings delete global ro.config.hw_quickpoweron > /dev/null",
            "settings delete global block_untrusted_touches > /dev/null",
            "settings delete global ro.surface_flinger.max_frame_buffer_acquired_buffers > /dev/null",
            "settings delete global ro.sf.disable_triple_buffer > /dev/null",
            "settings delete global backend_priority_standby > /dev/null",
            "settings delete global backend_standby_ondemand_policy > /dev/null",
            "settings delete global standby_power_saving_enabled > /dev/null",
            "settings delete global standby_battery_saving_enabled > /dev/null",
            "settings delete global game_mode_temperature_control > /dev/null",
            "settings delete global hwui.disable_vsync > /dev/null",
            "settings delete system call_log > /dev/null",
            "settings delete system block_untrusted_touches > /dev/null",
            "settings delete system CPU.low_power_mode > /dev/null",
            "settings delete system GPU.low_power_mode > /dev/null",
            "setprop debug.enable.wl_log 0 > /dev/null",
            // 游戏加速
            "settings delete system vivo_game_ray_tracing >/dev/null",  // 1
            "settings delete system vivo_falcon_graphics_engine >/dev/null",  // 2
            "settings delete system accessibility_ethernet_connected >/dev/null",  // 3
            "settings delete system carrier_wifi_network >/dev/null",  // 4
            "settings delete system smart_more_wifi_accelerate >/dev/null",  // 5
            "settings delete system vivo_intercom_enabled >/dev/null",  // 6
            "settings delete system vivo_intercom_install_tips_enabled >/dev/null",  // 7
            "settings delete system vivo_screen_resolution_mode_quasi_qhd_desc >/dev/null",  // 8
            "settings delete system disable_game_default_frame_rate >/dev/null",  // 9
            "settings delete system game_turbo_enabled >/dev/null",  // 10
            "settings delete system center_turbo_enabled >/dev/null",  // 11
            "settings delete system network_turbo_enabled >/dev/null",  // 12
            "settings delete system cooling_turbo_enabled >/dev/null",  // 13
            "settings delete system ai_turbo_enabled >/dev/null",  // 14
            "settings delete system artpp_compilation_enhancement_enabled >/dev/null",  // 15
            "settings delete system network_optimization_button >/dev/null",  // 16
            "settings delete system vivo_about_phone_self_innovate_esport_chip_q1_desc >/dev/null",  // 17
            "settings delete system vivo_origin_chip_supercomputing_intelligent_display_desc >/dev/null",  // 18
            "settings delete system vivo_virtual_graphics_card_with_ic_chip_desc >/dev/null",  // 19
            "settings delete system vivo_compositing_rendering_accelerator >/dev/null",  // 20
            "settings delete system vivo_vsr_game_super_resolution >/dev/null",  // 21
            "settings delete system vivo_graphic_multithreading >/dev/null",  // 22
            "settings delete system vivo_graphics_pre_rendering >/dev/null",  // 23
            "settings delete system vivo_falcon_graphic_engine >/dev/null",  // 24
            "settings delete system smart_battery_manager >/dev/null",  // 25
            "settings delete system high_screen_refresh_rate >/dev/null",  // 26
            "settings delete system vivo_adaptive_sliding_frame_change >/dev/null",  // 27
            
            // 图形引擎
            "settings delete system vivo_rapid_respond_dynamic_effects_schem >/dev/null",  // 28
            "settings delete system vivo_rapid_dynamic_effects_engine >/dev/null",  // 29
            "settings delete system vivo_fast_motion_effect_engine >/dev/null",  // 30
            "settings delete system vivo_ipc_dynamic_effects_fusion >/dev/null",  // 31
            "settings delete system vivo_graphic_links_collaboration_engine >/dev/null",  // 32
            "settings delete system vivo_v_sync_frame_sync >/dev/null",  // 33
            "settings delete system upside_down_lite_battery_setting >/dev/null",  // 34
            "settings delete system upside_down_lite_battery_service >/dev/null",  // 35
            "settings delete system endurance_power_saving >/dev/null",  // 36
            "settings delete system endurance_power_saving_mode_turned >/dev/null",  // 37
            
            // 电池管理
            "settings delete system tare_modifiers_subfactors >/dev/null",  // 38
            "settings delete system optimize_charge_stop_battery >/dev/null",  // 39
            "settings delete system optimize_charge_switch >/dev/null",  // 40
            "settings delete system vivo_falcon_graphics_engine_title >/dev/null",  // 41
            "settings delete system vivo_fast_motion_effect_engine_title >/dev/null",  // 42
            "settings delete system network_turbo_title >/dev/null",  // 43
            "settings delete system fast_charge_title >/dev/null",  // 44
            "settings delete system cooling_turbo_title >/dev/null",  // 45
            "settings delete system center_turbo_title >/dev/null",  // 46
            "settings delete system artpp_compilation_enhancement_title >/dev/null",  // 47
            "settings delete system vivo_vsync_frame_sync_title >/dev/null",  // 48
            
            // 超分辨率
            "settings delete system super_resolution_setting_content >/dev/null",  // 49
            "settings delete system super_resolution_open >/dev/null",  // 50
            "settings delete system optimize_super_resolution_message >/dev/null",  // 51
            "settings delete system optimize_frame_interpolation_super_resolution_message >/dev/null",  // 52
            "settings delete system game_super_resolution >/dev/null",  // 53
            "settings delete system game_super_hd_engine_title >/dev/null",  // 54
            "settings delete system game_super_hd_engine_msg_new >/dev/null",  // 55
            "settings delete system vivo_game_super_resolution_title >/dev/null",  // 56
            "settings delete system vivo_display_enhance_video_super_resolution_title >/dev/null",  // 57
            "settings delete system memc_and_super_resolution_title >/dev/null",  // 58
            "settings delete system ultra_clear_picture_quality >/dev/null",  // 59
            "settings delete system screen_resolution_mode_qhd_explain >/dev/null",  // 60
            "settings delete system vivo_screen_application_refresh_strategy >/dev/null",  // 61
            "settings delete system vivo_screen_application_refresh_fixed_title >/dev/null",  // 62
            "settings delete system cloud_inspect_powersaving_suggest >/dev/null",  // 63
            "settings delete system power_saving_topspeed_setting >/dev/null",  // 64
            "settings delete system temperature_rise >/dev/null",  // 65
            "settings delete system smart_fever_strategy_title >/dev/null",  // 66
            "settings delete system frame_temperature_adaptation_title >/dev/null",  // 67
            "settings delete system screen_resolution_window_desc >/dev/null",  // 68
            
            // 游戏优化
            "settings delete system game_gpu_fusion_des >/dev/null",  // 69
            "settings delete system electronic_sports_mode_explanation >/dev/null",  // 70
            "settings delete system competition_mode_desc >/dev/null",  // 71
            "settings delete system competition_mode_anti_miss >/dev/null",  // 72
            "settings delete system mip_lod_bias_tip >/dev/null",  // 73
            "settings delete system texture_quality_tip >/dev/null",  // 74
            "settings delete system gamemode_info_notify_disappear >/dev/null",  // 75
            "settings delete system enhanced_mode_plus >/dev/null",  // 76
            "settings delete system enhanced_mode >/dev/null",  // 77
            "settings delete system smart_performance_optimization_title >/dev/null",  // 78
            "settings delete system hawkeye_display_enhancement >/dev/null",  // 79
            "settings delete system hawkeye_display >/dev/null",  // 80
            "settings delete system hdr_display_enhancement >/dev/null",  // 81
            "settings delete system game_custom_sound_title >/dev/null",  // 82
            "settings delete system custom_sound_effects >/dev/null",  // 83
            
            // 充电和音效
            "settings delete system direct_charge_title >/dev/null",  // 84
            "settings delete system direct_charge_open >/dev/null",  // 85
            "settings delete system direct_charge >/dev/null",  // 86
            "settings delete system eye_care_on_toast >/dev/null",  // 87
            "settings delete system eye_care >/dev/null",  // 88
            "settings delete system turbo_equip_self_chip >/dev/null",  // 89
            "settings delete system settings_preference_self_chip >/dev/null",  // 90
            "settings delete system turbo_game_has_started >/dev/null",  // 91
            "settings delete system reverse_wireless_charge >/dev/null",  // 92
            "settings delete system intelligent_temperature_adjustment_title >/dev/null",  // 93
            
            // 触控优化
            "settings delete system game_manipulation_super_touch >/dev/null",  // 94
            "settings delete system game_manipulation_super_touch_des >/dev/null",  // 95
            "settings delete system touch_screen_optimization_title >/dev/null",  // 96
            "settings delete system search_keyword_touch >/dev/null",  // 97
            "settings delete system search_keyword_touch_response >/dev/null",  // 98
            "settings delete system gamemode_image_title_touch_optimized >/dev/null",  // 99
            "settings delete system sampling_rate_text >/dev/null",  // 100
            
            // 键盘与帧率
            "settings delete system keyboard_open_des_no_touchpad >/dev/null",  // 101
            "settings delete system game_fps_power_consumption >/dev/null",  // 102
            "settings delete system ultra_high_frame_rate >/dev/null",  // 103
            "settings delete system high_fps_mode >/dev/null\nsettings delete system battery_life_protect_enabled\n" +
            "settings delete secure vivo_career_mode_healthy_prolonged_charging_toggle_state\n" +
            "settings delete system power_sleep_mode_enabled\n" +
            "settings delete system power_save_type_powersave\n" +
            "settings delete global extra_low_power\n" +
            "settings delete global low_power_mode\n" +
            "settings delete global low_power_mode_opened\n" +
            "settings delete global low_power_standby_enabled\n" +
            "settings delete global low_power_standby_active_during_maintenance\n" +
            "settings delete global sys_uidcpupower\n" +
            "settings delete system game_cube_gpu_mode\n" +
            "settings delete global cached_apps_freezer\n" +
            "settings delete global doze_enabled\n" +
            "settings delete system device_idle_state\n" +
            "settings delete system device_idle_light_state\n" +
            "settings delete global dynamic_power_savings_enabled\n" +
            "settings delete system vivo_pem_motion_motionless_speed_up\n" +
            "settings delete system vivo_pem_input_no_input_duration_exceed_speed_up\n" +
            "settings delete system powermonitor\n" +
            "settings delete system pempsmstate\n" +
            "settings delete system pemMonsterState\n" +
            "settings delete secure system_property_power_mode_type\n" +
            "settings delete secure power_save_type\n" +
            "settings delete system power_save_type\n" +
            "settings delete global chained_battery_attribution_enabled\n" +
            "settings delete global forced_app_standby_for_small_battery_enabled\n" +
            "settings delete global user_absent_touch_off_for_small_battery_enabled\n" +
            "settings delete secure extra_automatic_power_save_mode\n" +
            "settings delete global user_absent_radios_off_for_small_battery_enabled\n" +
            "\n" +
            "settings delete global battery_saver_constants\n" +
            "settings delete global device_idle_constants\n" +
            "\n" +
            "device_config delete activity_manager_native_boot low_power_mode\n" +
            "device_config delete activity_manager_native_boot use_freezer",
            "echo 默认模式还原成功"
        };
    }

    /**
     * Checks the device flag first, then the busy flag. After that it clears the log, records the
     * label, marks the activity busy and submits the run. The label is stored before the runner
     * checks Shizuku, so the header and preference change even when the runner then reports that
     * Shizuku is not authorized.
     */
    private void handleModeButton(String mode, String[] commands) {
        // On a non-vivo device this repeats the dialog from `onCreate` and returns before anything
        // is saved, cleared or run.
        if (!isVivoDevice) {
            showUnsupportedDeviceDialog();
            return;
        }

        // While a run is active, the tap only raises a short toast. The log, the header and the
        // stored mode stay as they are.
        if (isCommandExecuting) {
            Toast.makeText(this, "可白要忙不过来啦QWQ", Toast.LENGTH_SHORT).show();
            return;
        }

        tvOutput.setText("");  // 按后清空
        // Runs on the main thread before submission, so the header shows the new label before any
        // command output arrives.
        updateMode(mode);
        // Set before `execute`, so a second tap already queued on the main thread sees true even
        // if the worker has not started yet.
        isCommandExecuting = true;
        // `CommandRunner` receives the array the button's lambda just built. The single-thread
        // executor runs it off the main thread, so the blocking writes and `waitFor` never freeze
        // the UI.
        executor.execute(new CommandRunner(commands));
    }

    /**
     * Called from `onCreate` with the stored label and from `handleModeButton` with the clicked
     * one. Either way it refreshes the header text, stores the label and re-evaluates the status
     * dot.
     */
    private void updateMode(String mode) {
        Log.d(TAG, "Updating mode to: " + mode); // 添加日志以跟踪模式更新
        tvCurrentMode.setText("当前模式：" + mode);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_mode", mode);
        // `apply` updates the in-memory preferences at once and writes the file in the background,
        // so a later `getString` in this process sees the new label immediately.
        editor.apply();
        // Re-evaluating Shizuku here means every mode change also repaints the dot, so permission
        // or service changes since the last check show up on the next click.
        updateShizukuState();
    }

    /**
     * Maps Shizuku state to one of three backgrounds. For example, permission granted with a live
     * binder gives `circle_background`, and permission granted with a dead binder gives the red
     * dot. Permission not granted, or an `IllegalStateException` from the calls, gives the gray
     * circle.
     */
    private void updateShizukuState() {
        try {
            // 检查权限和服务连接
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                // Pinged only after permission is confirmed, so the red dot means specifically
                // "granted, but no live service".
                if (Shizuku.pingBinder()) {  // 确认服务正常运行
                    ivModeIndicator.setBackgroundResource(R.drawable.circle_background);
                } else {
                    ivModeIndicator.setBackgroundResource(R.drawable.status_dot_red);  // 红色状态点
                }
            } else {
                ivModeIndicator.setBackgroundResource(R.drawable.circle_background_gray);  // 灰色圆圈背景
            }
        } catch (IllegalStateException e) {
            // The exception path uses the same gray background as missing permission, so the dot
            // looks the same in both cases.
            ivModeIndicator.setBackgroundResource(R.drawable.circle_background_gray);  // 灰色圆圈背景
        }
    }

    /**
     * This is the Activity's own runtime-permission callback. Only request code 0 refreshes the
     * indicator; the result of a Shizuku permission request arrives through the listener field
     * below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) { // Shizuku 权限请求码
            updateShizukuState();
        }
    }

    /**
     * Shizuku calls this listener when a permission request finishes. As an anonymous inner class
     * it holds a reference to this activity, which is why `onDestroy` removes it.
     */
    private final Shizuku.OnRequestPermissionResultListener REQUEST_PERMISSION_RESULT_LISTENER =
            new Shizuku.OnRequestPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int requestCode, int grantResult) {
                    // Ignores `grantResult` and re-reads the live state instead, so the dot
                    // reflects the binder check as well as the permission answer.
                    updateShizukuState();  // 更新 Shizuku 状态
                }
            };

    /**
     * Unregistering the listener stops Shizuku from calling back into a destroyed activity.
     * `shutdownNow` interrupts a running `CommandRunner`: its sleep or `waitFor` throws
     * `InterruptedException`, the catch posts a message, and the finally block destroys the shell.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Shizuku.removeRequestPermissionResultListener(REQUEST_PERMISSION_RESULT_LISTENER);
        executor.shutdownNow();
    }

    /**
     * Drains the shell's stdout on its own thread until end of stream. Each line becomes a
     * separate post to the main thread.
     */
    private class InputGobbler implements Runnable {
        /**
         * The stdout stream of the shell started in `CommandRunner`. This reader is its only
         * consumer, and try-with-resources closes it when reading ends.
         */
        private InputStream is;

        InputGobbler(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            // `InputStreamReader` without a charset uses the platform default, which is UTF-8 on
            // Android. That matches the bytes the runner writes, so Chinese echo text comes back
            // intact.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                // `readLine` returns null once the shell exits and closes the pipe, which ends
                // this thread. `readLine` also strips the newline, which the append adds back.
                while ((line = br.readLine()) != null) {
                    // The copy is needed because `line` is reassigned on every pass and a lambda
                    // can capture only effectively final locals.
                    final String outputLine = line;
                    // Each line is posted separately, so the log grows while the shell is still
                    // working rather than all at once at the end.
                    uiHandler.post(() -> {
                        tvOutput.append(outputLine + "\n");
                        // Scrolling after each line keeps the newest output visible at the bottom
                        // of the log.
                        svOutput.fullScroll(View.FOCUS_DOWN);
                    });
                }
            } catch (IOException e) {
                // `process.destroy()` in the runner's finally block can close this stream while
                // the loop is still reading, which surfaces as an `IOException`. Messages
                // containing "Stream closed" are dropped so this expected shutdown case does not
                // appear as an error.
                if (!e.getMessage().contains("Stream closed")) {
                    // Any other read failure is posted to the log with a prefix that marks it as a
                    // stdout read error.
                    uiHandler.post(() -> tvOutput.append("读取输出错误: " + e.getMessage() + "\n"));
                }
            }
        }
    }

    /**
     * Same loop as `InputGobbler`, but for stderr. Each line is escaped and wrapped in a red font
     * tag before it is appended, so error output stands out in the shared log.
     */
    private class ErrorGobbler implements Runnable {
        private InputStream is;

        ErrorGobbler(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            // Try-with-resources closes the reader and the stderr stream when the loop ends,
            // whether normally or through an exception.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    final String errorLine = line;
                    uiHandler.post(() -> {
                        // `htmlEncode` escapes characters such as `<`, `>` and `&`, so stderr text
                        // like `a<b` shows literally instead of being parsed as a tag. The
                        // trailing `<br>` supplies the line break, because HTML parsing would not
                        // keep a plain newline.
                        tvOutput.append(Html.fromHtml(String.format("<font color='red'>%s</font><br>", TextUtils.htmlEncode(errorLine)), Html.FROM_HTML_MODE_LEGACY));
                        svOutput.fullScroll(View.FOCUS_DOWN);
                    });
                }
            } catch (IOException e) {
                // The same "Stream closed" filter as the stdout reader applies, since `destroy()`
                // closes both pipes.
                if (!e.getMessage().contains("Stream closed")) {
                    uiHandler.post(() -> tvOutput.append("读取错误: " + e.getMessage() + "\n"));
                }
            }
        }
    }

    /**
     * One instance handles one click. It checks Shizuku, starts `sh`, starts both readers, writes
     * every element, closes stdin, waits for the shell to exit, and in all cases destroys the
     * process and clears the busy flag.
     */
    private class CommandRunner implements Runnable {
        private String[] commands;
        /**
         * Kept as a field so the finally block can destroy the shell on every path that got far
         * enough to create it. It stays null when the checks fail early.
         */
        private Process process;
        private boolean isCancelled = false;

        CommandRunner(String[] commands) {
            this.commands = commands;
        }

        /**
         * Runs on the executor thread, so blocking calls here are fine. Every path out of this
         * method passes through the finally block, which is the only place the busy flag is
         * cleared.
         */
        @Override
        public void run() {
            try {
                // Re-checked on the worker thread at run time, because the state may have changed
                // since the click. With `||`, a missing permission short-circuits, and the binder
                // is pinged only when permission is granted.
                if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED 
                    || !Shizuku.pingBinder()) {
                    // Posted to the main thread because it touches the log and may start a
                    // permission request. The dot refreshes when the request's result reaches the
                    // listener.
                    uiHandler.post(() -> {
                        tvOutput.append("Shizuku未授权或未激活，请检查权限\n");
                        // Code 0 is what onRequestPermissionsResult matches. A stopped service takes
                        // no request.
                        if (Shizuku.pingBinder()) Shizuku.requestPermission(0);
                    });
                    // The early return still goes through finally: `process` is null, so nothing
                    // is destroyed, and the busy flag is cleared, allowing another click.
                    return;
                }

                // Starts an interactive `sh` through Shizuku, with null for the environment and
                // working-directory arguments. The commands are fed to its stdin instead of passed
                // as arguments, so one shell runs the whole list in order.
                process = Shizuku.newProcess(new String[]{"sh"}, null, null);
                // A null process ends the run quietly. The finally block still clears the busy
                // flag, but nothing is written to the log.
                if (process == null) return;

                // This is the shell's stdin; every command line is written here.
                OutputStream out = process.getOutputStream();

                // 创建读取线程
                Thread outputThread = new Thread(new InputGobbler(process.getInputStream()));
                // Both readers start before the first write so the stdout and stderr pipes are
                // drained while commands are being sent. If those pipe buffers filled, the shell
                // would block on output and this thread's writes could stall.
                Thread errorThread = new Thread(new ErrorGobbler(process.getErrorStream()));

                outputThread.start();
                // The reader threads are not joined, so they can still post lines after `waitFor`
                // returns and after the busy flag is cleared.
                errorThread.start();

                // 执行命令
                for (String cmd : commands) {
                    if (isCancelled) break;
                    // Adds a newline so the shell receives each element as a complete line.
                    // `getBytes` uses the platform default, UTF-8 on Android. For the power-saving
                    // element, which already ends in a newline, this adds one empty line, which
                    // `sh` skips.
                    out.write((cmd + "\n").getBytes());
                    // Flushing hands each line to the shell right away instead of letting it sit
                    // in the stream's buffer until close.
                    out.flush();
                    // Pauses 10 ms after each element, not after each shell line, so a multi-line
                    // element gets one pause in total. The sleep is also where an interrupt from
                    // `shutdownNow` is most likely to land.
                    Thread.sleep(10);
                }

                // 关闭输入流，使 shell 执行完后退出
                out.close();

                // 等待命令执行完毕
                process.waitFor();
            } catch (Exception e) {
                // The catch covers a write to a shell that has exited, `InterruptedException` from
                // `onDestroy`'s `shutdownNow`, and exceptions from the Shizuku calls. Each is
                // shown in the log with a prefix marking it as an execution error.
                uiHandler.post(() -> tvOutput.append("执行错误: " + e.getMessage() + "\n"));
            } finally {
                // After a normal `waitFor` the shell has already exited. On the exception paths,
                // `destroy` ends a shell that may still be running and closes its pipes, which
                // also ends the reader threads.
                if (process != null) {
                    process.destroy();
                }
                // The flag is cleared through a post, so it changes on the main thread, the same
                // thread that set it and reads it. The next click can start a run once this post
                // has been processed.
                uiHandler.post(() -> isCommandExecuting = false);
            }
        }
    }
}
