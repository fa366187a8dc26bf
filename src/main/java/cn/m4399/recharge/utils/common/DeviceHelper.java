/*
 * Static helpers share one stored application context, set by init. Every method that takes a
 * Context falls back to it when given null, and most return "", false, 0 or null when neither is
 * there. Telephony and connectivity reads are wrapped so that refused permissions turn into those
 * empty values instead of exceptions. The navigation bar helpers read the platform's own resources
 * by name. The environment flag is only written here.
 */
package cn.m4399.recharge.utils.common;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device and app helpers: clipboard, phone identity, network state, installed packages,
 * navigation bar, and the saved choice of server environment.
 * <p/>
 * Values the system refuses (missing permission, no SIM, restricted identifiers on newer
 * Android) come back as "" rather than failing.
 */
public class DeviceHelper {
	/** Preference file (a PreferenceStore) and key that hold the test-environment choice. */
	private static final String ENVIRONMENT_STORE = "device";
	/**
	 * Together with ENVIRONMENT_STORE this must match whatever code reads the flag at start, or
	 * the saved choice is never seen.
	 */
	private static final String ENVIRONMENT_KEY = "test_environment";

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	/**
	 * Null until init is called with a non-null context; until then a null argument to any helper
	 * finds no context.
	 */
	private static Context appContext;

	/**
	 * Keeps the application context; it stands in when a helper is given a null context.
	 */
	public static void init(Context context) {
		if (context != null) {
			// The application context is preferred so that a passed Activity is not held by this
			// static field. The plain context is kept only when getApplicationContext returns
			// null.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	private static Context contextOf(Context context) {
		// An explicit context always wins over the stored one.
		return context != null ? context : appContext;
	}

	/**
	 * Puts the text on the clipboard as plain text.
	 */
	public static void copy(Context context, String text) {
		Context ctx = contextOf(context);
		if (ctx == null) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			// A null text is put on the clipboard as "".
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		}
	}

	public static void copyText(Context context, String text) {
		copy(context, text);
	}

	private static TelephonyManager telephony(Context context) {
		Context ctx = contextOf(context);
		// Returns null when there is no context, and every caller turns that into "".
		return ctx == null ? null : (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The SIM's phone number, or "" when unknown or not allowed.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = telephony(context);
			// Security exceptions from a missing permission are RuntimeExceptions, so the catch
			// below turns them into "".
			return tm == null ? "" : orEmpty(tm.getLine1Number());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The phone number sent as the recharge "phone" value. */
	public static String getDeviceInfo(Context context) {
		return getPhoneNumber(context);
	}

	/**
	 * The SIM's subscriber id (IMSI), or "" when unknown or not allowed.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImsi(Context context) {
		try {
			TelephonyManager tm = telephony(context);
			return tm == null ? "" : orEmpty(tm.getSubscriberId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * The phone's IMEI/MEID; where the system does not give it (no permission, Android 10 and
	 * later), the ANDROID_ID; "" when neither is known.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context) {
		String id = "";
		try {
			TelephonyManager tm = telephony(context);
			// A null, empty or refused IMEI all leave id empty, which triggers the ANDROID_ID
			// fallback below.
			id = tm == null ? "" : orEmpty(tm.getDeviceId());
		} catch (RuntimeException e) {
			id = "";
		}
		Context ctx = contextOf(context);
		// The fallback runs only when the telephony id is empty and a context exists; a failed
		// read of the setting also ends as "".
		if (id.length() == 0 && ctx != null) {
			try {
				id = orEmpty(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
			} catch (RuntimeException e) {
				id = "";
			}
		}
		return id;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork(Context context) {
		Context ctx = contextOf(context);
		if (ctx == null) {
			return null;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when nothing is connected; callers read that as no
			// network.
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (RuntimeException e) {
			// SecurityException without ACCESS_NETWORK_STATE
			return null;
		}
	}

	/**
	 * Whether a network connection is up.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The kind of the current connection: "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (cellular of
	 * another kind), "OTHER" (e.g. ethernet) or "NONE" (no connection).
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but is still connecting counts as "NONE".
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Any non-Wi-Fi, non-cellular type, such as Ethernet, ends here before the subtype is
		// read.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "OTHER";
		}
		// The subtype is read only for cellular networks. For example, an LTE subtype gives "4G",
		// and a subtype not listed gives "MOBILE".
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "MOBILE";
		}
	}

	/**
	 * Whether a package of that name is installed (and visible to this app).
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		Context ctx = contextOf(context);
		// A null or empty package name is never looked up and counts as not installed.
		if (ctx == null || packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			// Flag 0 asks for no extra details; only whether the lookup throws
			// NameNotFoundException matters.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean isQqInstalled(Context context) {
		// Looks up the fixed package name in QQ_PACKAGE through isAppInstalled, with the same
		// null-context and failure rules.
		return isAppInstalled(context, QQ_PACKAGE);
	}

	/**
	 * This app's package info. Never null: if the system cannot give it, a PackageInfo holding only
	 * the package name (versionName "", versionCode 0).
	 */
	@SuppressWarnings("deprecation")
	public static PackageInfo getPackageInfo(Context context) {
		// Unlike the other helpers, the context here is used without a null check.
		Context ctx = contextOf(context);
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (info != null) {
				return info;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logVerbose("package info not found: " + e.getMessage());
		} catch (RuntimeException e) {
			Logger.logVerbose("package info not readable: " + e);
		}
		// Built only when the lookup failed or returned null, so callers can read versionName and
		// versionCode without null checks.
		PackageInfo info = new PackageInfo();
		info.packageName = ctx.getPackageName();
		info.versionName = "";
		info.versionCode = 0;
		return info;
	}

	/**
	 * This app's application info, or null if the system cannot give it.
	 */
	public static ApplicationInfo getApplicationInfo(Context context) {
		Context ctx = contextOf(context);
		if (ctx == null) {
			return null;
		}
		try {
			return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Whether the device shows an on-screen navigation bar (as the system configuration says).
	 */
	public static boolean hasNavigationBar(Context context) {
		Context ctx = contextOf(context);
		if (ctx == null) {
			return false;
		}
		Resources res = ctx.getResources();
		// getIdentifier returns 0 when the platform has no such resource, and the check on the
		// next line then gives false.
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && res.getBoolean(id);
	}

	/**
	 * Height in pixels of the navigation bar; 0 when the device has none.
	 */
	public static int getNavigationBarHeight(Context context) {
		// This check comes first so that a device with no bar returns 0 even if the platform
		// defines the dimension.
		if (!hasNavigationBar(context)) {
			return 0;
		}
		Resources res = contextOf(context).getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Saves the choice of server environment (true: test, false: product). It is read at the next
	 * start, from PreferenceStore "device", key "test_environment".
	 */
	public static void setTestEnvironment(Context context, boolean test) {
		Context ctx = contextOf(context);
		if (ctx != null) {
			// With no context at all, the choice is silently not saved.
			new PreferenceStore(ctx, ENVIRONMENT_STORE).putBoolean(ENVIRONMENT_KEY, test);
		}
	}
}
