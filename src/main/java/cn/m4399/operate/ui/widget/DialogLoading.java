/*
 * A download-progress dialog built on DialogCommon that adds a row with a bar, a size text and a
 * speed text. showUpdate must come first: it builds the title and a single cancel button from a
 * GameUpgradeInfo, and it inflates the progress row that later methods read. The download side
 * then calls resetProgress and feeds byte counts to setDownloaded. The first non-zero count starts
 * a main-looper loop that redraws every 500 ms until currentBytes reaches totalBytes. dismiss and
 * showPreparing stop the loop.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DialogLoading extends DialogCommon {
    private Handler handler = new Handler(Looper.getMainLooper());
    private View progressView;
    private long lastBytes;
    private long currentBytes;

    ProgressBar progressBar;
    private long totalBytes;
    private String totalSizeText;

    public DialogLoading(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    private DialogInfo buildInfo(GameUpgradeInfo info) {
        if (info.isPatch()) {
            totalSizeText = info.getPatchSize();
            // Patch sizes are read as megabytes, so a size text of "1.5" gives 1.5 * 1024 * 1024 =
            // 1572864 bytes.
            totalBytes = (long) (Double.valueOf(totalSizeText) * 1024 * 1024);
        } else {
            totalBytes = info.getSizeByte();
            totalSizeText = info.getSize();
        }

        String titleFormat = ResourceHelper.getString("m4399_ope_dialog_update_title");
        String message = ResourceHelper.getString("m4399_ope_dialog_downloding_msg");
        String button = ResourceHelper.getString("m4399_ope_cancel");

        DialogInfo dialogInfo = new DialogInfo();
        // With one button text, updateButtons places it by whichever listener is set. A listener
        // must therefore be registered before showUpdate for cancel to be bound.
        dialogInfo.buttonTexts = new String[] {
                button
        };

        info.isCompel();

        dialogInfo.message = message;
        dialogInfo.title = String.format(titleFormat, info.getVersion());

        return dialogInfo;
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            refreshProgress();
            // lastBytes is saved after the redraw, so the next tick's speed counts only bytes from
            // the last 500 ms.
            lastBytes = currentBytes;
        }
    };

    private void refreshProgress() {
        updateProgressBar();
        updateSizeText();
        updateSpeedText();
        if (currentBytes < totalBytes) {
            handler.postDelayed(progressRunnable, 500);
        }
    }

    private void updateProgressBar() {
        if (progressBar == null) {
            progressBar = (ProgressBar) progressView.findViewById(ResourceHelper
                    .getIdId("dialog_progress_bar"));
        }
        // totalBytes must be above zero. For example, 524288 of 1048576 bytes gives 50.
        progressBar.setProgress((int) (currentBytes * 100 / totalBytes));
    }

    private void updateSpeedText() {
        // bytes per 500 ms, scaled to kb per second
        double speed = (currentBytes - lastBytes) * 2 / 1024;
        if (speed < 0) {
            speed = 0;
        }
        TextView speedView = (TextView) progressView.findViewById(ResourceHelper
                .getIdId("tv_download_status"));
        speedView.setText(String.format("%.0fkb/s", speed));
    }

    private void updateSizeText() {
        TextView sizeTextView = (TextView) progressView.findViewById(ResourceHelper
                .getIdId("tv_download_size"));
        sizeTextView.setText(String.format(Locale.US, "%.2fM/%sM",
                currentBytes / (1024f * 1024f), totalSizeText));
    }

    public void setLeftEnabled(boolean enabled) {
        // leftButton is found only in updateButtons, so before showUpdate this call does nothing.
        if (leftButton != null) {
            leftButton.setEnabled(enabled);
        }
    }

    public void showUpdate(GameUpgradeInfo info) {
        DialogInfo dialogInfo = buildInfo(info);
        showInfo(dialogInfo);

        inflateProgress();
    }

    private void inflateProgress() {
        LinearLayout contentContainer = (LinearLayout) contentView.findViewById(ResourceHelper
                .getIdId("dialog_content"));

        progressView = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("m4399_ope_dialog_downloading_item"), null);
        contentContainer.addView(progressView);
    }

    public void resetProgress() {
        currentBytes = 0;
        lastBytes = 0;

        updateSpeedText();
        updateSizeText();

        progressBar = (ProgressBar) progressView.findViewById(ResourceHelper
                .getIdId("dialog_progress_bar"));
        progressBar.setMax(100);

        updateProgressBar();
    }

    public void setDownloaded(long downloaded) {
        // While lastBytes is zero, each call removes any pending tick and restarts the loop, so
        // only one loop runs. This first redraw still sees the previous currentBytes.
        if (lastBytes == 0) {
            lastBytes = downloaded;

            handler.removeCallbacks(progressRunnable);
            refreshProgress();
        }
        currentBytes = downloaded;
    }

    public void close() {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        handler.removeCallbacks(progressRunnable);
    }

    public void showPreparing() {
        handler.removeCallbacks(progressRunnable);
        TextView infoTextView = (TextView) progressView.findViewById(ResourceHelper
                .getIdId("tv_download_status"));
        infoTextView.setText(ResourceHelper.getString("m4399_ope_dialog_prepare_apk"));
        // This relies on progressBar already having been found by resetProgress or an earlier
        // redraw.
        progressBar.setProgress(100);

        TextView sizeTextView = (TextView) progressView.findViewById(ResourceHelper
                .getIdId("tv_download_size"));
        sizeTextView.setVisibility(View.INVISIBLE);
    }

    public void showRetry(final RetryListener retryListener) {
        leftButton.setVisibility(View.GONE);

        leftListener = null;

        // The retry button is added only when the right button is hidden, meaning cancel was on
        // the left. Otherwise the existing right button and its binding stay.
        if (rightButton.getVisibility() == View.GONE) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(ResourceHelper.getString("m4399_ope_retry"));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryListener.onRetry();
                }
            });
        }
    }

    public interface RetryListener {
        void onRetry();
    }
}
