/*
 * Stateless screen helpers that convert dip to pixels and hide the soft keyboard.
 */
package com.quanozo.common.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtil {

	public static int convertDipToPx(Context context, int dip) {
		// Adding 0.5 before truncation rounds to the nearest pixel; for example, 3 dip at density
		// 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to a window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
