/*
 * Writes a captured bitmap as a PNG into the public Pictures directory and records the file path
 * in a static field that ShareDialog reads. It then asks the media scanner to index the file and
 * reports success or failure through the given callback.
 */
package cn.m4399.operate.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is to save the captured bitmap for the ScreenCapture to the sd card with a unique
 * file name.
 */

public class ScreenshotSaver {

    /**
     * Shared process-wide. ShareDialog reads it for the preview and the share intents, and its
     * loadImage replaces it with the path of a picked image.
     */
    private static String savedPath;

    public static String getSavedPath() {
        return savedPath;
    }

    public static void setSavedPath(String path) {
        savedPath = path;
    }

    /**
     * Save the bitmap in the sdcard.
     *
     * @param context  Context for the broadcast signal to the system to refresh the saved
     *                 directory.
     * @param bitmap   The bitmap to be saved.
     * @param callback When the image save is finished, it will be return to the caller.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, ScreenshotManager
            .ScreenshotCallback callback) {
        // create folder
        File folder = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdir creates only the last directory level.
        if (!folder.exists()) folder.mkdir();

        // create file in folder.
        File file = new File(folder, System.currentTimeMillis() + ".png");
        // The file is named by the current time in milliseconds plus .png; its path is stored here
        // so ShareDialog can read it after onSuccess.
        savedPath = file.getAbsolutePath();
        Logger.logDebugFormat("screenshot file's abosulute path:", file.getAbsolutePath());

        try {
            FileOutputStream fos = new FileOutputStream(file); //write to the sdcard
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logError("screenshot file not found");
            // Either failure skips the scan broadcast and reports only onFailure.
            callback.onFailure();
            return;
        } catch (IOException e) {
            Logger.logError("screenshot IOException");
            callback.onFailure();
            e.printStackTrace();
            return;
        }

        // make the gallery refresh the saved picture (the scan names the saved file).
        Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file));
        // Once scanned, the file gets a MediaStore row, which ShareDialog.getMediaUri looks up by
        // this path to share it by content Uri.
        context.sendBroadcast(scanner);
        callback.onSuccess();
    }
}
