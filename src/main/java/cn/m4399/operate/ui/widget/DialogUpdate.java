/*
 * Shows a game update prompt built on DialogCommon, with a version title, release notes, release
 * time and download size. showUpdate fills the dialog from a GameUpgradeInfo and picks install or
 * update wording by whether a local package already exists. showCompulsory or showOptional then
 * displays it, with or without the left button. For a compelled update, each back press shows a
 * hint and schedules a delayed check, and the check ends the process when presses come faster than
 * the checks run.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DialogUpdate extends DialogCommon {

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * dialog.
     */
    Handler handler = new Handler();
    private GameUpgradeInfo updateInfo;
    private int backPressCount = 0;
    /**
     * Each back press posts one run 2 seconds later, and runCount counts the runs. With one press,
     * both counts reach 1 and nothing happens. With two presses within 2 seconds, the first run
     * sees runCount 1 against backPressCount 2 and calls System.exit(0).
     */
    private Runnable exitTask = new Runnable() {

        private int runCount = 0;

        @Override
        public void run() {
            runCount++;
            if (backPressCount != runCount) {
                System.exit(0);
            }
        }
    };

    public DialogUpdate(Context context) {
        super(context);
        // Outside touches never close this dialog; back presses are handled in onBackPressed.
        DialogUpdate.this.setCanceledOnTouchOutside(false);
    }

    private void bindUpdateInfo(GameUpgradeInfo info) {
        updateInfo = info;
        DialogCommon.DialogInfo dialogInfo = new DialogInfo();
        String actionName = "";
        String dialogTitle = "";
        // These are resource names; ResourceHelper turns them into text below, and the title is
        // formatted with the version.
        if (info.isHaveLocalApk()) {
            actionName = "m4399_ope_install_now";
            dialogTitle = "m4399_ope_dialog_install_title";
        } else {
            actionName = "m4399_ope_update_now";
            dialogTitle = "m4399_ope_dialog_update_title";
        }

        dialogInfo.title = String.format(ResourceHelper.getString(dialogTitle), info.getVersion());
        dialogInfo.message = info.getUpdateInfo();
        final String updateVal = ResourceHelper.getString(actionName);
        final String nextVal = ResourceHelper.getString("m4399_ope_action_next_time");
        // The next-time text comes first and the update or install text second.
        dialogInfo.buttonTexts = new String[]{nextVal, updateVal};
        showInfo(dialogInfo);

        // The update details layout is inflated and appended inside dialog_content after showInfo
        // has set the common title, message and buttons.
        LinearLayout content = (LinearLayout) super.contentView.findViewById(ResourceHelper.getIdId("dialog_content"));
        int viewLayoutId = ResourceHelper.getLayoutId("m4399_ope_dialog_update_content");
        View view = LayoutInflater.from(super.context).inflate(viewLayoutId, null);
        content.addView(view);
        fillUpdateContent(view, info);
    }

    private void fillUpdateContent(View view, GameUpgradeInfo info) {
        TextView tvTime = (TextView) view.findViewById(ResourceHelper.getIdId("m4399_ope_dialog_update_time"));
        TextView tvNewSize = (TextView) view.findViewById(ResourceHelper.getIdId("dialog_content_size"));
        TextView tvOldSize = (TextView) view.findViewById(ResourceHelper.getIdId("dialog_content_size_original"));

        String timeVal = String.format(ResourceHelper.getString("m4399_ope_dialog_update_time"), info.getDateline());
        tvTime.setText(timeVal);
        boolean isPatch = info.isPatch();
        // Sizes are strings parsed with Float.valueOf, so a non-numeric size throws
        // NumberFormatException. For a patch, the patch size is shown as the new size.
        float newSize = Float.valueOf(isPatch ? info.getPatchSize() : info.getSize());
        // The full size is struck through only for a patch that has not been downloaded. E.g. size
        // "52.34" formats to "(52.3M)", and the span from 1 to length-1 strikes "52.3M" but not
        // the parentheses.
        if (isPatch && !info.isHaveLocalApk()) {
            float oriSizeVal = Float.valueOf(info.getSize());
            String oriStr = String.format("(%.1fM)", oriSizeVal);
            SpannableString style = new SpannableString(oriStr);
            style.setSpan(new StrikethroughSpan(), 1, oriStr.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvOldSize.setText(style);
        }

        String sizeFormat;
        // A downloaded package gets a download-complete note after its size.
        if (info.isHaveLocalApk()) {
            sizeFormat = "%.1fM(下载完成)";
        } else {
            sizeFormat = "%.1fM";
        }

        tvNewSize.setText(String.format(sizeFormat, newSize));
    }

    public void showUpdate(GameUpgradeInfo info) {
        bindUpdateInfo(info);
    }

    /**
     * Hides the left button and blocks cancel, so neither back nor outside touches close the
     * dialog; call this after showUpdate.
     */
    public void showCompulsory() {
        super.leftButton.setVisibility(View.GONE);
        DialogUpdate.this.setCancelable(false);
        super.show();
    }

    public void showOptional() {
        super.leftButton.setVisibility(View.VISIBLE);
        super.show();
    }

    @Override
    public void onBackPressed() {

        // isCompel marks a forced update: each press shows a hint, counts itself and schedules
        // exitTask.
        if (updateInfo != null && updateInfo.isCompel()) {
            //退出程序
            Toast.makeText(super.context, ResourceHelper.getString("m4399_ope_update_force_hint"), Toast.LENGTH_SHORT).show();
            backPressCount++;
            handler.postDelayed(exitTask, 2000);

        }
        // This runs even for a forced update. super.onBackPressed cancels only a cancelable
        // dialog, so after showCompulsory the dialog stays open.
        super.onBackPressed();
    }
}
