/*
 * Builds a configurable dialog. The Builder collects settings into a BuildParams, and create fills
 * in the default layout and style when none were set. The constructor keeps those params and
 * inflates a separate sections layout that holds the stock title, message and dismissable-title
 * views. When the dialog is created, onCreate inflates the main layout (sized if a size was
 * given), finds the title and content frames, and initViews fills title, content and buttons from
 * the params. Stock views are moved out of the sections layout into those frames, so setTitle and
 * setMessage only act after onCreate has found the frames.
 */
package cn.m4399.common.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Base dialog support customized size, layout and contents.
 **/
public class BaseDialog extends Dialog {
    /**
     * Settings read by every setup step; they are set once in the constructor and not replaced
     * afterwards.
     */
    protected BaseDialog.BuildParams params;
    /**
     * Holds the spare title, message and dismissable-title views; each one is removed from it
     * before being added to a frame, because an Android view can have only one parent.
     */
    protected LinearLayout rootLayout;
    /**
     * Null until onCreate looks it up; setTitle and setMessage check for null, so calling them
     * earlier does nothing.
     */
    protected FrameLayout titleArea;
    protected FrameLayout contentArea;

    protected BaseDialog(Context context, BaseDialog.BuildParams params) {
        // The theme comes from params.styleRes, so a style must already be resolved;
        // Builder.create supplies the default when styleRes is zero or negative.
        super(context, params.styleRes);
        this.params = params;
        // Inflated with no parent, so none of these views appears until one is moved into a frame.
        rootLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(ResourceHelper.getLayoutId("m4399_com_base_dialog_default_sections"), null, false);
        // BuildParams.cancelable starts false, so a built dialog cannot be cancelled unless
        // setCancelable(true) was called.
        setCancelable(this.params.cancelable);
    }

    // Setup message.
    private void setupContent() {
        // A custom content view wins over the message; with neither, setMessage receives null and
        // adds nothing, leaving the content area empty.
        if (this.params.contentView != null) {
            contentArea.addView(this.params.contentView);
        } else {
            setMessage(params.message);
        }
    }

    // Setup title
    private void setupTitle() {
        // Title priority: custom view first, then title text (with or without a close button), and
        // with neither the title area and its separator are hidden.
        if (this.params.titleView != null) {
            titleArea.addView(this.params.titleView);
        } else if (this.params.title != null) {
            if (this.params.dismissableTitle) {
                // The dismissable title row lives in the sections layout; its close button simply
                // dismisses the dialog.
                LinearLayout titleLayout = (LinearLayout) rootLayout.findViewById(getResourceId
                        ("base_dialog_dismissable_title"));
                ((TextView) titleLayout.findViewById
                        (getResourceId("tv_title"))).setText
                        (this.params.title);
                ((ImageButton) (titleLayout.findViewById
                        (getResourceId("iv_dismiss")))).setOnClickListener
                        (new View.OnClickListener
                                () {

                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                // The row is detached from rootLayout first, since adding a view that still has a
                // parent throws.
                rootLayout.removeView(titleLayout);
                titleArea.addView(titleLayout);
            } else {
                // Calls the public setTitle, which moves the plain title text view into the title
                // frame.
                setTitle(this.params.title);
            }
        } else {
            titleArea.setVisibility(View.GONE);
            // Looked up in the dialog's own content view rather than rootLayout; a layout without
            // a separator returns null, hence the check.
            ImageView separator = (ImageView) findViewById(getResourceId
                    ("base_dialog_separator"));
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    // Setup positive and negative buttons
    private void setupButtons() {
        // A button is shown only when its text is set; a shown button without a listener does
        // nothing on click and does not dismiss the dialog.
        boolean showPositiveButton = (this.params.positiveText != null) ? true : false;
        boolean showNegativeButton = (this.params.negativeText != null) ? true : false;

        // The right button is the positive one and passes which = 1 to its listener; the left one
        // passes 0.
        Button right = (Button) findViewById(getResourceId("base_dialog_right_btn"));
        if (right != null) {
            if (showPositiveButton) {
                right.setText(this.params.positiveText);
                if (this.params.positiveListener != null) {
                    right.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            params.positiveListener.onClick(BaseDialog.this, 1);
                        }
                    });
                }
            } else {
                right.setVisibility(View.GONE);
            }
        }

        Button left = (Button) findViewById(getResourceId("base_dialog_left_btn"));
        if (left != null) {
            if (showNegativeButton) {
                left.setText(this.params.negativeText);
                if (this.params.negativeListener != null) {
                    left.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            BaseDialog.this.params.negativeListener.onClick(BaseDialog.this, 0);
                        }
                    });
                }
            } else {
                left.setVisibility(View.GONE);
            }
        }

        // With no button text at all, the whole button row is hidden so the dialog has no empty
        // bar.
        if (!showNegativeButton && !showPositiveButton) {
            LinearLayout button_container = (LinearLayout) findViewById(getResourceId
                    ("base_dialog_ll_btns_container"));
            if (button_container != null) {
                button_container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View ids are resolved by name at run time, so a misspelt name gives an id that findViewById
     * cannot match.
     */
    private int getResourceId(String id) {
        return ResourceHelper.getIdId(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set size of dialog.
        LinearLayout dialogContent = (LinearLayout) LayoutInflater.from(getContext()).inflate(this
                .params.layoutRes,
                null, false);
        // With a size, width and height go to the layout params as given (pixels, or
        // MATCH_PARENT/WRAP_CONTENT); without one, the layout's own dimensions apply.
        if (this.params.size != null) {
            setContentView(dialogContent, new ViewGroup.LayoutParams(this.params
                    .size.first, this
                    .params.size.second));
        } else {
            setContentView(this.params.layoutRes);
        }
        titleArea = (FrameLayout) findViewById(getResourceId("base_dialog_title_erea"));
        contentArea = (FrameLayout) findViewById(getResourceId("base_dialog_main_content"));
        // Must run after the two frames are found, because setup adds views into them.
        initViews();
    }

    /**
     * Only the first call with non-null text after onCreate has an effect: once moved, the view is
     * no longer under rootLayout, so later lookups return null and the call does nothing.
     */
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) rootLayout.findViewById(getResourceId
                ("base_dialog_default_title"));
        if (title != null && titleView != null && titleArea != null) {
            titleView.setText(title);
            rootLayout.removeView(titleView);
            titleArea.addView(titleView);
        }
    }

    /**
     * Works like setTitle: the first non-null message after onCreate moves the stock text view
     * into the content frame, and later calls find nothing.
     */
    public void setMessage(CharSequence message) {
        TextView contentView = (TextView) rootLayout.findViewById(getResourceId
                ("base_dialog_default_content"));
        if (message != null && contentView != null && contentArea != null) {
            contentView.setText(message);
            rootLayout.removeView(contentView);
            contentArea.addView(contentView);
        }
    }

    /**
     * Title, content and buttons are set up in that order, and the dismiss listener is attached
     * last; a null params skips everything.
     */
    protected void initViews() {
        if (this.params != null) {
            setupTitle();
            setupContent();
            setupButtons();

            if (this.params.dismissListener != null) {
                setOnDismissListener(this.params.dismissListener);
            }
        }
    }

    /**
     * Plain holder for builder settings; a zero layoutRes or styleRes means the default is looked
     * up in create.
     */
    private static class BuildParams {
        public Context context;
        public int layoutRes;
        public int styleRes;
        /**
         * first is width and second is height, passed straight to ViewGroup.LayoutParams.
         */
        public Pair<Integer, Integer> size;

        public boolean cancelable;

        public CharSequence title;
        public View titleView;
        /**
         * Only used when title text is set and no custom title view is given.
         */
        public boolean dismissableTitle;

        public CharSequence message;
        public View contentView;

        public CharSequence positiveText;
        public OnClickListener positiveListener;
        public CharSequence negativeText;
        public OnClickListener negativeListener;

        public OnDismissListener dismissListener;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            return "BuildParams [mCancelable=" + cancelable + ", mTitleText=" + title
                    + ", mMessage=" + message
                    + ", mPositiveButtonText=" + positiveText + ", mNegativeButtonText="
                    + negativeText + "]";
        }
    }

    /**
     * The class uses builder pattern to create an instance of BaseDialog. The user
     * could call Builder.create to create the object.
     **/
    public static class Builder {
        /**
         * Each Builder has its own BuildParams, so building one dialog leaves another's settings alone.
         */
        private BuildParams params;

        /*
         * Context of activity, like MainActivity.this is required to create the
		 * instance of Builder.
		 */
        public Builder(Context context) {
            // Non-Activity contexts are rejected at once, so a dialog can never be built on an
            // application context.
            if (context instanceof Activity) {
                params = new BuildParams(context);
            } else {
                throw new IllegalArgumentException("Only Activity context can be used to create " +
                        "BaseDialog");
            }
        }

        /**
         * Set the style resource identifier of BaseDialog. If the method isn't called,
         * the style "m4399BaseDialogStyle" will be used.
         **/
        public Builder setStyle(int styleResId) {
            // Zero or negative values are replaced by the default style in create.
            params.styleRes = styleResId;
            return this;
        }

        /**
         * Set the width and height of the dialog. If the method isn't called, the default size
         * defined in layout will be used.
         * **/
        public Builder setSize(Pair<Integer, Integer> size) {
            params.size = size;
            return this;
        }

        /**
         * Set whether the dialog can be cancelled or not.
         **/
        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * Set the title message of the dialog.
         **/
        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        /**
         * Set the title message of the dialog. The title could be dismissed by user.
         **/
        public Builder setDismissableTitle(CharSequence title, boolean dismissable) {
            // Passing false behaves the same as setTitle.
            params.title = title;
            params.dismissableTitle = dismissable;
            return this;
        }

        /**
         * Set the content message of the dialog.
         **/
        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * Set the layout of dialog's main content. If it isn't called, the
         * message will be shown instead.
         **/
        public Builder setContentView(View contentView) {
            // Takes precedence over any message set with setMessage.
            params.contentView = contentView;
            return this;
        }

        /**
         * Set the positive button text and click listener.
         **/
        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            // The listener is called with which = 1 when the right button is clicked.
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        /**
         * Set the negative button text and click listener.
         **/
        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            // The listener is called with which = 0 when the left button is clicked.
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * The listener is attached in initViews, when the dialog is first created.
         */
        public Builder setOnDismissListener(OnDismissListener listener) {
            params.dismissListener = listener;
            return this;
        }

        /**
         * Create an instance of BaseDialog with settings.
         **/
        public BaseDialog create() {
            // Defaults are written into the builder's own params, and the dialog keeps a reference
            // to that same object.
            if (params.layoutRes <= 0) {
                params.layoutRes = ResourceHelper.getLayoutId("m4399_com_base_dialog");
            }

            if (params.styleRes <= 0) {
                params.styleRes = ResourceHelper.getStyleId("m4399BaseDialogStyle");
            }

            return new BaseDialog(params.context, params);
        }
    }
}
