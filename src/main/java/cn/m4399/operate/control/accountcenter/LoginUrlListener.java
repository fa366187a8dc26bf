/*
 * A callback that gets the raw error response a login page reports.
 */
package cn.m4399.operate.control.accountcenter;

/**
 * Hears the error the login page reports through LoginUrlHandler.
 */
public interface LoginUrlListener {
    void onError(String errorResponse);
}
