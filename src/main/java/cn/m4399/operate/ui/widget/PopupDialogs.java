/*
 * Static helpers for modal dialogs that pair a picture with a message into which the current
 * game's name is inserted. showDownloadPrompt and showPopup fill in the button texts and a fixed
 * title, then delegate to showPictureDialog. That method builds the content view, formats the
 * message as HTML, wires both buttons to the optional ConfirmCallback and shows the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class PopupDialogs {
    /**
     * Show a popup dialog with a picture background.
     *
     * @param context The instance of {@link Context}.
     * @param pic     The picture id.
     * @param msg     The message formatter string; the game name is inserted into it.
     * @param ok      The positive button text of the dialog.
     * @param cancel  The negative button text of the dialog.
     * @param cb      Receives whether the dialog was confirmed.
     */
    public static void showPopup(Context context, int pic, String msg, String ok,
                                 String cancel, final ConfirmCallback cb) {
        // showPopup always makes the dialog non-cancelable and passes no dismiss listener.
        final String title = ResourceHelper.getString("m4399_ope_pop_title");
        showPictureDialog(context, title, false, pic, msg, ok, cancel, cb, null);
    }

    /**
     * Show a dialog with a picture background and a message that contains the game name.
     */
    public static void showPictureDialog(Context ctx, String title, boolean cancelable, int pic,
                                         String msg, String ok, String cancel, final
                                         ConfirmCallback cb, DialogInterface.OnDismissListener dismiss) {
        final View contentView = LayoutInflater.from(ctx).inflate(ResourceHelper.getLayoutId
                ("m4399_ope_dialog_contain_picture"), null);
        // Together with the next check, a missing layout or view ends the call silently: no dialog
        // is shown and the callback never fires.
        if (contentView == null) { // If the content view is null, return
            return;
        }

        ImageView imgView = (ImageView) contentView.findViewById(ResourceHelper
                .getIdId("dialog_style_image"));
        TextView contentTextView = (TextView) contentView.findViewById(ResourceHelper.getIdId
                ("dialog_style_content"));

        if (imgView == null || contentTextView == null) {
            return;
        }

        // msg needs exactly one format specifier such as %s for the name. With none, the name is
        // silently dropped. With two or more, String.format throws MissingFormatArgumentException.
        final String gameName = DeviceManager.getInstance().getGameInfo().getName();
        // Game name in green, inserted into the message format.
        String coloredName = "<font color='#74C956'>" + "《" + gameName + "》" + "</font>";
        Spanned spanned = Html.fromHtml(String.format(msg, coloredName));

        // pic is a drawable resource id used as the image view's background, not as its image
        // source.
        imgView.setBackgroundResource(pic);
        contentTextView.setText(spanned);
        // The dialog spans the full width and wraps its content in height.
        final BaseDialog.Builder builder = new BaseDialog.Builder(ctx);
        builder.setDismissableTitle(title, cancelable)
                .setContentView(contentView)
                .setSize(new Pair<Integer, Integer>(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT))
                .setNegativeButton(cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cb may be null. Each button reports its result first and then
                                // dismisses the dialog, so a dismiss listener runs after onResult.
                                if (cb != null) {
                                    cb.onResult(false);
                                }
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cb != null) {
                                    cb.onResult(true);
                                }
                                dialog.dismiss();
                            }
                        });

        // The listener is attached only when one is given.
        if (dismiss != null) {
            builder.setOnDismissListener(dismiss);
        }
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show a download prompt dialog.
     *
     * @param ctx Context
     * @param pic the picture on top of the dialog.
     * @param msg tip message in the body of the dialog.
     * @param cb  the callback for interaction between the dialog and user.
     */
    public static void showDownloadPrompt(Context ctx, int pic, String msg, ConfirmCallback cb) {
        // Both button texts come from string resources; pressing cancel reports false to cb.
        showPopup(ctx, pic, msg, ResourceHelper.getString("m4399_ope_to_download"),
                ResourceHelper
                        .getString("m4399_ope_cancel"), cb);
    }


    /**
     * Receives the user's choice in a popup dialog.
     */
    public interface ConfirmCallback {
        /**
         * Confirm the callback result.
         *
         * @param result <code>true</code> if the positive button was pressed.
         */
        void onResult(boolean result);
    }

}
