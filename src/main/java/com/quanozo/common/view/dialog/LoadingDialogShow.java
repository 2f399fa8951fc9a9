/*
 * Wraps a ProgressDialog tied to the given context. show and dismiss need not be strictly paired,
 * because dismiss does nothing when the dialog is not showing.
 */
package com.quanozo.common.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "please wait" dialog shown while a request runs.
 */
public class LoadingDialogShow {
	private final ProgressDialog mDialog;

	public LoadingDialogShow(Context context) {
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("请稍候...");
		// A touch outside does not close it, though the back key still can, because setCancelable
		// keeps its default.
		mDialog.setCanceledOnTouchOutside(false);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
