/*
 * Binds four check boxes to boolean preferences. onCreate fetches the default SharedPreferences,
 * then bind gives each box its stored value and writes every toggle straight back. The keys are
 * public constants, so any code reading these settings can use the same names.
 */
package com.quanozo.common.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quanozo.masses.R;

/**
 * Chat-message settings: new-message notice, sound, vibrate and speaker, each kept in the default
 * SharedPreferences under its key (on unless turned off).
 */
public class ActivitySetting extends ActivityBase {
    public static final String KEY_NOTIFICATION = "msg_notification";
    public static final String KEY_SOUND = "msg_sound";
    public static final String KEY_VIBRATE = "msg_vibrate";
    public static final String KEY_SPEAKER = "msg_speaker";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");
        // Must be set before the bind calls below, which read and write through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bind(R.id.cb_notification, KEY_NOTIFICATION);
        bind(R.id.cb_sound, KEY_SOUND);
        bind(R.id.cb_vibrate, KEY_VIBRATE);
        bind(R.id.cb_speaker, KEY_SPEAKER);
    }

    private void bind(int id, final String key) {
        CheckBox cb = (CheckBox) findViewById(id);
        // A key that was never written reads as true, so a setting never saved shows as checked.
        cb.setChecked(prefs.getBoolean(key, true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener captures its own key, so a toggle updates only its own setting;
                // commit writes synchronously on the UI thread.
                prefs.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
