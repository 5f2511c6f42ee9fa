/*
 * Wraps android.util.Log so every level writes only while sDebuggable is true; the flag starts
 * false, so nothing is logged until setDebuggable(true) is called.
 */
package com.prilevio.log;

import android.util.Log;

public class MyLog {
	static boolean sDebuggable = false;

	public static boolean Debuggable() {
		return sDebuggable;
	}
	
	public static void setDebuggable(boolean debuggable) {
		// Goes straight to Log, so this line appears even when debugging is being switched off.
		Log.i("DebugInfo", "" + debuggable);
		sDebuggable = debuggable;
	}

	public static void i(String tag, String msg) {
		if (sDebuggable) {
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (sDebuggable) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sDebuggable) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sDebuggable) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sDebuggable) {
			Log.e(tag, msg);
		}
	}
	
	public static void e(String tag, String msg, Exception e) {
	    if (sDebuggable) {
	        Log.e(tag, msg, e);
	    }
	}
}
