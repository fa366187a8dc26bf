package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Progress dialog whose message may be set before or after its views exist. The message field
 * always holds the latest text.
 */
public class FtnnProgressDialog extends Dialog {
    private CharSequence message;
    private TextView messageView;
    private LinearLayout cancelView;

    public FtnnProgressDialog(Context context) {
        super(context, ResourceHelper.getStyleId("m4399RecProgressDialogStyle"));
    }

    /**
     * Construct an progress dialog with message to show.
     *
     * @param context context which the dialog attaches to
     * @param message message to show by the progress dialog
     */
    public FtnnProgressDialog(Context context, CharSequence message) {
        super(context, ResourceHelper.getStyleId("m4399RecProgressDialogStyle"));

        this.message = message;
        // onCreate has not run yet, so messageView is null and this only stores the text.
        setMessage(message);
    }

    /**
     * Show a progress dialog with a message.
     *
     * @param context the dialog attaches to
     * @param message content to show
     * @return the progress dialog instance
     */
    public static FtnnProgressDialog show(Context context, CharSequence message) {
        // Built without a message and not cancellable, so the back key does not close it.
        FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getLayoutId("m4399_progress_dialog"));

        ProgressBar progressBar = (ProgressBar) findViewById(ResourceHelper.getIdId("pgd_progress"));
        messageView = (TextView) findViewById(ResourceHelper.getIdId("pgd_message"));
        cancelView = (LinearLayout) findViewById(ResourceHelper.getIdId("pgd_cancel"));

        // Applies text set before showing, since the views only exist from here on.
        if (null != message) {
            setMessage(message);
        }
    }

    /**
     * Set the text to show by the dialog.
     *
     * @param message text to show
     */
    public void setMessage(CharSequence message) {
        if (null != messageView) {
            messageView.setText(message);
        }
        this.message = message;
    }

    /**
     * Show dialog with a text.
     *
     * @param message text to show
     */
    public void showWithMessage(CharSequence message) {
        setMessage(message);
        show();
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        // cancelView is assigned only in onCreate, so call this after the dialog has been shown.
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(cancelListener);
    }
}
