/*
 * Keeps a countdown of pending loads and switches two overlay views between VISIBLE and GONE.
 * Showing either overlay hides the other, so loading and error never appear together.
 */
package cn.m4399.operate.base.ui;

import android.view.View;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Loading and error overlays of a page (views "page_loading" and "page_error" under root). The
 * loading view shows from the start until hideLoading, showError, or the last of the pending
 * loads calling finishLoading.
 */
public class PageController {
    private final View loadingView;
    private final View errorView;
    private int pendingLoads;

    public PageController(View root, int pendingLoads) {
        loadingView = root.findViewById(ResourceHelper.getIdId("page_loading"));
        errorView = root.findViewById(ResourceHelper.getIdId("page_error"));
        this.pendingLoads = pendingLoads;
        // Starts in the loading state even when pendingLoads is 0; the first finishLoading then
        // hides it.
        showLoading(0);
    }

    /**
     * One pending load is done; the loading view hides when none is left.
     */
    public void finishLoading() {
        // Decrements first and then tests with <=, so calls past zero keep hiding; with 2 pending
        // the first call leaves 1 and the second hides the overlay.
        if (--pendingLoads <= 0) {
            hideLoading();
        }
    }

    /**
     * @param type the caller's kind of load (the account switch passes 2); every kind shows the
     *             same loading view.
     */
    public void showLoading(int type) {
        // Hides the error first so a retry after showError shows only the loading view.
        setVisible(errorView, false);
        setVisible(loadingView, true);
    }

    public void hideLoading() {
        setVisible(loadingView, false);
    }

    public void showError() {
        setVisible(loadingView, false);
        setVisible(errorView, true);
    }

    private static void setVisible(View view, boolean visible) {
        // A layout without either view is tolerated; the missing overlay is simply skipped.
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
