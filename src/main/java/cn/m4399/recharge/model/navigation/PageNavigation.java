/*
 * Redeclares both push methods without a body, so an implementer must write them and the default
 * forwarding to the on… hooks no longer applies.
 */
package cn.m4399.recharge.model.navigation;

import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * A page that takes the pages of its payment itself.
 */
public interface PageNavigation extends PayCallback {
	@Override
	void pushFragment(BaseFragment fragment, int page);

	@Override
	void pushResultFragment(BaseFragment fragment, int page);
}
