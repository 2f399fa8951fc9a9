/*
 * A static screen with no input or state of its own: after ActivityBase's setup it inflates the
 * agreement layout and sets the title.
 */
package com.quanozo.common.activity;

import android.os.Bundle;

import com.quanozo.masses.R;

/**
 * Shows the user privacy and service agreement.
 */
public class ActivityDoctorPrivacy extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitle("用户隐私及服务协议");
    }
}
