/*
 * Base for coupon list pages, holding the coupon list and the view references. It switches among
 * an empty state, a network-failure state and a list state. Subclasses inflate their layout, call
 * initViews, fill coupons and implement renderCoupons. updateEmptyState decides which state shows.
 * showHowToGet opens a dialog at couponDetail's URL only when the network is available.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.ListView4ScrollView;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 基本的coupon fragment
 */
public abstract class CouponBaseFragment extends Fragment {
    /**
     * Reset to false in initViews; subclasses use it to track an ongoing load.
     */
    protected boolean loadingFlag;
    /**
     * Never null: the constructor creates an empty list that subclasses fill.
     */
    protected List<Coupon> coupons;
    protected ListView4ScrollView couponList;
    /**
     * Must be set before showHowToGet runs, which reads its coupon URL.
     */
    protected CouponHelper couponDetail;

    protected TextView messageText;
    protected ImageView douImage;
    protected LinearLayout noCouponLayout;
    protected LinearLayout noUseLayout;
    protected LinearLayout moreLayout;
    protected LinearLayout noMoreLayout;
    protected LinearLayout navigationLeft;
    protected RelativeLayout updateLayout;
    protected ImageView updateImage;
    protected NestedScrollView scrollView;

    protected Animation loadingAnimation;

    protected void showHowToGet() {
        if (DeviceHelper.isNetworkAvailable(getActivity())) {
            new FragmentBuilders.DialogBuilder(getActivity())
                    .setUrl(couponDetail.getCouponUrl())
                    .setTitle(ResourceHelper.getString("m4399_ope_coupon_how_to_get")).show();
        } else {
            ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_coupon_network_abnormal"));
        }
    }

    public CouponBaseFragment() {
        super();
        // Starting with an empty list lets updateEmptyState run before any load.
        this.coupons = new ArrayList<Coupon>();
    }

    /**
     * Hides both the list and the "no more" footer and shows the no-coupon panel with a
     * network-error image and text.
     */
    protected void showNetworkFailure() {
        noCouponLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        messageText.setText(ResourceHelper.getString("m4399_ope_coupon_network_failure"));
        noMoreLayout.setVisibility(View.GONE);
        douImage.setImageResource(ResourceHelper.getDrawableId("m4399_rec_coupon_network_error"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's default returns no view, so each subclass must inflate its own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Must run on the inflated view before the state methods, which use these fields without null
     * checks.
     */
    protected void initViews(View view) {
        noUseLayout = (LinearLayout) view.findViewById(ResourceHelper.getIdId("coupon_no_use_la"));
        navigationLeft = (LinearLayout) view.findViewById(ResourceHelper.getIdId("navigation_left"));
        couponList = (ListView4ScrollView) view
                .findViewById(ResourceHelper.getIdId("coupon_lv"));
        noCouponLayout = (LinearLayout) view
                .findViewById(ResourceHelper.getIdId("coupon_no"));
        moreLayout = (LinearLayout) view
                .findViewById(ResourceHelper.getIdId("coupon_more"));
        noMoreLayout = (LinearLayout) view
                .findViewById(ResourceHelper.getIdId("coupon_no_more"));
        updateLayout = (RelativeLayout) view
                .findViewById(ResourceHelper.getIdId("coupon_update"));
        updateImage = (ImageView) view
                .findViewById(ResourceHelper.getIdId("coupon_update_img"));
        messageText = (TextView) view.findViewById(ResourceHelper.getIdId("coupon_no_tv"));
        scrollView = (NestedScrollView) view.findViewById(ResourceHelper.getIdId("coupon_scroll"));
        douImage = (ImageView) view.findViewById(ResourceHelper.getIdId("coupon_dou_img"));
        loadingFlag = false;
        // The loading animation is loaded once per view setup and reused.
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), ResourceHelper.getAnimId("m4399_rec_loading_anim"));
    }

    protected void updateEmptyState() {
        // An empty list shows the no-coupon panel and the "no more" footer. Otherwise the list is
        // shown and renderCoupons fills it, so renderCoupons only runs with at least one coupon.
        if (coupons.size() == 0) {
            moreLayout.setVisibility(View.GONE);
            noCouponLayout.setVisibility(View.VISIBLE);
            messageText.setText(ResourceHelper.getString("m4399_ope_coupon_no"));
            scrollView.setVisibility(View.GONE);
            douImage.setImageResource(ResourceHelper.getDrawableId("m4399_rec_no_coupon"));
            noMoreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            noCouponLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            renderCoupons();
        }
    }

    // 有一个list的组件，需要有更新list 逻辑 & UI 的view，这里只声明
    protected abstract void renderCoupons();
}
