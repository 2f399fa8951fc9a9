/*
 * A Robolectric test that each follow-up chooser screen offers number pickers with fixed ranges
 * and writes the picked value back into the follow-up form. ranges reads the min and max of each
 * visible picker among the three, and answer and confirm come from FollowUpSteps.
 */
package com.quanozo.common.followup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import com.quanozo.common.activity.ActivityChooseBlood;
import com.quanozo.common.activity.ActivityChoosePressure;
import com.quanozo.common.activity.ActivityChooseTemperature;
import com.quanozo.common.activity.ActivityChooseWound;
import com.quanozo.masses.R;

import org.junit.Test;

public class ChooserTest extends FollowUpSteps {

	private static NumberPicker picker(Activity chooser, int id) {
		return (NumberPicker) chooser.findViewById(id);
	}

	/** "min-max" of each visible picker, for what a chooser offers. */
	private static String ranges(Activity chooser) {
		StringBuilder s = new StringBuilder();
		// Hidden pickers are skipped, so a one-picker chooser gives a single range such as 0-10,
		// and trim drops the trailing space.
		for (int id : new int[] { R.id.np1, R.id.np2, R.id.np3 })
			if (picker(chooser, id).getVisibility() == View.VISIBLE)
				s.append(picker(chooser, id).getMinValue()).append('-').append(picker(chooser, id).getMaxValue()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void choosersReturnWhatTheirPickersShow() throws Exception {
		Activity form = plan(home(10000), R.id.button3, 1);
		// Confirming without choosing any digits gives a high pressure of 90.
		Activity c = answer(form, form.findViewById(R.id.tv_add_high_persure_choose), ActivityChoosePressure.class, p -> confirm(p));
		assertEquals("0-2 0-9 0-9", ranges(c));
		assertEquals("血压高值：90", text(form, R.id.tv_add_high_persure_choose));
		// The three pickers are read as digits, so 1, 0, 5 gives 105.
		answer(form, form.findViewById(R.id.tv_add_low_persure_choose), ActivityChoosePressure.class, p -> confirm(p, 1, 0, 5));
		assertEquals("血压低值：105", text(form, R.id.tv_add_low_persure_choose));
		// Blood sugar is shown with one decimal, so 1, 2, 3 gives 12.3.
		c = answer(form, form.findViewById(R.id.tv_add_blood_choose), ActivityChooseBlood.class, p -> confirm(p, 1, 2, 3));
		assertEquals("0-2 0-9 0-9", ranges(c));
		assertEquals("血糖：12.3", text(form, R.id.tv_add_blood_choose));
		// The temperature's first digit only ranges from 3 to 4, so 4, 0, 2 gives 40.2.
		c = answer(form, form.findViewById(R.id.tv_add_temperature_choose), ActivityChooseTemperature.class, p -> confirm(p, 4, 0, 2));
		assertEquals("3-4 0-9 0-9", ranges(c));
		assertEquals("温度：40.2", text(form, R.id.tv_add_temperature_choose));
		// Wound pain uses a single picker running from 0 to 10.
		c = answer(form, form.findViewById(R.id.tv_add_wound_choose), ActivityChooseWound.class, p -> confirm(p, 10));
		assertEquals("0-10", ranges(c));
		assertEquals("疼痛度：10", text(form, R.id.tv_add_wound_choose));
	}
}
