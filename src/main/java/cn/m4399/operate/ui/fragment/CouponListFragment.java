/*
 * Shows the player's coupons in a list and lets the player draw delayed coupons or learn why a
 * coupon cannot be used. onCreateView inflates the layout; setupList registers this fragment as an
 * observer of the delay manager, builds the adapter and either shows the loaded list or starts
 * refreshCoupons; bindListeners wires the buttons and row taps. A refresh merges the delay
 * manager's coupons with those the coupon helper queries. When the manager notifies, update copies
 * delay minutes from a JSON map into matching coupons. The observer added in setupList is removed
 * in onDestroy.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.operate.coupon.DelayCouponManager;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.CouponAdapter;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponListFragment extends CouponBaseFragment implements Observer {

    private CouponAdapter adapter;

    /**
     * Disables the tapped row, then asks the delay manager to handle the coupon by serial and
     * toasts the returned message. On success the coupon is removed from the manager and marked
     * available and ready. Result code 10709 only marks it ready. Any other failure changes no
     * coupon state.
     */
    private void receiveCoupon(View anchorView, final int position) {
        anchorView.setEnabled(false);
        getCouponManager().delayCoupon(coupons.get(position).getSerial(), new AsyncCallback() {
            @Override
            public void onResult(AsyncResult result) {
                ToastUtils.show(getActivity(), result.getMessage());

                if (result.isSuccess()) {
                    getCouponManager().removeCoupon(coupons.get(position).getSerial());

                    coupons.get(position).setAvailable(true);
                    coupons.get(position).setReady(true);

                    adapter.notifyDataSetChanged();
                } else if (result.getCode() == 10709) {
                    coupons.get(position).setReady(true);

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private DelayCouponManager getCouponManager() {
        return DeviceManager.getInstance().getCouponManager();
    }

    private DeviceManager getSdk() {
        return DeviceManager.getInstance();
    }

    /**
     * Supplies the user id half of the keys that update matches against.
     */
    private String getUid() {
        return getSdk().getUserInfo().getUid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no live activity the base view is returned and no views, list or listeners are set
        // up.
        if (!ActivityStateChecker.isActivityAlive(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View fragmentView = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_coupon_fragment"), container, false);

        // initViews is called before the other two steps, which read view fields such as
        // couponList and updateLayout.
        initViews(fragmentView);

        setupList();

        bindListeners();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void bindListeners() {
        // Update
        updateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting loadingFlag makes a successful refresh show the update-success toast.
                loadingFlag = true;
                refreshCoupons();
            }
        });

        // Back
        navigationLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFragment();
            }
        });

        // The more and no-more layouts both open the how-to-get screen.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showHowToGet();
            }
        });

        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowToGet();
            }
        });

        bindItemClick();
    }

    protected void bindItemClick() {
        couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are looked up by position in coupons, so that list must match the adapter's
                // items.
                final Coupon coupon = coupons.get(position);

                View couponGetMask = view.findViewById(ResourceHelper.getId("coupon_get_mask"));
                // A visible get-mask means the coupon still has to be drawn, so the tap draws it.
                // Otherwise a toast explains the coupon's state, checked in order: available, from
                // another game, expired.
                if (couponGetMask != null && couponGetMask.getVisibility() == View.VISIBLE) {
                    receiveCoupon(view, position);
                } else {
                    if (coupon.isAvailable()) {
                        ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_coupon_normal"));
                    } else if (!coupon.getGameKey().equals(DeviceManager.getInstance().getGameInfo().getGameKey())) {
                        // The coupon can not be used in the current game.
                        ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_coupon_game_diff"));
                    } else if (coupon.isExpired()) {
                        // Coupon is out of date
                        ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_coupon_overdue"));
                    } else {
                        coupon.isLocked();
                    }
                }
            }
        });
    }

    protected void refreshCoupons() {
        // Fill-after keeps the animation's final frame until clearAnimation stops it when any
        // result arrives.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);

        couponDetail.queryCoupons(new AsyncCallback() {
            @Override
            public void onResult(AsyncResult result) {
                updateImage.clearAnimation();

                // Update ui.
                if (result.isSuccess()) {
                    // Add delay manager coupons to the display list.
                    if (getCouponManager().getCoupons().size() > 0) {
                        // A new list replaces the old one, so it no longer refers to
                        // {@link couponDetail.getCoupons()}.
                        coupons = new ArrayList<>();
                        // Delay-manager coupons come first, so 2 delayed and 3 queried coupons
                        // give 5 rows with the delayed ones on top.
                        coupons.addAll(getCouponManager().getCoupons());
                        coupons.addAll(couponDetail.getCoupons());

                        // We should refresh the delaying coupon.
                        DeviceManager.getInstance().getCouponManager().fetchCoupons(new AsyncCallback() {
                            @Override
                            public void onResult(AsyncResult result) {
                                Logger.logDebug("CouponListFragment request delay coupon finished");
                            }
                        });
                    } else {
                        // With no delayed coupons the list is the helper's own list object.
                        coupons = couponDetail.getCoupons();
                    }

                    updateEmptyState();

                    if (loadingFlag) {
                        ToastUtils.show(CouponListFragment.this.getActivity(), ResourceHelper.getString("m4399_ope_coupon_upd_suc"));
                    }
                } else {
                    ToastUtils.show(getActivity(), result.getMessage());

                    // On failure the server message is toasted and the network-failure state is
                    // shown.
                    showNetworkFailure();
                }
            }
        }, new CouponHelper.AmountChecker() {
            @Override
            public boolean accepts(int rmb, int coin) {
                // Accepting every amount keeps the query from filtering any coupon by amount.
                return true;
            }
        });
    }

    @Override
    protected void renderCoupons() {
        // Hands the current list to the adapter, which matters because a refresh can replace the
        // coupons reference the adapter was built with.
        adapter.setItems(coupons);
    }

    protected void closeFragment() {
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        // Finish the containing activity if nothing is on the back stack.
        if (manager.getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            manager.popBackStack();
        }
    }

    protected void setupList() {
        // Paired with deleteObserver in onDestroy, so the manager stops notifying this fragment
        // once it is destroyed.
        getCouponManager().addObserver(this);

        // An existing helper is kept; a new one is created only when none is set.
        if (couponDetail == null) {
            couponDetail = new CouponHelper();
        }

        adapter = new CouponAdapter(getActivity(), coupons);
        couponList.setAdapter(adapter);

        // Refresh only when no coupon is loaded yet.
        if (coupons.size() > 0) {
            updateEmptyState();
        } else {
            refreshCoupons();
        }
    }

    @Override
    public void onDestroy() {
        getCouponManager().deleteObserver(this);

        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        Logger.logInfo(String.valueOf(data));
        // Data that is not a JSONObject throws ClassCastException here; null data returns without
        // changes.
        JSONObject delayMap = (JSONObject) data;
        if (delayMap == null) {
            return;
        }

        boolean reload = false;

        try {
            for (Coupon coupon : coupons) {
                // Keys combine user id and serial, e.g. uid "123" and serial "abc" give "123-abc".
                // A coupon without a key (not delayed, or already drawn) is skipped.
                String key = getUid() + "-" + coupon.getSerial();
                // The stored value must be an Integer. For example, key "123-abc" mapped to 30
                // sets that coupon's delay to 30 minutes.
                Integer minutes = delayMap.has(key) ? (Integer) delayMap.get(key) : null;
                if (minutes != null) {
                    coupon.setDelayMinutes(minutes);
                    reload = true;
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop early; coupons updated before it keep their new
            // minutes and still trigger the redraw.
            e.printStackTrace();
        }

        // The adapter is redrawn only when at least one coupon got new delay minutes.
        if (reload) {
            adapter.notifyDataSetChanged();
        }
    }
}
