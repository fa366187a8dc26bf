/*
 * Supplies the view of a single channel's pay page by inflating its layout, looked up by resource
 * name, and handing setup to TypeFragment's setupViews.
 */
package app.sdk.core.ui.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * The pay page of one channel: the navigator's current page id picks the pay type and its payment,
 * and the pay button starts it.
 */
public class PayTypePage extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On an invalid page the base view is returned and nothing is inflated or wired.
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // The layout id is resolved by name at run time, and rootView is assigned before
        // setupViews is called, so any use setupViews makes of rootView sees this inflated layout.
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_pay_type"), container, false);
        setupViews();
        return rootView;
    }
}
