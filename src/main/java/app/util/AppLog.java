/*
 * Wraps android.util.Log behind a global on/off switch and drops null messages. Each level method
 * picks one of two tag formats from usePrefix; without the prefix, the tag is extended with the
 * calling method's name, read from the current thread's stack trace.
 */
package app.util;

import android.util.Log;

public class AppLog {
	/**
	 * Global switch checked by every level method; false silences all output from this class.
	 */
	public static boolean isEnabled = true;
	// when set, tag and message get the "ETR_LOG " prefix; otherwise the tag gets the caller's method name
	public static boolean usePrefix = true;

	public static void info(String tag, String message) {
		if (isEnabled && message != null) {
			if (usePrefix) {
				Log.i("ETR_LOG " + tag, "ETR_LOG " + message);
			} else {
				Log.i(tag + getCallerMethodName(3), message);
			}
		}
	}

	public static void error(String tag, String message) {
		if (isEnabled && message != null) {
			if (usePrefix) {
				Log.e("ETR_LOG " + tag, "ETR_LOG " + message);
			} else {
				Log.e(tag + getCallerMethodName(3), message);
			}
		}
	}

	// name of the method found the given number of frames up the current stack
	public static String getCallerMethodName(int depth) {
		try {
			// Reads stack-trace index depth + 1, which is 4 for the depth of 3 the level methods
			// pass; an index past the end of the stack is caught and gives an empty string, so the
			// tag stays unchanged.
			return " " + Thread.currentThread().getStackTrace()[depth + 1].getMethodName();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public static void debug(String tag, String message) {
		if (isEnabled && message != null) {
			if (usePrefix) {
				Log.i("ETR_LOG " + tag, "ETR_LOG " + message);
			} else {
				Log.i(tag + getCallerMethodName(3), message);
			}
		}
	}

	public static void verbose(String tag, String message) {
		if (isEnabled && message != null) {
			if (usePrefix) {
				Log.v("ETR_LOG " + tag, "ETR_LOG " + message);
			} else {
				Log.v(tag + getCallerMethodName(3), message);
			}
		}
	}

	public static void warning(String tag, String message) {
		if (isEnabled && message != null) {
			if (usePrefix) {
				Log.w("ETR_LOG " + tag, "ETR_LOG " + message);
			} else {
				Log.w(tag + getCallerMethodName(3), message);
			}
		}
	}
}
