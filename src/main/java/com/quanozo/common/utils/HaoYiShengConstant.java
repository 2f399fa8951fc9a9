package com.quanozo.common.utils;

import android.os.Environment;

public class HaoYiShengConstant {

	/** The folder the camera writes HeadPicture.jpg into; the application creates it at start. */
	public static final String IMG_HEAD_PICTURE_CAMERA = Environment.getExternalStorageDirectory().getPath()
			+ "/haoyisheng/camera";
}
