/*
 * Looks up resources by name at runtime through an application context and package name cached by
 * init, so callers need no compiled resource ids. init must run before any other method, or
 * appContext is still null. getIdentifier returns 0 for an unknown name, and every typed getter
 * passes that 0 on. The short-named methods forward to the longer ones.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

public class ResourceHelper {
	private static String packageName;
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		packageName = context.getPackageName();
	}

	public static int getIdentifier(String resName, String resType) {
		return appContext.getResources().getIdentifier(resName, resType, packageName);
	}

	public static int getStringId(String resName) {
		return getIdentifier(resName, "string");
	}

	public static String getString(String resName) {
		// An unknown name gives id 0, which makes getString throw Resources.NotFoundException.
		return appContext.getString(getIdentifier(resName, "string"));
	}

	public static int getLayoutId(String resName) {
		return getIdentifier(resName, "layout");
	}

	public static int getDrawableId(String resName) {
		return getIdentifier(resName, "drawable");
	}

	public static int getIdId(String resName) {
		return getIdentifier(resName, "id");
	}

	public static int getColorId(String resName) {
		return getIdentifier(resName, "color");
	}

	public static int getStyleId(String resName) {
		return getIdentifier(resName, "style");
	}

	public static int getAnimId(String resName) {
		return getIdentifier(resName, "anim");
	}

	public static int getDimenId(String resName) {
		return getIdentifier(resName, "dimen");
	}

	public static int getBoolId(String resName) {
		return getIdentifier(resName, "bool");
	}

	public static int getIntegerId(String resName) {
		return getIdentifier(resName, "integer");
	}

	public static int getResId(String resName, String resType) { return getIdentifier(resName, resType); }

	public static String string(String resName) { return getString(resName); }

	public static int getLayout(String resName) { return getLayoutId(resName); }

	public static int getId(String resName) { return getIdId(resName); }

	public static int getColor(String resName) { return getColorId(resName); }

	public static int getStyle(String resName) { return getStyleId(resName); }

	public static int dpToPx(float dp) {
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5, and 10dp gives 15.5, which truncates to 15.
		return (int) (dp * appContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
