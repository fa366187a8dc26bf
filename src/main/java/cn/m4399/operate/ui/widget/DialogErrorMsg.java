/*
 * An error dialog that cannot be cancelled and shows a result code and a message, with two
 * choices: quit the game or retry the version check. Each button first dismisses the dialog, then
 * posts a message to the Handler. Message 1 ends the process and message 2 starts an automatic
 * update check.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DialogErrorMsg extends DialogCommon {

    /**
     * The Handler takes the looper of the thread that builds the dialog, so its messages run on
     * that thread after the click handler returns.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    System.exit(0);
                    break;
                case 2:
                    UpdateManager.getInstance().autoCheckUpdate();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public DialogErrorMsg(Context context, int code, String message) {
        super(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        showInfoWithListeners(buildErrorInfo(code, message), new RightClickListener() {

            @Override
            public void onRightClick() {
                // Check version
                dismiss();
                handler.sendEmptyMessage(2);
            }
        }, new LeftClickListener() {

            @Override
            public void onLeftClick() {
                // Quit game
                dismiss();
                // The exit is posted 100 ms later, so it runs after this click handler and the
                // dismiss have returned.
                handler.sendEmptyMessageDelayed(1, 100);
            }
        });
    }

    private DialogInfo buildErrorInfo(int code, String message) {
        DialogInfo errorInfo = new DialogInfo();

        errorInfo.title = getText("m4399_ope_check_error");
        // Index 0 becomes the left (quit) button and index 1 the right (retry) button in
        // updateButtons, matching the listeners passed above.
        errorInfo.buttonTexts = new String[] {
                getText("m4399_ope_update_quit_game"), getText("m4399_ope_update_retry_check")
        };
        errorInfo.iconRes = ResourceHelper.getDrawableId("m4399_ope_account_type_sina_weibo");
        errorInfo.message = String.format(getText("m4399_ope_result_code"), code) + "\n"
                + String.format(getText("m4399_ope_result_msg"), message);

        return errorInfo;
    }

    private String getText(String key) {
        return ResourceHelper.getString(key);
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored.
    }
}
