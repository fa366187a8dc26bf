/*
 * Runs the update transfer and its check on worker threads and sends every listener callback
 * through a main-looper Handler. Each call to download makes a new stop flag and swaps it into
 * stopFlag, so pause and reset only ever stop the newest transfer. The .upgrade_meta file is
 * written before any byte arrives, and check deletes both it and the file when the MD5 or the
 * rebuilt patch does not match. install looks for the APK at the local path with ".patch" removed,
 * which is where rebuild writes it.
 */
package cn.m4399.operate.control.update.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.util.FileMd5;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.sigpipe.jbsdiff.Patch;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Downloads the new APK (or the patch, when the release offers one) into the update directory,
 * checks it and hands it to the package installer. The expected MD5 is written to .upgrade_meta
 * first, so that a partial file is kept and the next download goes on from where it stopped.
 * Listener calls come on the main thread.
 */
public class Downloader {
    /**
     * The message verify's handler gets when checking ends, whether it passed or failed; the
     * message itself carries no result.
     */
    public static final int MSG_VERIFY_FINISHED = 0x1401;

    private final Context context;
    private final GameUpgradeInfo info;
    /**
     * Callbacks are posted here so they run on the main thread, whatever worker thread produced
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Set to stop the running download; each download gets its own flag
    private volatile boolean[] stopFlag = new boolean[1];

    private Downloader(Context context, GameUpgradeInfo info) {
        this.context = context;
        this.info = info;
    }

    public static Downloader create(Context context, GameUpgradeInfo info) {
        return new Downloader(context, info);
    }

    private String getFileUrl() {
        // getFileMd5 makes the same isPatch choice, so the URL fetched and the MD5 checked always
        // belong to the same file.
        return info.isPatch() ? info.getPatchUrl() : info.getDownUrl();
    }

    private String getFileMd5() {
        return info.isPatch() ? info.getPatchMd5() : info.getMd5File();
    }

    private File getMetaFile() {
        return new File(info.getGameDir() + "/" + ".upgrade_meta");
    }

    /**
     * Downloads the file on its own thread. With installedApkPath, the file is checked as verify
     * does (a patch rebuilt from that APK) before the listener hears of success, and one that
     * fails the check is reported as a failure; without it, the caller verifies.
     */
    public void download(final OperateCenter.OnDownloadListener listener, final String installedApkPath) {
        // Stops any earlier thread through its own array, then gives the new thread a fresh one;
        // the old thread keeps its array, so this true never reaches the new download.
        stopFlag[0] = true;
        final boolean[] stopped = new boolean[1];
        stopFlag = stopped;
        new Thread("Upgrade-Download") {
            @Override
            public void run() {
                runDownload(listener, installedApkPath, stopped);
            }
        }.start();
    }

    private void runDownload(final OperateCenter.OnDownloadListener listener, String installedApkPath, boolean[] stopped) {
        // The same path holds a partial file to resume and the finished file that check reads.
        File file = new File(info.getLocalApkPath());
        FileUtils.writeFile(getMetaFile(), getFileMd5());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadStart();
            }
        });

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A kept file's length becomes the resume offset: a 1,000,000-byte partial file sends
            // "bytes=1000000-".
            long offset = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(getFileUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status = connection.getResponseCode();
            // With a Range asked for, 416 is taken to mean nothing is left to send; with
            // installedApkPath set, notifySuccess still checks the MD5, so a wrong file ends as a
            // failure.
            if (status == 416 && offset > 0) {
                // The kept file is already whole
                notifyProgress(listener, offset, offset);
                notifySuccess(listener, installedApkPath);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                notifyFailure(listener, status, "HTTP " + status);
                return;
            }
            // A 200 reply means the server ignored Range and sends the whole file, so the file is
            // overwritten and the count restarts at 0; only 206 appends after offset.
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            long downloaded = append ? offset : 0;
            long length = connection.getContentLength();
            // Unknown length gives -1; e.g. a 206 reply at offset 1,000,000 with Content-Length
            // 500,000 gives total 1,500,000.
            final long total = length < 0 ? -1 : downloaded + length;

            in = connection.getInputStream();
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[8192];
            long lastReported = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked after each read and before writing; a stop returns with no callback, and
                // the bytes already written stay for resuming.
                if (stopped[0]) {
                    Logger.logVerbose("Downloader: stopped at " + downloaded);
                    return;
                }
                out.write(buffer, 0, n);
                downloaded += n;
                // Progress is posted at most once per 64 KiB to limit main-thread posts; the call
                // after the loop reports the exact final count.
                if (downloaded - lastReported >= 64 * 1024) {
                    lastReported = downloaded;
                    notifyProgress(listener, downloaded, total);
                }
            }
            out.flush();
            notifyProgress(listener, downloaded, total);
            // With installedApkPath set, the check runs here on the download thread before success
            // is posted.
            notifySuccess(listener, installedApkPath);
        } catch (IOException e) {
            Logger.logError("Downloader: " + e);
            // An error that follows a stop is not reported, so a paused download ends without a
            // failure callback.
            if (!stopped[0]) {
                notifyFailure(listener, -1, String.valueOf(e.getMessage()));
            }
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks the downloaded file against the release's MD5; a patch is then applied to the
     * installed APK (installedApkPath) to give the new APK beside it. A file that does not match,
     * or a patch that gives no APK of md5_file, is deleted. The handler then gets MSG_VERIFY_FINISHED.
     */
    public void verify(final Handler handler, final String installedApkPath) {
        new Thread("Upgrade-Verify") {
            @Override
            public void run() {
                // check's result is dropped; the handler must learn the outcome some other way.
                check(installedApkPath);
                handler.sendEmptyMessage(MSG_VERIFY_FINISHED);
            }
        }.start();
    }

    private boolean check(String installedApkPath) {
        File file = new File(info.getLocalApkPath());
        String md5 = FileMd5.computeMd5(file);
        Logger.logVerbose("Downloader.verify: " + md5 + ", expected " + getFileMd5());
        // Short-circuits: rebuild runs only for a patch whose own MD5 matched, and a null MD5
        // counts as a mismatch.
        if (md5 == null || !md5.equalsIgnoreCase(getFileMd5())
                || info.isPatch() && !rebuild(installedApkPath, file)) {
            // Both files go, so the next download finds no file and starts from byte 0.
            file.delete();
            getMetaFile().delete();
            return false;
        }
        return true;
    }

    /**
     * Writes the new APK beside the patch from the installed APK and the patch; an APK that does
     * not match md5_file is deleted.
     */
    private boolean rebuild(String installedApkPath, File patch) {
        // Removes every ".patch" from the path, e.g. "game.apk.patch" becomes "game.apk"; install
        // looks at this same path.
        File apk = new File(info.getLocalApkPath().replace(".patch", ""));
        OutputStream out = null;
        try {
            out = new FileOutputStream(apk);
            // Both the installed APK and the patch are read wholly into memory before patching.
            Patch.patch(read(new File(installedApkPath)), read(patch), out);
        } catch (Exception e) {
            Logger.logError("Downloader.verify: patch failed, " + e);
        } finally {
            close(out);
        }
        // Reached even after a failed patch; a null MD5 fails equalsIgnoreCase, so the APK is
        // deleted.
        if (info.getMd5File().equalsIgnoreCase(FileMd5.computeMd5(apk))) {
            return true;
        }
        apk.delete();
        return false;
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            close(in);
        }
    }

    public boolean isApkReady() {
        return info.isHaveLocalApk();
    }

    /**
     * Hands the local APK to the package installer.
     */
    public void install() {
        // For a full download with no ".patch" in its path, this is the downloaded file itself.
        File apk = new File(info.getLocalApkPath().replace(".patch", ""));
        if (!apk.exists()) {
            Logger.logError("Downloader.install: no APK at " + apk);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(apk);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".m4399.fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                Logger.logError("Downloader.install: no file provider, " + e.getMessage());
            }
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Stops the running download; the partial file stays for the next download.
     */
    public void pause() {
        // Only sets the current flag; the thread stops at its next read, and a blocked read waits
        // for its timeout.
        stopFlag[0] = true;
    }

    /**
     * Drops the running download, so that download can start again.
     */
    public void reset() {
        // Does exactly what pause does.
        pause();
    }

    private void notifyProgress(final OperateCenter.OnDownloadListener listener, final long downloaded, final long total) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadProgress(downloaded, total);
            }
        });
    }

    private void notifySuccess(final OperateCenter.OnDownloadListener listener, String installedApkPath) {
        // A file that fails the check becomes a failure with code -1 and the install_abnormal
        // message, not a success.
        if (installedApkPath != null && !check(installedApkPath)) {
            notifyFailure(listener, -1, ResourceHelper.getString("m4399_ope_install_abnormal_apk"));
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadSuccess();
            }
        });
    }

    private void notifyFailure(final OperateCenter.OnDownloadListener listener, final int code, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFail(code, msg);
            }
        });
    }

    private void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Errors on close are swallowed so cleanup in finally never throws.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
