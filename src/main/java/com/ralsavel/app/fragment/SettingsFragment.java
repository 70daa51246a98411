/*
 * A fragment whose whole view is one checkbox bound to the "likeON" entry in the app's
 * MyPreferences. The box is checked when that entry reads "yes", and each toggle writes "yes" or
 * "no" straight back.
 */
package com.ralsavel.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralsavel.app.RalsaVel;

/**
 * The settings screen: whether stories are liked on Facebook, the "likeON" preference that the
 * like dialogs also set.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CheckBox likeOn = new CheckBox(getActivity());
        likeOn.setText("Like stories on Facebook");
        likeOn.setGravity(Gravity.TOP);
        // A missing key reads as an empty string, which is not "yes", so the box starts unchecked
        // until the preference has been written.
        likeOn.setChecked(RalsaVel.getInstance().mp.showPreferences("likeON").equals("yes"));
        likeOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every change with no confirm step, so the new value is in place as soon
                // as the box is toggled.
                RalsaVel.getInstance().mp.savePreferences("likeON", isChecked ? "yes" : "no");
            }
        });
        return likeOn;
    }
}
