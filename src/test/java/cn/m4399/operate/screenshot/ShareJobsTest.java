/*
 * Tests the screenshot share flow from the user centre. The share icon finishes the page and
 * starts AuthActivity, which asks for a screen capture; the test answers with a fake grant, queues
 * one blue frame on the capture's ImageReader surface and waits for the ShareDialog. It then
 * checks the saved picture, the media-scan broadcast, the channel list, the intent sent to an
 * installed share app, the dialog for a missing game box app, and the intent to the game centre
 * once present. A second test shares a gallery picture known only by its content URI. Two shadows
 * supply frame pixels and file-descriptor decoding.
 */
package cn.m4399.operate.screenshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.CoreRig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareJobsTest.DisplayFrame.class, ShareJobsTest.FileDecoder.class})
public class ShareJobsTest extends CoreRig {

    /** The pixels a display queues on the capture's surface: Robolectric's surface images have none. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class DisplayFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Set by the test before the surface posts; getPlanes reads it, so a frame must exist by
         * then.
         */
        static Bitmap frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // The bitmap's pixels are copied into a buffer of its byte count, and rewinding puts
            // the read position back at 0 for the reader.
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return frame.getRowBytes(); }
                // Four bytes per pixel matches ARGB_8888, and the row stride comes from the bitmap
                // so rows line up without padding errors.
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    /** A picture file decoded for the share dialog's preview: Robolectric decodes no file descriptor on SDK 35. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) {
            // The descriptor is read as a stream through the stream overload with a 4096-byte
            // buffer; the length is not used.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    /** The system's grant of a screen capture, as its prompt returns it once allowed. */
    private static Intent captureGrant() {
        // The proxy answers asBinder with the token, any boolean method with true and any int
        // method with its first argument (0 when none), and everything else with null.
        Binder token = new Binder();
        token.attachInterface((IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class}, (p, m, args) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (args == null ? 0 : args[0]) : null),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The token goes under the projection extra, the place a capture result carries it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    // Registers a package with one activity, so a share intent aimed at that component resolves.
    private static void install(String packageName, String activity) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.activities = new ActivityInfo[]{new ActivityInfo()};
        app.activities[0].packageName = packageName;
        app.activities[0].name = activity;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    // Reads a private field declared on the object's own class; inherited fields are not found.
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A signed-in start; the player taps the floating ball, which opens the user centre. */
    private ActivityController<UserCenterActivity> openUserCenter() throws Exception {
        init("10001");
        // The false predicate makes this wait the full time, long enough for the floating ball to
        // be added.
        idle(500, () -> false);
        AssistView ball = null;
        // The ball is looked up among window views; if none is found, ball stays null and the tap
        // below throws.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof AssistView) ball = (AssistView) v;
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(100, () -> false);
        return Robolectric.buildActivity(UserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void theShareIconCapturesTheScreenAndSharesThePicture() throws Exception {
        install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        install("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
        // the public folders lie in external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActivityController<UserCenterActivity> center = openUserCenter();
        center.get().findViewById(ResourceHelper.getIdId("index_share")).performClick();
        // The share icon finishes the user centre before capture starts, and the controller is
        // then destroyed.
        assertTrue(center.get().isFinishing());
        center.destroy();

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(center.get()).getNextStartedActivity()).setup().get();
        // The auth screen starts the system capture prompt for a result, which is answered as
        // allowed.
        Intent prompt = shadowOf(auth).getNextStartedActivityForResult().intent;
        shadowOf(auth).receiveResult(prompt, Activity.RESULT_OK, captureGrant());
        // The capturer's private ImageReader is reached through screenshotHelper so the frame can
        // be sized to it.
        ImageReader reader = (ImageReader) field(((ScreenshotManager) field(auth, "screenshotHelper")).getCapturer(), "imageReader");
        DisplayFrame.frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        DisplayFrame.frame.eraseColor(Color.BLUE);
        Surface surface = reader.getSurface();
        // Locking and posting the surface queues a frame, which DisplayFrame fills from the blue
        // bitmap.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));   // the display queues the frame
        idleUntil(() -> ShareDialog.isShowing, 5000);

        File png = new File(ScreenshotSaver.getSavedPath());
        // A blue pixel at (5, 5) shows the saved file holds the captured frame.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(png.getPath()).getPixel(5, 5));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()   // the gallery scans the file
                .anyMatch(b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction()) && Uri.fromFile(png).equals(b.getData())));
        GridView channels = ShareDialog.current.findViewById(ResourceHelper.getIdId("share_channel_gv"));
        assertEquals(4, channels.getAdapter().getCount());   // game box, QQ, Weibo, WeChat
        // Channel 3 is picked; the asserts below show it targets the ShareToTimeLineUI activity.
        channels.performItemClick(null, 3, 0);
        Intent sent = shadowOf(auth).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), sent.getComponent());
        // The read-URI grant lets the receiving app open the picture's content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the shared URI back yields the same blue picture.
        assertEquals(Color.BLUE, BitmapFactory.decodeStream(game.getContentResolver().openInputStream(image)).getPixel(5, 5));

        channels.performItemClick(null, 0, 0);   // the game box app is absent
        TextView message = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdId("dialog_style_content"));
        // The message embeds the game's name, wrapped in 《 and 》.
        assertEquals(String.format(ResourceHelper.getString("m4399_ope_pop_quit_without_gamebox_msg"),
                "《" + DeviceManager.getInstance().getGameInfo().getName() + "》"), message.getText().toString());

        // with the game centre app there, the picture and the player's token go to it alone
        ComponentName zone = new ComponentName("com.m4399.gamecenter", "ZonePublish");
        IntentFilter publish = new IntentFilter("com.m4399.gamecenter.action.ZONE_PUBLISH");
        publish.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity and its ZONE_PUBLISH filter are added so the publish intent resolves to it.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(zone);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(zone, publish);
        channels.performItemClick(null, 0, 0);
        sent = shadowOf(auth).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter", sent.getPackage());
        assertEquals(png.getPath(), sent.getStringExtra("share_img_path"));
        assertEquals(DeviceManager.getInstance().getUserInfo().getAccessToken(), sent.getStringExtra("access_token"));
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsSharedByItsUri() throws Exception {
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        // a picture of the gallery whose row has no file path
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver serves the PNG bytes for that URI, so the picture opens without a file
        // path.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        ActivityController<UserCenterActivity> center = openUserCenter();
        // isShowing is static and may be left set by the earlier test, so it is cleared before
        // showing the dialog.
        ShareDialog.isShowing = false;
        ShareDialog.showDialog(center.get(), true);   // the index page's share entry before Android 5
        // The picture button starts a picker for a result; it is answered with the gallery URI.
        ShareDialog.current.findViewById(ResourceHelper.getIdId("share_img")).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(center.get()).getNextStartedActivityForResult();
        shadowOf(center.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        GridView channels = ShareDialog.current.findViewById(ResourceHelper.getIdId("share_channel_gv"));
        channels.performItemClick(null, 1, 0);   // WeChat
        Intent sent = shadowOf(center.get()).getNextStartedActivity();
        // With no file path the picture is shared by its original URI, unchanged.
        assertEquals(picked, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Dismissing the static current dialog keeps it from lingering into later tests.
        ShareDialog.current.dismiss();
    }
}
