/*
 * Hands a URL to the system download service so the file is saved in the public Downloads
 * directory with a notification. getDownloadDir first checks that external storage is mounted and
 * that the Downloads directory exists or can be made. If it cannot, the user only sees a
 * no-storage toast. If enqueueing the request throws, the URL is opened with a VIEW intent
 * instead, so another app can take over the download.
 */
package cn.m4399.operate.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DownloadHelper {
    /**
     * 下载链接
     */
    public static void download(Context context, String url) {
        // Guards against a missing context or an empty URL by logging and returning without any
        // toast.
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.logVerbose("context is null or url is empty,can't download");
            return;
        }
        // 获取到DownloadManager和添加一个下载任务
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 存储可用时下载到公共下载目录
        File dest = getDownloadDir();
        if (dest != null) {
            int index = url.lastIndexOf('/');
            String name = url.substring(index);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // 设置Notification栏下载信息
            request.setDescription(ResourceHelper
                    .getString("m4399_ope_usercenter_download_dest_tip"));
            // The visibility call is made only above API 11; VISIBLE_NOTIFY_COMPLETED keeps the
            // notification shown after the download ends.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                downloadManager.enqueue(request);
                Toast.makeText(
                        context,
                        ResourceHelper
                                .getString("m4399_ope_usercenter_download_tips"),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) { // 下载失败时交给浏览器打开
                // Fallback when enqueue fails: the URL is handed to whichever activity views it,
                // with the transition animation turned off.
                Intent enterWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                enterWeb.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(enterWeb);
            }
        } else {
            // Reached when getDownloadDir returned null, that is when storage is not mounted or
            // the directory could not be created.
            Toast.makeText(
                    context,
                    ResourceHelper
                            .getString("m4399_ope_usercenter_download_error_no_storage"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * 判断当前存储是否可用
     */
    private static File getDownloadDir() {
        // Returns null unless storage is mounted and the Downloads directory either exists or
        // mkdirs succeeds.
        File dest = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean success = true;
            if (!dest.exists()) {
                success = dest.mkdirs();
            }
            if (success) {
                return dest;
            }
        }
        return null;
    }

}
