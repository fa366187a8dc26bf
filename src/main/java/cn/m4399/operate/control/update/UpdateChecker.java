/*
 * Asks the server whether a newer build of the running app exists. startCheck picks a download
 * directory (external storage when write permission is held, otherwise the app cache, then a
 * permission request) and requires more than 200 MB free there. It then starts a background thread
 * that locates the installed APK, hashes it with MD5 and posts the device JSON, version code and
 * hash to the upgrade endpoint. Results are wrapped in UpdateCheckResult and delivered through the
 * Handler-backed executor, so the callback runs on the Handler's thread. localDir, apkPath and
 * apkMd5 are filled in step by step and read by the later steps.
 */
package cn.m4399.operate.control.update;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import cn.m4399.common.permission.OptionalPermissionCallback;
import cn.m4399.common.permission.PermissionRequester;
import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UpdateCheckResult;
import cn.m4399.operate.util.FileMd5;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.http.SyncJsonClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    protected Context context;

    /**
     * Chosen by startCheck or prepareExternalDir before the thread starts, and handed into the
     * result built from a server response.
     */
    private String localDir;
    /**
     * The installed app's sourceDir; read later through getApkPath for downloading and
     * verification.
     */
    private String apkPath;
    private String apkMd5;

    private final Executor executor;
    private final SyncJsonClient appResources;
    private Callback callback;

    public UpdateChecker(Context context, Callback callback, final Handler handler) {
        this.context = context;
        this.callback = callback;
        this.appResources = SyncJsonClient.getInstance();
        // Each notifyResult goes through handler.post, moving the callback off the update thread.
        this.executor = new Executor() {
            @Override
            public void execute(Runnable task) {
                handler.post(task);
            }
        };
    }

    public static boolean isAutoUpdateEnabled() {
        return DeviceManager.getInstance().getGameInfo().isAutoUpdateEnabled();
    }

    /**
     * Thread.run does nothing here because no target Runnable was given, so run amounts to
     * runUpdateCheck.
     */
    private class UpdateThread extends Thread implements Runnable {

        public UpdateThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            runUpdateCheck();
        }
    }

    private void runUpdateCheck() {
        // Short-circuits: hashApk runs only when the source was resolved, and either failure
        // yields code 3, a storage error, without contacting the server.
        if (resolveApkSource(context) &&
                hashApk()) {
            requestUpdate();
        } else {
            notifyResult(new UpdateCheckResult(
                    3, "m4399_ope_check_storage_error"));
        }
    }

    private boolean resolveApkSource(Context context) {
        ApplicationInfo applicationInfo = DeviceHelper.getApplicationInfo(context);
        if (null == applicationInfo) {
            return false;
        } else {
            apkPath = applicationInfo.sourceDir;
            return true;
        }
    }

    private boolean hashApk() {
        // An empty path, a missing file or an unreadable file all end in the storage error rather
        // than an exception.
        if (StringUtils.isEmpty(apkPath)) {
            return false;
        }

        File file = new File(apkPath);
        if (!file.exists() || !file.canRead()) {
            return false;
        }

        // Hashes the whole installed APK on the update thread; the digest is sent as md5File.
        apkMd5 = FileMd5.computeMd5(file);
        return true;
    }

    /**
     * Creates the directory if it is missing, returning false when mkdirs fails, then requires
     * strictly more than 200 MB free on its filesystem.
     */
    private boolean ensureDirectory(String localDir) {
        Logger.logVerboseFormat("user storage: %s", localDir);

        File locate = new File(localDir);

        // 创建目录
        if (!locate.exists()) {
            if (!locate.mkdirs()) {
                return false;
            }
        }

        FileUtils.setFilePermission(locate, "");

        // 判断剩余空间 （预留 200M）
        boolean enoughSpace = false;

        StatFs fs = new StatFs(locate.getPath());
        long blockSize = fs.getBlockSize();
        long availableBlocks = fs.getAvailableBlocks();
        // Bytes are converted to whole megabytes by integer division; for example, 4096-byte
        // blocks × 51,200 available blocks = 209,715,200 bytes = 200 MB, which fails the > 200
        // test.
        long availableSpace = blockSize * availableBlocks / 1024 / 1024;
        Logger.logInfo("availableSpace:" + availableSpace);

        if (availableSpace > 200) {
            enoughSpace = true;
        }

        return enoughSpace;
    }

    /**
     * Runs synchronously on the update thread through SyncJsonClient.
     */
    private void requestUpdate() {
        DeviceManager deviceManager = DeviceManager.getInstance();

        Map<String, String> params = new HashMap<String, String>();
        params.put("device", deviceManager.getDeviceJson());
        params.put("versioncode", String.valueOf(deviceManager.getGameInfo().getVersionCode()));
        params.put("md5File", apkMd5);

        JSONObject jsonObject = appResources.requestJson(ApiConfig.checkUpgradeUrl, params);
        Logger.logVerbose("check locate context, params: " + params + ", result: " + jsonObject);

        // A null response is treated as a network failure: the params are sent to analytics and
        // code 17 is delivered.
        if (null == jsonObject) {
            JSONObject data = new JSONObject();
            try {
                data.put("params", params.toString());
                Analytics.report("init.update", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyResult(new UpdateCheckResult(
                    17, "m4399_ope_update_result_network_error"));
        } else {
            String code = "";
            if (!jsonObject.isNull("code")) {
                code = jsonObject.optString("code");
            }

            // Any code other than 10501 or 200, including a missing one, which stays "", is
            // reported to analytics, yet the response is still passed on for UpdateCheckResult to
            // interpret.
            if (!"10501".equals(code) && !"200".equals(code)) {
                JSONObject data = new JSONObject();

                // 上报分析
                try {
                    data.put("params", params.toString());
                    RequestParams errorParams = new RequestParams();
                    errorParams.put("statusCode", code);
                    errorParams.put("errorResponse",
                            jsonObject.toString());

                    data.put("response", errorParams.toString());
                    Analytics.report("init.update", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            notifyResult(new UpdateCheckResult(localDir, jsonObject));
        }
    }

    private void notifyResult(final UpdateCheckResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public interface Callback {
        void onResult(UpdateCheckResult result);
    }

    public void startCheck() {
        PermissionRequester permissionManager = DeviceManager.getInstance().getPermissionManager();

        if (permissionManager.checkPermissions(this.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            prepareExternalDir();
        } else {
            // Without the permission, the cache directory is tried first; only when it cannot be
            // created or lacks space is the permission requested, with a grant leading to the
            // external directory and a denial quitting the game.
            localDir = context.getCacheDir().getAbsolutePath() + File.separator + "m4399_sdk" + File.separator
                    + "locate";
            if (ensureDirectory(localDir)) {
                UpdateThread serviceThread = new UpdateThread("Upgrade-Thread");
                serviceThread.start();
            } else {
                permissionManager.requestPermission(this.context,
                        new OptionalPermissionCallback() {
                            @Override
                            public void onGranted() {
                                prepareExternalDir();
                            }

                            @Override
                            public void onDenied() {
                                DeviceManager.getInstance().quitGame();
                            }
                        }, ResourceHelper.getString("m4399_rationale_storage_permission"),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    private void prepareExternalDir() {
        localDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "m4399_sdk"
                + File.separator + "locate";
        // When space is short, a storage error is delivered and no update thread is started.
        if (ensureDirectory(localDir)) {
            UpdateThread serviceThread = new UpdateThread(
                    "Upgrade-Thread");
            serviceThread.start();
        } else {
            notifyResult(new UpdateCheckResult(
                    3, "m4399_ope_check_storage_error"));
        }
    }

    /**
     * Stays null until the update thread has resolved the APK source.
     */
    public String getApkPath() {
        return this.apkPath;
    }

}
