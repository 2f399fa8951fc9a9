/*
 * Lets the user pick a pressure value with three number pickers and returns it as a whole-number
 * string under the "perssure" extra when the right top button is tapped. It reuses the temperature
 * picker layout with its dot label hidden, so the digits read as hundreds, tens and units.
 */
package com.quanozo.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanozo.masses.R;

import net.simonvt.numberpicker.NumberPicker;

public class ActivityChoosePressure extends ActivityBase {

    private NumberPicker np1;
    private NumberPicker np2;
    private NumberPicker np3;
    private TextView dotTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_tempature);

        dotTv = (TextView) findViewById(R.id.dotTv);
        dotTv.setVisibility(View.GONE);

        np1 = (NumberPicker) findViewById(R.id.np1);
        // The hundreds digit runs from 0 to 2 and the tens picker starts at 9, so the initial
        // reading is 0,9,0, which is returned as "90".
        np1.setMaxValue(2);
        np1.setMinValue(0);
        np1.setValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        np2 = (NumberPicker) findViewById(R.id.np2);
        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setValue(9);
        np2.setFocusableInTouchMode(true);

        np3 = (NumberPicker) findViewById(R.id.np3);
        np3.setMaxValue(9);
        np3.setMinValue(0);
        np3.setValue(0);
        np3.setFocusableInTouchMode(true);

        View.OnClickListener listener = new View.OnClickListener() {
            String perssure;

            @Override
            public void onClick(View v) {
                int num1 = np1.getValue();
                int num2 = np2.getValue();
                int num3 = np3.getValue();
                // Only a zero hundreds digit is dropped: 0,9,0 gives "90" and 1,2,0 gives "120",
                // while 0,0,5 keeps its tens digit as "05".
                if (num1 == 0) {
                    perssure = "" + num2 + num3;
                } else {
                    perssure = "" + num1 + num2 + num3;
                }

                Intent intent = new Intent();
                intent.putExtra("perssure", perssure);
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        setRightTopText("确定", listener);

    }

}
