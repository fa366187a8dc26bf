/*
 * Two callbacks: onResult passes back a user name, and onMessage passes any other text the page
 * reports.
 */
package cn.m4399.operate.control.accountcenter;

/**
 * Hears what an account web page (bind phone, change password) reports through AccountJsHandler.
 */
public interface AccountJsListener {
    void onResult(String userName);

    void onMessage(String msg);
}
