/*
 * Thin static wrapper over android.util.Log that puts the one fixed tag on every call. The
 * two-argument e also passes the exception, so its stack trace is logged.
 */
package com.belvaren.vendors.log;

import android.util.Log;

/**
 * Log calls of the push and installer parts, all under one tag.
 */
public class HackedLog {
	private static final String TAG = "% BS log %";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}
}
