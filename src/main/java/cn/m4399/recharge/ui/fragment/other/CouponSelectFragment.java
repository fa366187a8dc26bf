/*
 * Lets the user pick a coupon for the current order, or choose to use none. onCreateView first
 * checks that the page is still valid, then reads the order's selected serial. setupList marks the
 * no-coupon choice, shows the count and builds the list. It queries coupons only if none are
 * loaded. Each choice is written to the current order's CouponHelper, then the activity finishes
 * with result 1002.
 */
package cn.m4399.recharge.ui.fragment.other;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.sdk.core.SdkSession;
import app.core.pay.SdkContext;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponBaseFragment;
import cn.m4399.operate.ui.widget.CouponSelectAdapter;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class CouponSelectFragment extends CouponBaseFragment {

  private TextView couponNumberText;
  private ImageView noUseImage;

  /**
   * "-3" is the value before onCreateView reads the order's selection; "-2" is the no-coupon
   * choice, written by the no-use click and tested in setupList.
   */
  private String selectedCouponId = "-3";

  private CouponSelectAdapter couponAdapter;

  /**
   * 页面已失效时返回 true
   */
  protected boolean finishIfInvalid() {
    SdkContext sdkContext = SdkContext.getInstance();
    SdkSession sdkSession = SdkSession.getInstance();

    if (ActivityStateChecker.isInvalid(getActivity())) {
      return true;
    }

    // A missing context or session, or a user who is not logged in, shows a toast and finishes the
    // activity. The true result makes onCreateView return the superclass view.
    if (sdkContext == null || SdkContext.getInstance() == null
        || sdkSession == null || !sdkSession.isLoggedIn()) {
      ToastUtils.show(getActivity(), "页面已过期");
      getActivity().finish();
      return true;
    }

    return false;
  }

  @Override
  protected void showHowToGet() {
    Intent intent = new Intent(getActivity(), UserCenterActivity.class);
    intent.putExtra("FRG_TYPE", 3);
    getActivity().startActivity(intent);
  }

  protected void bindClicks() {
    updateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Setting loadingFlag makes a successful refresh show a toast; the refresh started from
        // setupList does not set it here.
        loadingFlag = true;
        refreshCoupons();
      }
    });

    navigationLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closePage();
      }
    });

    noUseLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        // The choice travels through PayOrder.getCurrent(), not through the intent, which carries
        // no extras.
        PayOrder.getCurrent().getCouponHelper().setSelectedSerial("-2");
        getActivity().setResult(1002, intent);
        getActivity().finish();
      }
    });

    moreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHowToGet();
      }
    });

    noMoreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHowToGet();
      }
    });

    bindItemClick();
  }

  protected void bindItemClick() {
    couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are taken as indexes into coupons, the same list handed to the adapter.
        Coupon coupon = coupons.get(position);
        PayOrder.getCurrent().getCouponHelper().setSelectedSerial(coupon.getSerial());
        Intent intent = new Intent();
        getActivity().setResult(1002, intent);
        getActivity().finish();
      }
    });
  }

  @Override
  protected void renderCoupons() {
    couponAdapter.setItems(coupons);
  }

  protected void refreshCoupons() {
    // With fill-after set, the spinning image keeps its last frame until the callback clears the
    // animation.
    loadingAnimation.setFillAfter(true);
    updateImage.startAnimation(loadingAnimation);
    couponDetail.queryCoupons(new AsyncCallback() {
      @Override
      public void onResult(AsyncResult result) {
        updateImage.clearAnimation();
        if (result.isSuccess()) {
          // On success, the list is replaced with the helper's coupons and the empty state is
          // updated; on failure, the old list stays and the network-failure view is shown.
          coupons = couponDetail.getCoupons();
          updateEmptyState();
          if (loadingFlag) {
            ToastUtils.show(getActivity(),
                ResourceHelper.getString("m4399_ope_coupon_upd_suc"));
          }
        } else {
          ToastUtils.show(getActivity(), result.getMessage());
          showNetworkFailure();
        }
      }
    }, new CouponHelper.AmountChecker() {
      @Override
      public boolean accepts(int couponLimit, int couponAmount) {
        // Every coupon is accepted, whatever its limit and amount.
        return true;
      }
    });
  }

  protected void closePage() {
    getActivity().finish();
  }

  protected void setupNavigation() {
  }

  protected void setupList() {
    // 选中“不使用代金券”
    if (selectedCouponId.equals("-2")) {
      noUseImage.setImageResource(ResourceHelper.getDrawableId("m4399_rec_coupon_chosed"));
    } else {
      noUseImage.setImageResource(ResourceHelper.getDrawableId("m4399_rec_coupon_unchosed"));
    }

    // couponDetail is set here, before refreshCoupons can use it. The count shown comes from the
    // helper's list, not from the coupons field.
    couponDetail = PayOrder.getCurrent().getCouponHelper();

    String text =
        String.format(ResourceHelper.getString("m4399_rec_coupon_number"),
            "<font color='#ff2c2c'> " + couponDetail.getCoupons().size() + " </font>");
    couponNumberText.setText(Html.fromHtml(text));

    couponAdapter = new CouponSelectAdapter(getActivity(), coupons);
    couponAdapter.setSelectedId(selectedCouponId);
    couponList.setAdapter(couponAdapter);

    // A non-empty list skips the network query.
    if (coupons.size() > 0) {
      updateEmptyState();
    } else {
      refreshCoupons();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (finishIfInvalid()) {
      return super.onCreateView(inflater, container, savedInstanceState);
    }

    View view = inflater
        .inflate(ResourceHelper.getLayoutId("m4399_ope_coupon_select_fragment"), container, false);
    // Read before setupList, because both the no-use check mark and the adapter's selection depend
    // on it.
    selectedCouponId = PayOrder.getCurrent().getCouponHelper().getSelectedSerial();
    initViews(view);

    ((TextView) view.findViewById(ResourceHelper.getIdId("title"))).setText(
        ResourceHelper.getString("m4399_ope_usercenter_coupon_center"));
    couponNumberText = (TextView) view.findViewById(ResourceHelper.getIdId("coupon_number_tv"));
    noUseImage = (ImageView) view.findViewById(ResourceHelper.getIdId("no_use_img"));
    setupNavigation();

    setupList();

    bindClicks();

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
