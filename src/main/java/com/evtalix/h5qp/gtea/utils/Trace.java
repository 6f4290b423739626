/*
 * Writes info messages to the Android log under one fixed tag.
 */
package com.evtalix.h5qp.gtea.utils;

import android.util.Log;

public class Trace {
	public static void info(String msg) {
		Log.i("H5qp", msg);
	}
}
