/*
 * Immutable pair of a fragment and a page number, filled in the constructor; nothing here checks
 * either value or shows the fragment.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * A result page waiting to be shown until the activity can commit fragments again.
 */
public class PendingPage {
	private final BaseFragment fragment;
	private final int page;

	public PendingPage(BaseFragment fragment, int page) {
		this.fragment = fragment;
		this.page = page;
	}

	public BaseFragment getFragment() {
		return fragment;
	}

	public int getPage() {
		return page;
	}
}
