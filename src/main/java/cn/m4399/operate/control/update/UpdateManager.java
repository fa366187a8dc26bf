/*
 * Process-wide singleton that runs the self-update flow. checkUpdate drives an UpdateChecker; on
 * result code 1 it keeps the upgrade info and creates a Downloader, then marks the check done and
 * tells the listener. downloadApk either installs a ready cached APK or starts a download. The
 * handler receives the downloader's verify-finished message on the main looper and either shows
 * the install dialog or, for an unusable APK, pauses and checks again. The context must be set
 * through setContext before checking, because the checker and dialogs are built from it.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.download.Downloader;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.UpdateCheckResult;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class UpdateManager {
    private static UpdateManager instance;
    protected Context context;

    UpdateChecker checker;

    /**
     * Set as soon as any check result arrives, success or not; downloadApk also needs a non-null
     * downloader.
     */
    boolean checked = false;
    private boolean downloadRequested = false;

    GameUpgradeInfo upgradeInfo;
    Downloader downloader;

    DialogUpdate updateDialog;
    DialogLoading loadingDialog;

    /**
     * A single counter for the manager's lifetime, shared by every download failure.
     */
    RetryCounter retryCounter = new RetryCounter();
    /**
     * Compared by identity in downloadApk to tell the built-in flow apart from a host-supplied
     * listener.
     */
    private OperateCenter.OnDownloadListener downloadListener = new UpdateDownloadListener(this);

    private OperateCenter.OnCheckFinishedListener checkListener = new OperateCenter.OnCheckFinishedListener() {
        @Override
        public void onCheckResponse(UpgradeInfo res) {
            int code = res.getResultCode();
            // Code 1 is the only case for which checkUpdate keeps upgrade info, so it opens the
            // update dialog; code 0 is only logged, and other codes show an error dialog only when
            // the context is an Activity that is not finishing.
            if (code == 1) {
                showUpdateDialog();
            } else if (code == 0) {
                Logger.logInfo(res.getResultMsg());
            } else {
                if (null != context && context instanceof Activity && !((Activity) context).isFinishing()) {
                    new DialogErrorMsg(context, code, res.getResultMsg()).show();
                }
            }
        }
    };
    /**
     * Bound to the main looper, so dialog and toast work runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == Downloader.MSG_VERIFY_FINISHED) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                upgradeInfo.checkLocalApkVersion();
                // If the re-read local APK does not qualify, the download is paused and an auto
                // check runs again, which does nothing when auto update is disabled.
                if (!(upgradeInfo.isHaveLocalApk())) {
                    Toast.makeText(context, ResourceHelper.getString("m4399_ope_install_abnormal_apk"), Toast.LENGTH_LONG).show();
                    UpdateManager.this.pauseDownload();
                    autoCheckUpdate();
                } else {
                    showInstallDialog();
                    downloader.install();
                }
            }
            return false;
        }
    });

    public static UpdateManager getInstance() {
        // Lazy creation under the class lock.
        synchronized (UpdateManager.class) {
            if (instance == null) {
                instance = new UpdateManager();
            }
            return instance;
        }
    }

    private UpdateManager() {
    }

    /**
     * Builds a new dialog on every call and replaces the previous reference; a compulsory update
     * gets no left listener, so only the update button is offered.
     */
    private synchronized void showUpdateDialog() {

        //刚打开的时候就显示的对话框
        updateDialog = new DialogUpdate(context);
        updateDialog.showUpdate(upgradeInfo);
        updateDialog.setRightListener(new DialogCommon.RightClickListener() {
            @Override
            public void onRightClick() {
                updateDialog.dismiss();
                //点击更新按钮之后
                startDownloadTask();
            }
        });
        if (!upgradeInfo.isCompel()) {
            updateDialog.setLeftListener(new DialogCommon.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    updateDialog.dismiss();
                }
            });
            updateDialog.showOptional();
        } else {
            updateDialog.showCompulsory();
        }
    }

    final void startDownloadTask() {
        downloadApk(downloadListener);
    }

    final void resetDownloader() {
        downloader.reset();
    }

    final void pauseDownload() {
        if (downloader != null) {
            downloader.pause();
        }
    }

    /**
     * Dismisses and drops any current update dialog first, so only one is tracked.
     */
    private void showInstallDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        updateDialog = new DialogUpdate(context);
        updateDialog.showUpdate(upgradeInfo);
        if (!upgradeInfo.isCompel()) {
            updateDialog.setLeftListener(new DialogCommon.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    updateDialog.dismiss();
                }
            });
            updateDialog.showOptional();
        } else {
            updateDialog.showCompulsory();
        }
        updateDialog.setRightListener(new DialogCommon.RightClickListener() {
            @Override
            public void onRightClick() {
                UpdateManager.this.installApk();
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Clears only the static reference; the next getInstance builds a fresh manager with empty
     * state.
     */
    public void release() {
        if (instance != null) {
            instance = null;
        }

    }

    public void checkUpdate(final OperateCenter.OnCheckFinishedListener listener) {
        UpdateChecker.Callback callback = new UpdateChecker.Callback() {
            @Override
            public void onResult(UpdateCheckResult result) {
                Logger.logDebug("Check context finished, " + result);
                // For any other code, upgradeInfo and downloader keep whatever values they had
                // before.
                if (result.getCode() == 1) {
                    upgradeInfo = result.getUpdateInfo();
                    downloader = Downloader.create(context, upgradeInfo);
                }

                // Checked before the listener hears it, so that it may go on to downloadApk
                checked = true;
                listener.onCheckResponse(result.toUpgradeInfo());
            }
        };

        checker = new UpdateChecker(context, callback, new Handler(Looper.getMainLooper()));
        checker.startCheck();
    }

    /**
     * Does nothing when the game info disables auto update.
     */
    public void autoCheckUpdate() {
        boolean enable = UpdateChecker.isAutoUpdateEnabled();
        Logger.logInfo("Auto check and update APK enabled? : " + enable);
        if (enable) {
            checkUpdate(checkListener);
        }
    }

    public void downloadApk(OperateCenter.OnDownloadListener listener) {
        if (!checked || downloader == null) {
            Logger.logInfo("Have you checked if new version filt or have local filt source?");
            return;
        }

        boolean validLocalCache = downloader.isApkReady();

        // Otherwise a download starts; the built-in listener passes null as the second argument
        // because its success handler calls verify itself, while a host listener passes the
        // installed APK path.
        if (checked && validLocalCache) {
            // downloaded to current position, install
            downloader.install();
            showInstallDialog();
        } else {
            // download to current version; the host hears of it once checked, the update dialog verifies itself
            downloader.download(listener, listener == downloadListener ? null : checker.getApkPath());
        }

        // Set on both the install and the download paths.
        downloadRequested = true;
    }

    /**
     * The checks above only log; install is attempted whenever a downloader exists.
     */
    public void installApk() {
        if (!checked) {
            Logger.logDebug("You have not check apk upgrade information...");
        }

        if ((null == downloader || !downloader.isApkReady()) && !downloadRequested) {
            Logger.logDebug("You have no downloaded source or local source to install...");
        }

        if (null != downloader) {
            downloader.install();
        }
    }

}
