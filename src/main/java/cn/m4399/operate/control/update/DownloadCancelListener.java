/*
 * Handles the left, cancel button of the download progress dialog: it resets the downloader and
 * closes the dialog, and for a compulsory update it reopens the update dialog so the update cannot
 * be skipped.
 */
package cn.m4399.operate.control.update;

import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.recharge.utils.common.Logger;

class DownloadCancelListener implements DialogCommon.LeftClickListener {
    final UpdateDownloadListener listener;

    DownloadCancelListener(UpdateDownloadListener updateDownloadListener) {
        listener = updateDownloadListener;
    }

    @Override
    public void onLeftClick() {
        Logger.logDebug("cancel request download ");
        listener.manager.resetDownloader();
        listener.manager.loadingDialog.close();
        if (listener.manager.upgradeInfo.isCompel()) {
            listener.manager.updateDialog.show();
        }
    }
}
