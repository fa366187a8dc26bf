package cn.m4399.operate.screenshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import cn.m4399.operate.CoreRig;
import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends CoreRig {
    private static final String ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";

    @Test
    public void aSavedScreenshotIsSharedThroughTheInstalledApps() throws Exception {
        init(null);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        // shown before the save: its preview (ImageView.setImageURI) needs java.io opened to
        // Robolectric, which this JDK 17 run does not do
        ScreenshotSaver.setSavedPath(null);
        ShareDialog.isShowing = false;
        ShareDialog.show2(game, false);
        assertTrue(ShareDialog.current.isShowing());
        GridView channels = ShareDialog.current.findViewById(ResourceHelper.getIdId("share_channel_gv"));
        assertEquals(2, channels.getAdapter().getCount());

        ScreenshotSaver.saveBitmap(game, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
                recorder(ScreenshotManager.ScreenshotCallback.class));
        assertEquals("onSuccess", next());
        File png = new File(ScreenshotSaver.getSavedPath());
        assertEquals(Environment.DIRECTORY_PICTURES, png.getParentFile().getName());
        assertTrue(png.length() > 0);
        List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
        assertEquals(Uri.fromFile(png), broadcasts.get(broadcasts.size() - 1).getData());

        ResolveInfo zone = new ResolveInfo();
        zone.activityInfo = new ActivityInfo();
        zone.activityInfo.packageName = "com.m4399.gamecenter";
        zone.activityInfo.name = "ZonePublish";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(ZONE_PUBLISH), zone);
        channels.performItemClick(null, 0, 0);
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(ZONE_PUBLISH, share.getAction());
        assertEquals(png.getAbsolutePath(), share.getStringExtra("share_img_path"));
    }
}
