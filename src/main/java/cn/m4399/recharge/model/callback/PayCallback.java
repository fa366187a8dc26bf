/*
 * Pages a payment pushes come through pushFragment and pushResultFragment, which by default only
 * forward to the matching on… hook. An implementer can override the hooks to watch pushes, or
 * override the push methods to handle them itself, as PageNavigation requires. The three web-page
 * outcomes are separate hooks with no forwarding between them.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * What a payment calls back while it runs: the pages it pushes (BasePayment calls pushFragment and
 * pushResultFragment, which go to onPushFragment and onPushResultFragment unless overridden), and
 * the outcome of a web pay page (onResult, onRedirect, onCancelled). Every method does nothing
 * unless overridden.
 */
public interface PayCallback {
	default void onPushFragment(BaseFragment fragment, int page) {
	}

	default void onPushResultFragment(BaseFragment fragment, int page) {
	}

	/**
	 * Overriding this replaces the default forwarding, so onPushFragment is then only called if
	 * the override calls it.
	 */
	default void pushFragment(BaseFragment fragment, int page) {
		onPushFragment(fragment, page);
	}

	default void pushResultFragment(BaseFragment fragment, int page) {
		onPushResultFragment(fragment, page);
	}

	/**
	 * A web pay page reached its end with a result code and message.
	 */
	default void onResult(int code, String message) {
	}

	/**
	 * A web pay page handed the payment on (to an app, or to the result inquiry at url).
	 */
	default void onRedirect(String url) {
	}

	/**
	 * The web pay page was closed before it finished.
	 */
	default void onCancelled() {
	}
}
