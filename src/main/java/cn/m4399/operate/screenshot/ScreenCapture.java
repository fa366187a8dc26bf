/*
 * Takes one screenshot through the media projection API. The constructor starts a looper thread,
 * and its handler later runs every projection, virtual display and image callback. After the host
 * gets screen-capture permission, capture starts the projection and mirrors the screen into an
 * ImageReader sized to the current display. On the first frame it stops the projection, turns the
 * frame into a bitmap and hands it to ScreenshotSaver. ProjectionCallback releases the display and
 * listeners once stopped, and OrientationListener rebuilds the reader and display whenever the
 * rotation changes.
 */
package cn.m4399.operate.screenshot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import cn.m4399.operate.device.DeviceManager;

import java.nio.ByteBuffer;

/**
 * API 21 Image capturer. It is able to capture the screenshot by the image reader.
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {

    private Handler handler;
    /**
     * Static, so it holds the projection last started by any instance; stopProjection and
     * ProjectionCallback both act on that one.
     */
    private static MediaProjection projection;
    private Activity activity;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionManager projectionManager;
    private OrientationListener orientationListener;

    /**
     * Set false when a capture starts and true after the first frame is handled, so later frame
     * callbacks return at once.
     */
    private boolean captured;
    private int screenWidth;
    private int screenHeight;
    /**
     * Last rotation seen by OrientationListener; it starts at 0, so the first orientation event in
     * another rotation rebuilds the capture.
     */
    private int rotation;
    private int densityDpi;
    private Display display;

    private ImageReader.OnImageAvailableListener imageListener;

    public ScreenCapture(Activity activity) {
        this.activity = activity;
        projectionManager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Every other method posts to or registers callbacks on this handler, so they rely on this
        // thread having assigned it first. This class never quits the looper, so the thread keeps
        // running after a capture ends.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Create a virtual screen display whose size is the screen to capture, and start the projection
     * on it.
     *
     * @param resultCode From the callback of request the permission.
     * @param data       From the callback of request the permission.
     * @param listener   Image listener which will be called when image is available to capture the
     *                   screenshot. It should be used only once.
     */
    private void startProjection(int resultCode, Intent data, ImageReader
            .OnImageAvailableListener listener) {
        // get media projection.
        projection = projectionManager.getMediaProjection(resultCode, data);
        // Kept in a field because setupCapture installs it again on every rebuild after a rotation
        // change.
        imageListener = listener;

        if (null != projection) {
            densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
            display = activity.getWindowManager().getDefaultDisplay();
            // Registered before the display exists, so stopping the projection later runs
            // ProjectionCallback on the handler thread.
            projection.registerCallback(new ProjectionCallback(), handler);
            setupCapture(); //set capture for screen display.
            // orientation listener.
            orientationListener = new OrientationListener(activity);
            // Without a usable sensor, the capture keeps its first size even if the screen
            // rotates.
            if (orientationListener.canDetectOrientation())
                orientationListener.enable();
        }
    }

    /**
     * Create the image reader on the orientation-aware screen size, and create a virtual screen
     * display to get captured image.
     */
    private void setupCapture() {
        // orientation-aware size
        Point size = new Point();
        // getSize reports the size for the current rotation, e.g. 1080x1920 in portrait and
        // 1920x1080 in landscape, so reader and display match what is on screen.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // RGBA_8888 gives 4 bytes per pixel, which the bitmap copy in capture relies on; two
        // buffers let acquireLatestImage drop an older frame for the newest.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay("screencap", screenWidth, screenHeight,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, //flags
                imageReader.getSurface(), null, handler);
        // The listener runs on the handler thread, so the bitmap work and the file save in capture
        // stay off the main thread.
        imageReader.setOnImageAvailableListener(imageListener, handler);
    }

    /**
     * Request the permission to capture screenshot.
     *
     * @param activity Activity to get the permission.
     */
    public void requestPermission(Activity activity) {
        // The user's answer comes back to this activity's onActivityResult with request code
        // 10086; the resultCode and Intent delivered there are what capture needs.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 10086);
    }

    /**
     * Stop capturing projection where capturing has been finished.
     */
    public void stopProjection() {
        // Posted so the stop runs on the same thread as the projection callbacks; the actual
        // cleanup happens in ProjectionCallback.onStop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (projection != null) {
                    projection.stop();
                }
            }
        });
    }

    /**
     * Capture a screenshot. It will request the next frameImage and transfer to the bitmap, then
     * save.
     *
     * @param resultCode From the callback of request the permission.
     * @param data       From the callback of request the permission.
     * @param callback   When the capture has finished, it will be called to return the result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void capture(int resultCode, Intent data, final ScreenshotManager.ScreenshotCallback callback) {
        captured = false;
        // The listener can fire several times before the stop takes effect, and only the first
        // frame is used.
        startProjection(resultCode, data, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (captured) {
                    return;
                }
                // The stop is only posted, so the frame below is still read before the display is
                // released.
                stopProjection();

                Image image = reader.acquireLatestImage();
                int width = image.getWidth();
                int height = image.getHeight();

                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                // The rowStride might be greater than width*pixelStride,
                // which make problem of low order padding(in bytes).
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be wider than the image. E.g. width 1080 and pixelStride 4 need 4320
                // bytes; with rowStride 4352, rowPadding is 32 bytes, so the first bitmap is 1080
                // + 32 / 4 = 1088 pixels wide to take the buffer as it is.
                int rowPadding = rowStride - pixelStride * width;

                // create bitmap
                Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buffer);
                // Crops the padded columns off again, leaving exactly width by height.
                bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);

                // Closing returns the buffer to the reader, which holds at most two images.
                image.close();

                // save bitmap
                if (bmp != null) {
                    ScreenshotSaver.saveBitmap(DeviceManager.getInstance().getContext(), bmp,
                            callback);
                }

                captured = true;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs after stopProjection stops the projection; the release is posted to the handler
            // thread like the rest of the capture work.
            Log.e("ScreenCapture", "stopping projection.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (imageReader != null) {
                        // Detaching the listener stops further frame callbacks; the reader itself
                        // stays open.
                        imageReader.setOnImageAvailableListener(null, null);
                    }
                    if (orientationListener != null) {
                        orientationListener.disable();
                    }
                    // Unregistered last, after the display and listeners are released.
                    projection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }

    private class OrientationListener extends OrientationEventListener {

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports every small angle change, so the capture is rebuilt only when the
            // display rotation itself changes.
            int rotate = display.getRotation();
            if (rotation != rotate) {
                rotation = rotate;
                // The old display and listener are dropped before setupCapture builds a new reader
                // and display at the rotated size on the same projection; a failure is only
                // printed.
                try {
                    // release the last
                    if (virtualDisplay != null) virtualDisplay.release();
                    if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                    // recreate setup.
                    setupCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
