/*
 * Robolectric tests for the home screen and the battery screen. One test clicks each home card on
 * a MainActivity and reads the intent each click started. The other sends sticky battery
 * broadcasts through the application and checks BatteryActivity's texts and progress bar, first on
 * open and again after a later broadcast.
 */
package com.example.kbattery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void eachCardStartsItsScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // cards and screens are parallel arrays: the card at index i must start the screen at the
        // same index.
        int[] cards = {R.id.btn_mode, R.id.btn_battery, R.id.btn_more, R.id.btn_optimization};
        Class<?>[] screens = {ModeActivity.class, BatteryActivity.class, MoreFeaturesActivity.class, OptimizationActivity.class};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop reads only the intent its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void batteryScreenFollowsTheBatteryBroadcast() {
        // The broadcast is sent before the activity is built, so the first values shown come from
        // the sticky intent that registerReceiver returns, not from a delivery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(42, BatteryManager.BATTERY_STATUS_CHARGING));
        Activity screen = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        TextView percentage = screen.findViewById(R.id.batteryPercentage);
        TextView status = screen.findViewById(R.id.batteryStatus);
        assertEquals("42%", percentage.getText().toString());
        assertEquals(42, ((ProgressBar) screen.findViewById(R.id.batteryProgress)).getProgress());
        assertEquals("充电中", status.getText().toString());

        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The second broadcast reaches the receiver through the main looper, and idling the looper
        // runs onReceive before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("41%", percentage.getText().toString());
        assertEquals("未充电", status.getText().toString());
    }

    /**
     * Scale is always 100 here, so the level equals the percentage shown.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }
}
