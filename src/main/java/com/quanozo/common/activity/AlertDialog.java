/*
 * A title-less activity that displays the launching intent's "msg" extra. ok(View) has the
 * signature an XML onClick attribute needs, and it only finishes the activity.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanozo.masses.R;

/**
 * A dialog-like screen that shows its "msg" extra; OK finishes it.
 */
public class AlertDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        ((TextView) findViewById(R.id.alert_message)).setText(getIntent().getStringExtra("msg"));
    }

    public void ok(View view) {
        finish();
    }
}
