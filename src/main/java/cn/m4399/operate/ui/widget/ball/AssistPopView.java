/*
 * A RelativeLayout popup that adds itself as its own window beside the assist view. Calling show
 * stores the activity and AssistView, takes the AssistPosition and background from them, and may
 * first adjust the position for an AssistState. It then runs bindViews, which finds the child
 * views, adds the popup to the window manager and routes clicks to the PopClickListener. The
 * hidden flag records whether the popup is in the window; updatePosition and window removal act
 * only while it is false. The text setters touch child views found in bindViews, so they need a
 * prior show.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.model.NewsItem;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The pop view.
 */
public class AssistPopView extends RelativeLayout {
    private Activity activity;
    private AssistView assistView;
    private AssistPosition position;

    private TextView titleView;
    private TextView contentView;
    private TextView nextView;
    private RelativeLayout deleteView;
    /**
     * Copied from position in addToWindow and applied as the layout size in onAttachedToWindow.
     */
    private int width;
    private int height;
    private int backgroundRes;
    /**
     * Starts true, so hide and updatePosition skip window work before the first show.
     */
    private boolean hidden = true;
    private WindowManager windowManager;
    private PopClickListener viewClickListener;
    private WindowManager.LayoutParams layoutParams;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        // Cleared before addToWindow, which sets it back when the view is not added.
        hidden = false;
        contentView = (TextView) findViewById(ResourceHelper.getIdId("pop_content"));
        titleView = (TextView) findViewById(ResourceHelper.getIdId("pop_title"));
        nextView = (TextView) findViewById(ResourceHelper.getIdId("pop_next"));
        deleteView = (RelativeLayout) findViewById(ResourceHelper.getIdId("pop_del"));

        // The background id comes from position.resolvePopBackground during show.
        setBackgroundResource(backgroundRes);
        addToWindow();

        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onDeleteClick();
                }
            }
        });

        nextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onNextClick();
                }
            }
        });

        contentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onContentClick();
                }
            }
        });

    }

    /**
     * Size and x/y offsets come from position, and the layout params carry the activity decor
     * view's token so the popup sits over that activity.
     */
    private void addToWindow() {
        width = position.getPopWidth();
        height = position.getPopHeight();

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = position.createLayoutParams(activity.getWindow().getDecorView().getWindowToken());
        layoutParams.x = position.getPopX();
        layoutParams.y = position.getPopY();
        // When the activity is finishing or addView throws, hidden is reset to true so hide will
        // not try to remove a view that was never added.
        if (null != activity && !activity.isFinishing()) {
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                hidden = true;
                Logger.logError("WARNING: update AssistPopView error for: %s", e.getMessage());
            }

        } else {
            hidden = true;
            Logger.logError("WARNING: update AssistPopView error for activity invalid");
        }

    }

    @Override
    protected void onAttachedToWindow() {
        // Forces the popup to the size taken from position before the superclass attach logic
        // runs.
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        super.onAttachedToWindow();
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * 监听系统 bar 的变化
     */
    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility) {
        super.onWindowSystemUiVisibilityChanged(visibility);
    }


    /**
     * Show pop view on the pop position
     */
    public void show(Activity activity, AssistView assist) {
        this.activity = activity;
        this.assistView = assist;
        this.position = assist.getPosition();
        // Resolved from the assist view's state before bindViews applies it.
        this.backgroundRes = position.resolvePopBackground(assist);
        bindViews();
    }

    /**
     * Show pop view on the pop position, adjusted to the given state
     */
    public void show(Activity activity, AssistView assist, AssistState state) {
        this.activity = activity;
        this.assistView = assist;
        this.position = assist.getPosition();
        this.backgroundRes = position.resolvePopBackground(assist);
        // Adjusted before bindViews so addToWindow reads the adjusted X and Y.
        position.adjustPopPosition(state);
        bindViews();
    }

    public void setViewClickListener(PopClickListener listener) {
        this.viewClickListener = listener;
    }

    /**
     * Removes the window only while shown, but onDismiss fires on every call, including repeat
     * calls on a hidden popup.
     */
    public void hide() {
        if (!hidden) {
            hidden = true;
            if (activity != null) {
                if (windowManager != null) {
                    windowManager.removeViewImmediate(this);
                }

            }
        }

        if (viewClickListener != null) {
            viewClickListener.onDismiss();
        }

    }

    /**
     * Recomputes the offsets from state and moves the existing window in place; ignored while
     * hidden.
     */
    public void updatePosition(AssistState state) {
        if (!hidden) {
            position.adjustPopPosition(state);
            layoutParams.x = position.getPopX();
            layoutParams.y = position.getPopY();
            windowManager.updateViewLayout(this, layoutParams);
        }
    }


    /**
     * An empty title leaves the title view as it was instead of hiding it. Content longer than 20
     * characters is cut: a 25-character body becomes its first 20 characters plus "...". A string
     * resource is then appended in colour #ff9515, and the result is parsed as HTML, so markup in
     * the item is interpreted. The next view is always hidden.
     */
    public void setCustomContent(NewsItem newsItem) {
        // set title
        if (!TextUtils.isEmpty(newsItem.getTitle())) {
            titleView.setVisibility(VISIBLE);
            setTitle(newsItem.getTitle());
        }

        // set content
        if (!TextUtils.isEmpty(newsItem.getContent())) {
            String content;
            if (newsItem.getContent().length() > 20) {
                content = newsItem.getContent().substring(0, 20) + "...";
            } else {
                content = newsItem.getContent();
            }
            setContent(Html.fromHtml(content + "<font color='#ff9515'>" + ResourceHelper.getString("m4399_ope_pop_click_look") + "</font>"));
        }
        nextView.setVisibility(GONE);
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setContent(String str) {
        if (TextUtils.isEmpty(str)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(str);
        }
    }

    public void setContent(Spanned spanned) {
        if (TextUtils.isEmpty(spanned)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(spanned);
        }
    }

    /**
     * Zero or a negative count hides the next view; otherwise num is formatted into a string
     * resource.
     */
    public void setNext(int num) {
        if (num <= 0) {
            nextView.setVisibility(View.GONE);
        } else {
            nextView.setVisibility(View.VISIBLE);
            nextView.setText(String.format(ResourceHelper.getString("m4399_ope_pop_next"), num));
        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Click callbacks from the delete, next and content views; onDismiss comes from hide.
     */
    public interface PopClickListener {
        void onDeleteClick();

        void onNextClick();

        void onContentClick();

        void onDismiss();
    }
}
