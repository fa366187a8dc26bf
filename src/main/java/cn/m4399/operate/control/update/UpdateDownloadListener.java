/*
 * Connects downloader callbacks to UpdateManager's dialogs. On start it builds a progress dialog,
 * which cannot be cancelled for compulsory updates, and then feeds it progress. On success it
 * switches the dialog to a preparing state and asks the downloader to verify against the installed
 * APK path. On failure it offers a retry until RetryCounter's limit is reached, after which it
 * closes both dialogs and pauses the download. It works directly on UpdateManager's
 * package-private fields.
 */
package cn.m4399.operate.control.update;

import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.recharge.utils.common.ResourceHelper;

class UpdateDownloadListener implements OperateCenter.OnDownloadListener {
    final UpdateManager manager;

    UpdateDownloadListener(UpdateManager updateManager) {
        manager = updateManager;
    }

    @Override
    public void onDownloadStart() {
        //从更新对话框点入后开始下载
        manager.loadingDialog = new DialogLoading(manager.context);
        // The cancel button resets the downloader and may reopen a compulsory update dialog.
        manager.loadingDialog.setLeftListener(new DownloadCancelListener(this));

        manager.loadingDialog.showUpdate(manager.upgradeInfo);
        if (manager.upgradeInfo.isCompel()) {
            //不能通过back键取消dialog消失
            manager.loadingDialog.setCancelable(false);
        }
        manager.loadingDialog.show();
        // Progress is reset after showing, so a retried download starts from an empty bar.
        manager.loadingDialog.resetProgress();
    }

    @Override
    public void onDownloadProgress(long downloaded, long total) {
        manager.loadingDialog.setDownloaded(downloaded);
    }

    @Override
    public void onDownloadSuccess() {
        // Guarded because the dialog may already be gone; disabling the left button keeps cancel
        // from firing while verification runs.
        if (manager.loadingDialog != null && manager.loadingDialog.isShowing()) {
            manager.loadingDialog.showPreparing();
            manager.loadingDialog.setLeftEnabled(false);
        }
        // notify and start install
        manager.downloader.verify(
                manager.handler,
                manager.checker.getApkPath()
        );
    }

    @Override
    public void onDownloadFail(int code, String msg) {
        Toast.makeText(manager.context,
                ResourceHelper.getString("m4399_ope_network_error_when_downloading"),
                Toast.LENGTH_SHORT)
                .show();
        // The counter lives on UpdateManager, so retries accumulate across failures; with the
        // default limit of 20, the 21st failure gives up.
        if (manager.retryCounter.canRetry()) {
            manager.retryCounter.recordRetry();
            manager.loadingDialog.showRetry(new DownloadRetryListener(this));
        } else {
            Toast.makeText(manager.context, ResourceHelper.getString("m4399_ope_retry_too_many_times"), Toast.LENGTH_SHORT)
                    .show();
            manager.loadingDialog.dismiss();
            manager.updateDialog.dismiss();
            manager.pauseDownload();
        }
    }
}
