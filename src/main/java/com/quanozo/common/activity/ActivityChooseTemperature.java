/*
 * Lets the user pick a body temperature with three number pickers and returns it as a string under
 * the "tempature" extra when the right top button is tapped. The digits form the tens, the units
 * and one decimal place.
 */
package com.quanozo.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quanozo.masses.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 体温选择界面
 */
public class ActivityChooseTemperature extends ActivityBase {
    private NumberPicker np1;
    private NumberPicker np2;
    private NumberPicker np3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_tempature);

        np1 = (NumberPicker) findViewById(R.id.np1);
        // The tens digit is limited to 3 or 4, so values range from 30.0 to 49.9, and the pickers
        // start at 3, 7, 5, which reads as 37.5.
        np1.setMaxValue(4);
        np1.setMinValue(3);
        np1.setValue(3);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);

        np2 = (NumberPicker) findViewById(R.id.np2);
        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setValue(7);
        np2.setFocusableInTouchMode(true);

        np3 = (NumberPicker) findViewById(R.id.np3);
        np3.setMaxValue(9);
        np3.setMinValue(0);
        np3.setValue(5);
        np3.setFocusableInTouchMode(true);

        View.OnClickListener listener = new View.OnClickListener() {
            String tempature;

            @Override
            public void onClick(View v) {
                int num1 = np1.getValue();
                int num2 = np2.getValue();
                int num3 = np3.getValue();
                // Starting with an empty string makes each + a string append, so 3,7,5 gives
                // "37.5" rather than a numeric sum.
                tempature = "" + num1 + num2 + "." + num3;

                Intent intent = new Intent();
                intent.putExtra("tempature", tempature);
                // The caller reads the "tempature" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        setRightTopText("确定", listener);

    }
}
