/*
 * Receives a permission request's outcome: granted, denied, or quit.
 */
package cn.m4399.common.permission;

public interface PermissionCallback {
    public void onGranted();

    public void onDenied();

    public void onQuit();
}
