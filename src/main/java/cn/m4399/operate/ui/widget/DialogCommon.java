/*
 * A base dialog that shows a title, an optional title icon, a scrollable message and up to two
 * buttons, all taken from a DialogInfo. showInfo and showInfoWithListeners inflate a fresh content
 * view, copy the texts and icon into it, then pick button visibility and click bindings from the
 * number of button texts. Listeners must be set before that call, because buttons are bound only
 * inside updateButtons. A listener set afterwards is used by an already bound button but does not
 * bind a new one. Subclasses work through the protected contentView, buttons and listeners.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Dialog with up to two buttons.
 */
public class DialogCommon extends Dialog {

    protected DialogInfo info;
    protected Context context;

    protected TextView titleText;
    protected ImageView titleLogo;
    protected TextView messageText;
    protected Button leftButton, rightButton;

    protected LeftClickListener leftListener;
    protected RightClickListener rightListener;
    protected View contentView;
    private RelativeLayout titleContainer;

    public DialogCommon(Context context) {
        super(context, ResourceHelper.getStyleId("m4399DialogStyle"));
        // Window features must be requested before any content is set, which is why this is done
        // in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题

        this.context = context;
    }

    private void inflateContent() {
        // @layout/m4399_ope_dialog_common
        contentView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_ope_dialog_common"), null);

        // This calls the View overload of setContentView, which still works; only the resource-id
        // overload is turned into a no-op below.
        setContentView(contentView);
    }

    private void bindContent() {
        titleContainer = (RelativeLayout) contentView.findViewById(ResourceHelper.getIdId("dialog_title_container"));
        messageText = (TextView) contentView.findViewById(ResourceHelper.getIdId("tv_dialog_msg"));
        messageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleText = (TextView) titleContainer.findViewById(ResourceHelper.getIdId("tv_dialog_title"));
        titleLogo = (ImageView) titleContainer.findViewById(ResourceHelper.getIdId("iv_dialog_title_logo"));

        messageText.setText(info.message);
        titleText.setText(info.title);
        // An iconRes of 0 means no icon, so the title logo is hidden.
        if (info.iconRes == 0) {
            titleLogo.setVisibility(View.GONE);
        } else {
            titleLogo.setVisibility(View.VISIBLE);
            titleLogo.setImageResource(info.iconRes);
        }
    }

    private void bindLeftClick() {
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so leftListener must be non-null whenever
                // this button can be tapped.
                leftListener.onLeftClick();

            }
        });
    }

    private void bindRightClick() {
        rightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightListener.onRightClick();

            }
        });
    }

    public void showInfo(DialogInfo info) {
        this.info = info;

        // Each call inflates and sets a new content view, so repeated calls replace earlier
        // content and the buttons are looked up again.
        inflateContent();
        bindContent();
        updateButtons();
    }

    public void showInfoWithListeners(DialogInfo info,
            RightClickListener rightListener, LeftClickListener leftListener) {
        this.info = info;
        this.rightListener = rightListener;
        this.leftListener = leftListener;

        inflateContent();
        bindContent();
        updateButtons();
    }

    public void setRightListener(RightClickListener listener) {
        this.rightListener = listener;
    }

    public void setLeftListener(LeftClickListener listener) {
        this.leftListener = listener;
    }

    /**
     * buttonTexts must be non-null. Length 0 hides both buttons, length 1 shows one button, length 2
     * shows both, and any other length leaves the layout defaults.
     */
    protected void updateButtons() {
        final int length = info.buttonTexts.length;

        leftButton = (Button) contentView.findViewById(ResourceHelper.getIdId("btn_dialog_left"));
        rightButton = (Button) contentView.findViewById(ResourceHelper.getIdId("btn_dialog_right"));

        switch (length) {
            case 0:
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                break;
            // With one text, the left listener wins and the text goes on the left button;
            // otherwise a right listener puts it on the right button. With neither listener set,
            // both buttons keep their layout defaults and nothing is bound.
            case 1:
                if (leftListener != null) {
                    rightButton.setVisibility(View.GONE);
                    leftButton.setText(info.buttonTexts[0]);
                    bindLeftClick();
                } else if (rightListener != null) {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText(info.buttonTexts[0]);
                    bindRightClick();
                }
                break;
            case 2:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText(info.buttonTexts[0]);
                rightButton.setText(info.buttonTexts[1]);
                // Both buttons are bound here, so a two-button dialog needs both listeners set.
                bindRightClick();
                bindLeftClick();

                break;
            default:
                break;
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        // Disabled, use #showXxx instead.
    }

    public static class DialogInfo {
        public String title;
        public String message;
        public String[] buttonTexts;
        public int iconRes;
    }

    public interface LeftClickListener {
        void onLeftClick();
    }

    public interface RightClickListener {
        void onRightClick();
    }
}
