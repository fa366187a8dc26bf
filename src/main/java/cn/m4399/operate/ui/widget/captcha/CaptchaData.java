/*
 * Plain holder with public, mutable fields; either bitmap stays null until a caller assigns it.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/**
 * The two pictures of a slide captcha, as CaptchaImages.decodeCaptcha cuts them: the top third of
 * the background image, and the piece to slide.
 */
public class CaptchaData {
    public Bitmap imageBitmap;
    public Bitmap pieceBitmap;
}
