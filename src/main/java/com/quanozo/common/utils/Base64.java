/*
 * A thin wrapper over android.util.Base64: lineSep picks DEFAULT, which breaks lines, or NO_WRAP.
 */
package com.quanozo.common.utils;

public class Base64 {

	public static String encodeToString(byte[] data, boolean lineSep) {
		return android.util.Base64.encodeToString(data, lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}
}
