package cn.m4399.recharge.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installedPackagesAreFoundAndOwnPackageInfoIsRead() {
        assertFalse(ClipboardHelper.isQqInstalled(context));
        assertFalse(ClipboardHelper.isAppInstalled(context, "com.sina.weibo"));

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(context.getPackageManager()).installPackage(qq);

        assertTrue(ClipboardHelper.isQqInstalled(context));
        assertTrue(ClipboardHelper.isAppInstalled(context, "com.tencent.mobileqq"));
        assertFalse(ClipboardHelper.isAppInstalled(context, null));

        PackageInfo own = ClipboardHelper.getPackageInfo(context);
        assertEquals(context.getPackageName(), own.packageName);
        assertEquals(context.getPackageName(), ClipboardHelper.getApplicationInfo(context).packageName);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void networkStateFollowsTheActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ClipboardHelper.isNetworkAvailable(context));
        assertEquals("WIFI", ClipboardHelper.getNetworkType(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13 /* LTE */, true,
                NetworkInfo.State.CONNECTED));
        assertEquals("4G", ClipboardHelper.getNetworkType(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ClipboardHelper.isNetworkAvailable(context));
        assertEquals("NONE", ClipboardHelper.getNetworkType(context));
    }

    @Test
    public void copyPutsPlainTextOnTheClipboardAndTestEnvironmentIsSaved() {
        ClipboardHelper.copy(context, "123456");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ClipboardHelper.setTestEnvironment(context, true);
        assertTrue(new PreferenceStore(context, "device").getBooleanWithDefault("test_environment", false));
        ClipboardHelper.setTestEnvironment(context, false);
        assertFalse(new PreferenceStore(context, "device").getBooleanWithDefault("test_environment", true));
    }
}
