/*
 * A single notification with no data, called on the main thread by ComplaintsJSHandler.
 */
package cn.m4399.operate.control.accountcenter;

/**
 * Hears that the complaint page has submitted a complaint.
 */
public interface ComplaintsCallback {
    void onCommitted();
}
