/*
 * Subclasses need not handle onDenied, since it forwards to their onQuit.
 */
package cn.m4399.common.permission;

/**
 * A PermissionCallback for a permission the game cannot run without: a denial counts as quitting.
 */
public abstract class RequisitePermissionCallback implements PermissionCallback {
    @Override
    public void onDenied() {
        onQuit();
    }
}
