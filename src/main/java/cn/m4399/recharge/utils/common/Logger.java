/*
 * Writes to Android's log under one tag and prefixes each line with the thread id and the caller's
 * simple class and method name. Verbose output, sent at info priority, depends on whether the tag
 * was loggable at VERBOSE when the class loaded. Debug output depends on level, which starts at 0,
 * so debug lines pass until setDebugEnabled is called.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

import java.util.Locale;

/**
 * Logger is created for unified logging.
 * <p/>
 * And enable verbose log by the command: adb shell setprop log.tag.m4399SDK VERBOSE
 */
public class Logger {

	public static String tag = "m4399SDK";
	private static int level = 0;
	/**
	 * Read once at class load, so changing the property later has no effect in a running process.
	 */
	private static boolean debugEnabled = Log.isLoggable(tag, Log.VERBOSE);

	public static void setDebugEnabled(boolean enabled) {
		if (enabled) {
			level = Log.DEBUG;
		} else {
			// Log.DEBUG is below Log.INFO, so this level blocks debug calls.
			level = Log.INFO;
		}
	}

	public static void logVerbose(Object content) {
		if (debugEnabled) {
			final String message = content == null ? "null" : content.toString();
			Log.i(tag, formatMessage("%s", message));
		}
	}

	public static void logVerboseFormat(String message, Object... args) {
		if (debugEnabled) {
			Log.i(tag, formatMessage(message, args));
		}
	}

	public static void logDebug(Object content) {
        if (Log.DEBUG >= level) {
            final String message = content == null ? "null" : content.toString();
            Log.d(tag, formatMessage("%s", message));
        }
	}

	public static void logDebugFormat(String message, Object... args) {
        if (Log.DEBUG >= level) {
            Log.d(tag, formatMessage(message, args));
        }
	}

	public static void logError(String message, Object... args) {
		Log.e(tag, formatMessage(message, args));
	}

	public static void logInfo(String message, Object... args) {
		Log.i(tag, formatMessage(message, args));
	}

	public static void logWtf(String message, Object... args) {
		Log.wtf(tag, formatMessage(message, args));
	}

	private static String formatMessage(String message, Object... args) {
		// A varargs call without arguments still passes an empty non-null array, so message is
		// always formatted and a literal % must be written as %%. That is also why the
		// plain-content methods pass "%s".
		if (args != null) {
			message = String.format(Locale.US, message, args);
		}

		final Throwable t = new Throwable().fillInStackTrace();
		final StackTraceElement[] stes = t.getStackTrace();
		String caller = "<unknown>";
		// Frames 0 and 1 are formatMessage and the public Logger method, so the search starts at
		// the caller.
		for (int i = 2; i < stes.length; i++) {
			if (stes[i].getClass().equals(Logger.class)) {
				continue;
			}

			String className = stes[i].getClassName();
			int p = className.lastIndexOf('.');
			// "a.b.Outer$Inner" becomes "Inner" once the package and outer-class prefixes are cut.
			className = className.substring(p + 1);
			p = className.lastIndexOf('$');
			className = className.substring(p + 1);
			caller = className + "." + stes[i].getMethodName();
			break;
		}
		return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller,
				message);
	}
}
