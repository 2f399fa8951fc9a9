/*
 * Lets the user pick a blood value with three number pickers and returns it to the calling
 * activity as a string extra under "blood" when the right top button is tapped. It reuses the
 * temperature picker layout: the first picker is the tens digit, the second the units and the
 * third the single decimal place.
 */
package com.quanozo.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quanozo.masses.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 血液选择界面
 */
public class ActivityChooseBlood extends ActivityBase {
    private NumberPicker np1;
    private NumberPicker np2;
    private NumberPicker np3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_tempature);

        np1 = (NumberPicker) findViewById(R.id.np1);
        // The tens digit ranges from 0 to 2, so the result spans 0.0 to 29.9.
        np1.setMaxValue(2);
        np1.setMinValue(0);
        np1.setValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);

        np2 = (NumberPicker) findViewById(R.id.np2);
        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setValue(0);
        np2.setFocusableInTouchMode(true);

        np3 = (NumberPicker) findViewById(R.id.np3);
        np3.setMaxValue(9);
        np3.setMinValue(0);
        np3.setValue(0);
        np3.setFocusableInTouchMode(true);

        View.OnClickListener listener = new View.OnClickListener() {
            String blood;

            @Override
            public void onClick(View v) {
                int num1 = np1.getValue();
                int num2 = np2.getValue();
                int num3 = np3.getValue();
                // A zero tens digit is dropped: 0,7,5 gives "7.5". Otherwise the int sum is
                // computed before concatenation, so 1,2,3 gives 12 and then "12.3".
                if (num1 == 0) {
                    blood = num2 + "." + num3;
                } else {
                    blood = 10 * num1 + num2 + "." + num3;
                }

                Intent intent = new Intent();
                intent.putExtra("blood", blood);
                // The caller reads the "blood" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        setRightTopText("确定", listener);

    }


}
