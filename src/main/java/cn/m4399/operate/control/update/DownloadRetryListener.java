/*
 * Starts the update download again when the user asks to retry from the loading dialog's failure
 * state.
 */
package cn.m4399.operate.control.update;

import cn.m4399.operate.ui.widget.DialogLoading;

class DownloadRetryListener implements DialogLoading.RetryListener {
    /**
     * Gives access to the manager, whose downloader, dialog and task the retry drives.
     */
    final UpdateDownloadListener listener;

    DownloadRetryListener(UpdateDownloadListener updateDownloadListener) {
        listener = updateDownloadListener;
    }

    @Override
    public void onRetry() {
        //从失败对话框中先关掉then 再开启
        listener.manager.resetDownloader();
        listener.manager.loadingDialog.close();
        listener.manager.startDownloadTask();
    }
}
