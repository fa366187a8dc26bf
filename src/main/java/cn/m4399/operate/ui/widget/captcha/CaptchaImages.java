/*
 * Decodes a pair of Base64 captcha images into bitmaps and provides small bitmap helpers: corner
 * rounding by a masked redraw, scaling to a height while keeping the aspect ratio, and dp-to-pixel
 * conversion. Each method is static and returns a new bitmap or value without shared state.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Base64;

public class CaptchaImages {
    public static CaptchaData decodeCaptcha(String image, String piece) {
        CaptchaData data = new CaptchaData();
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        Bitmap full = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The crop below uses integer division, so remainder rows are dropped: a 301-pixel-high
        // image yields a 100-row crop.
        int width = full.getWidth();
        int height = full.getHeight();
        // Keep only the top third of the image.
        data.imageBitmap = Bitmap.createBitmap(full, 0, 0, width, height / 3);

        // The piece image is decoded whole, unlike the background, and both bitmaps go back to the
        // caller together in one CaptchaData.
        bytes = Base64.decode(piece, Base64.DEFAULT);
        data.pieceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return data;
    }

    /**
     * Clip corners for bitmap
     */
    public static Bitmap roundCorners(Bitmap bitmap, int round) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, round, round, paint);
        // SRC_IN keeps the source bitmap's pixels only where the rounded rectangle was already
        // painted, so the corners outside it stay transparent in the ARGB_8888 target.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return target;
    }

    /**
     * Scale bitmap to height, calculate its width
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        // Width is computed in integer math before the matrix is built: a 200x100 bitmap scaled to
        // height 50 gives width 100.
        int newWidth = width * newHeight / height;
        Matrix m = new Matrix();
        m.postScale((float)newWidth / width, (float)newHeight / height);
        return Bitmap.createBitmap(origin, 0, 0, width, height, m, true);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5, so 5 pixels.
        return (int)(dpValue * scale + 0.5f);
    }
}
