/*
 * Declares loading show/hide and a refresh hook for verification views.
 */
package cn.m4399.operate.verify;

public interface VerifyView {
    void showLoading();

    void hideLoading();

    void refresh();
}
