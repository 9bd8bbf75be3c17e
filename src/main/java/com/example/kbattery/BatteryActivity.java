/*
 * Shows battery state from ACTION_BATTERY_CHANGED. onCreate registers one receiver and paints the
 * sticky value at once; later broadcasts go through the same showBattery, and onDestroy
 * unregisters the receiver. The three views are looked up before registering because showBattery
 * writes to them.
 */
package com.example.kbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the battery level and whether it is charging, from the system's battery broadcast. The
 * receiver keeps the display current while the screen is open.
 */
public class BatteryActivity extends AppCompatActivity {
    private TextView batteryPercentage, batteryStatus;
    private ProgressBar batteryProgress;

    /**
     * Kept in a field so that the instance passed to registerReceiver is the same one handed to
     * unregisterReceiver.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBattery(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        batteryPercentage = findViewById(R.id.batteryPercentage);
        batteryProgress = findViewById(R.id.batteryProgress);
        batteryStatus = findViewById(R.id.batteryStatus);

        // ACTION_BATTERY_CHANGED is sticky: registering returns the last one sent.
        Intent sticky = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // This is null when no battery broadcast has been sent yet, and the views then keep their
        // layout values until the first one arrives.
        if (sticky != null) {
            showBattery(sticky);
        }
    }

    private void showBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division drops the remainder. For example, level 42 of scale 100 gives 42, 999
        // of 1000 gives 99, and missing extras give 0 of 100, which is 0.
        int percent = level * 100 / scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery counts as charging too; discharging, not charging and unknown all show
        // the other text.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        batteryPercentage.setText(percent + "%");
        batteryProgress.setProgress(percent);
        batteryStatus.setText(charging ? "充电中" : "未充电");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate, so the receiver stays registered for the
        // activity's whole life, not only while it is in front.
        unregisterReceiver(batteryReceiver);
    }
}
