/*
 * Lets the user pick a whole number from 0 to 10 and returns it to the calling screen as a string
 * extra named "wound" with RESULT_OK. The shared layout also holds a dot label and two more
 * pickers, which are hidden so only the first picker shows. Tapping the top-right action reads the
 * picker, sets the result and finishes.
 */
package com.quanozo.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanozo.masses.R;

import net.simonvt.numberpicker.NumberPicker;

public class ActivityChooseWound extends ActivityBase {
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
        np1.setMaxValue(10);
        np1.setMinValue(0);
        // Starting at 0 means confirming without scrolling returns "0".
        np1.setValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);

        np2 = (NumberPicker) findViewById(R.id.np2);
        np2.setVisibility(View.GONE);

        np3 = (NumberPicker) findViewById(R.id.np3);
        np3.setVisibility(View.GONE);


        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int num1 = np1.getValue();
                // The int becomes its decimal text, so a pick of 7 is returned as "7".
                String wound = num1+"";

                Intent intent = new Intent();
                intent.putExtra("wound", wound);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        // The result is set only by this action; leaving by the back key gives the caller the
        // default cancelled result with no extra.
        setRightTopText("确定", listener);
    }

}
