/*
 * Compound view that shows a balance between a prefix and a suffix label. On construction it
 * starts a spinning icon in its content area. fetchBalance submits an AmountRequest through
 * OrderSubmitter and, on success, replaces the spinner with the formatted balance before calling
 * back. loadBalanceWithRetry adds a BalanceCallback, which on failure turns the content area into
 * a tappable refresh prompt; tapping it restores the spinner and starts the load again. The
 * spinner and the message view share the content area, and one hides whenever the other shows.
 */
package cn.m4399.recharge.ui.widget;

import app.core.pay.OrderSubmitter;
import app.recharge.query.AmountRequest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

public class InquiryBar extends FrameLayout {
    private TextView refreshView;
    private ImageView loadingIcon;
    private TextView prefixView, suffixView;
    private FrameLayout contentLayout;
    private Animation loadingAnim;

    public InquiryBar(Context context) {
        super(context);
        initViews(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_inquiry_bar"), this);
        // The 12dp icon is built in code and added to the content frame, so it spins from
        // construction until a balance or a refresh prompt replaces it.
        loadingIcon = new ImageView(getContext());
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadingIcon.setLayoutParams(new LayoutParams(ResourceHelper.dpToPx(12.0F),
                ResourceHelper.dpToPx(12.0F)));
        loadingIcon.setImageResource(ResourceHelper.getDrawableId("m4399_small_circle"));
        // The inflated layout must contain a FrameLayout with id content, because the spinner and
        // the message view are added to it.
        contentLayout = (FrameLayout) findViewById(ResourceHelper.getIdId("content"));
        contentLayout.addView(loadingIcon);
        loadingAnim = AnimationUtils.loadAnimation(getContext(),
                ResourceHelper.getAnimId("m4399_rec_loading_anim"));
        loadingIcon.startAnimation(loadingAnim);
        prefixView = (TextView) findViewById(ResourceHelper
                .getIdId("content_prefix"));
        suffixView = (TextView) findViewById(ResourceHelper
                .getIdId("content_suffix"));
        createRefreshView();
    }

    private void createRefreshView() {
        this.refreshView = new TextView(getContext());
        refreshView.setGravity(Gravity.CENTER);
        refreshView.setVisibility(View.GONE);
        contentLayout.addView(refreshView);
    }

    /**
     * Shared by the balance and the refresh prompt: it stops and hides the spinner, resets the
     * message view to wrap its text with no margins, centred vertically, then shows the given
     * spans.
     */
    private void showRefreshMessage(SpannableStringBuilder balanceStr) {
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
        if (refreshView != null) {
            LayoutParams params = (LayoutParams) refreshView.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, 0, 0);
            refreshView.setLayoutParams(params);
            refreshView.setVisibility(View.VISIBLE);
            refreshView.setText(balanceStr);
        }
    }

    /**
     * Check the activity status.
     *
     * @return True if the activity displaying InquiryBar is missing or
     * finishing, false otherwise.
     */
    final boolean isActivityGone() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.logDebug("inquiryBar's activity is finished!");
            return true;
        }
        return false;
    }

    /**
     * The view must be created with an Activity context, since the context is cast directly.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }

    public void setTextSize(int size) {
        if (refreshView != null) {
            refreshView.setTextSize(size);
        }
    }

    /**
     * Does not touch the prefix or suffix labels; loadBalance sets them first. The callback runs
     * for both outcomes, and on success the bar has already shown the balance.
     */
    public void fetchBalance(String uid, String token,
                             String gameUnion, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        OrderSubmitter<String> submitter = new OrderSubmitter<String>(getContext(),
                new AmountRequest(params),
                new OrderSubmitter.ResultCallback<String>() {
                    @Override
                    public void onResult(boolean succeed, int code,
                                         String message, String data) {
                        if (succeed) {
                            setYoubiBalance(data);
                        }
                        callback.onResult(succeed, message, data);
                    }

                });
        submitter.submitWithFlags(OrderSubmitter.FLAG_NO_PROGRESS,
                ResourceHelper.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * Formats the balance with StringUtils.format, applying a bold span and the same foreground
     * colour the refresh prompt uses, then shows it in place of the spinner.
     */
    public void setYoubiText(String balance) {
        SpannableStringBuilder balanceStr = StringUtils.format(balance, "%1s",
                new CharacterStyle[]{new ForegroundColorSpan(0xFFFF7F17), new StyleSpan(Typeface.BOLD)});
        showRefreshMessage(balanceStr);
    }

    /**
     * Hiding the prefix and suffix leaves only the prompt in view; loadBalance and
     * setYoubiBalanceStr make them visible again.
     */
    public void setRefreshText(final RetryListener retryListener) {
        SpannableStringBuilder refresh = StringUtils.format(
                ResourceHelper.getString("m4399_rec_inquiry_refresh"),
                "%1s",
                new CharacterStyle[]{new ForegroundColorSpan(0xFFFF7F17)});
        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }

        showRefreshMessage(refresh);

        // A tap puts the bar back into its loading state before asking the listener to retry, so
        // the spinner shows while the new request runs.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(loadingAnim);
                retryListener.onRetry();
            }
        });
    }

    public void setInquiryPrefix(String prefix) {
        if (prefixView != null) {
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(prefix);
        }
    }

    public void setInquirySuffix(String suffix) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(suffix);
        }
    }

    /**
     * Trims a trailing .00 only: "120.00" becomes "120", while "120.50" is shown unchanged. A null
     * value skips the trim and goes straight to setYoubiText.
     */
    public void setYoubiBalance(String youbiBalance) {
        if (youbiBalance != null && youbiBalance.endsWith(".00")) {
            youbiBalance = youbiBalance.replace(".00", "");
        }
        setYoubiText(youbiBalance);
    }

    /**
     * The labels are shown before the request starts, so a successful result lands between a
     * visible prefix and suffix.
     */
    public void loadBalance(String uid, String token,
                            String gameUnion, ResultCallback callback) {
        setInquiryPrefix(ResourceHelper.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResourceHelper.getString("m4399_ope_usercenter_youbi_unit"));
        fetchBalance(uid, token, gameUnion, callback);
    }

    public void setYoubiBalanceStr(String youbiBalance) {
        setInquiryPrefix(ResourceHelper.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResourceHelper.getString("m4399_ope_usercenter_youbi_unit"));
        setYoubiBalance(youbiBalance);
    }

    /**
     * Each call creates a new BalanceCallback holding the same uid, token and gameUnion, which
     * lets RetryAction repeat the load after a failure.
     */
    public void loadBalanceWithRetry(final String uid, final String token,
                                     final String gameUnion) {
        loadBalance(uid, token, gameUnion, new BalanceCallback(this, uid, token, gameUnion));
    }

    public interface ResultCallback {
        void onResult(boolean succeed, String msg, String data);
    }

    public interface RetryListener {
        void onRetry();
    }
}
