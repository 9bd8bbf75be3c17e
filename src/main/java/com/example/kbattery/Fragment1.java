/*
 * Inflates a screen of four material cards and wires each card so that a tap starts its own
 * activity, with the hosting activity as the intent's context.
 */
package com.example.kbattery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

public class Fragment1 extends Fragment {
    private MaterialCardView btnMode, btnBattery, btnMore, btnOptimization;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the view unattached, since the fragment host adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_1, container, false);

        // If the layout lacks one of these ids, findViewById returns null and the matching
        // setOnClickListener call below throws.
        btnMode = view.findViewById(R.id.btn_mode);
        btnBattery = view.findViewById(R.id.btn_battery);
        btnMore = view.findViewById(R.id.btn_more);
        btnOptimization = view.findViewById(R.id.btn_optimization);

        // 设置点击事件
        btnMode.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ModeActivity.class);
            startActivity(intent);
        });

        btnBattery.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), BatteryActivity.class);
            startActivity(intent);
        });

        btnMore.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MoreFeaturesActivity.class);
            startActivity(intent);
        });

        btnOptimization.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), OptimizationActivity.class);
            startActivity(intent);
        });

        // The returned view becomes this fragment's root view.
        return view;
    }
}
