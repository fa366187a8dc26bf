/*
 * A dialog that asks for a code shown as an image. The constructor inflates the layout at once, so
 * every setter here can find its views before show() is called. The caller attaches the confirm
 * and image-click listeners, supplies each new code bitmap through showCodeImage, and reads the
 * typed code with getCode. The cancel button only dismisses the dialog.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class FtnnIDCodeDialog extends Dialog {
    private EditText codeInput;

    public FtnnIDCodeDialog(Context context) {
        super(context, ResourceHelper.getStyleId("m4399ConfirmTheme"));

        setContentView(ResourceHelper.getLayoutId("m4399_rec_dialog_request_verify"));
        // A later line sets this to true, and that later call is the one that holds, so outside
        // taps do dismiss this dialog.
        setCanceledOnTouchOutside(false);

        setupCancelButton();
        codeInput = (EditText) findViewById(ResourceHelper.getIdId("id_edittext"));

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void setupCancelButton() {
        final TextView negativeButton = (TextView) findViewById(ResourceHelper.getIdId("alert_cancel"));
        negativeButton.setText(ResourceHelper.getString("m4399_rec_cancel"));
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Set confirm button listener.
     *
     * @param listener callback to handle confirm action
     */
    public void setConfirmListener(View.OnClickListener listener) {
        // The listener goes on the confirm container layout; the label is set on a separate text
        // view inside it.
        final LinearLayout alertSure = (LinearLayout) findViewById(ResourceHelper.getIdId("alert_sure"));
        ((TextView) findViewById(ResourceHelper.getIdId("alert_sure_tv")))
                .setText(ResourceHelper.getString("m4399_rec_ok"));
        if (alertSure != null) {
            alertSure.setOnClickListener(listener);
        }
    }

    /**
     * A typical use is to request a new code image when the current one is tapped.
     */
    public void setCodeClickListener(View.OnClickListener listener) {
        final ImageView code = (ImageView) findViewById(ResourceHelper.getIdId("id_code"));
        if (code != null) {
            code.setOnClickListener(listener);
        }
    }

    public void showCodeImage(Bitmap bitmap) {
        final ImageView code = (ImageView) findViewById(ResourceHelper.getIdId("id_code"));
        // A null bitmap leaves the image currently shown.
        if (bitmap != null && code != null) {
            code.setImageBitmap(bitmap);
        }
    }

    public String getCode() {
        // Returned untrimmed, exactly as typed.
        return codeInput.getText().toString();
    }

    public void clearCode() {
        codeInput.setText("");
    }

    /**
     * Takes a View visibility constant such as View.GONE; nothing happens if the layout has no
     * message view.
     */
    public void setMessageVisibility(int visibility) {
        final TextView message = (TextView) findViewById(ResourceHelper.getIdId("id_message"));
        if (message != null) {
            message.setVisibility(visibility);
        }
    }
}
