/*
 * Subclasses need not handle onQuit, since it forwards to their onDenied.
 */
package cn.m4399.common.permission;

/**
 * A PermissionCallback for callers that only tell granted from denied: quitting from a refusal
 * dialog counts as denied.
 */
public abstract class OptionalPermissionCallback implements PermissionCallback {
    @Override
    public void onQuit() {
        onDenied();
    }
}
