/*
 * Inflates activity_more_features and does nothing else: it has no state and no listeners.
 */
package com.example.kbattery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The more-features screen: its title only.
 */
public class MoreFeaturesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_features);
    }
}
