package cn.m4399.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionRequester {
    private PermissionCallback callback;

    private void startAuthActivity(Context context, String rationale, String permission, boolean requisite) {
        // The permission, rationale and requisite flag are read back by AuthActivity under these
        // same extra keys. No task flags are added, so the caller's context decides how the
        // activity starts.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("permission_rationale", rationale);
        intent.putExtra("permission_request", permission);
        intent.putExtra("permission_requisite", requisite);
        context.startActivity(intent);
    }

    /**
     * Check whether the given permissions are granted. Below Android 6.0 this always
     * returns true.
     *
     * @param context
     * @param permissions - given permissions.
     * @return The result
     */
    public boolean checkPermissions(Context context, String... permissions) {
        // Below Android 6.0 this always returns true, and an empty permissions list also gives
        // true.
        if (isRuntimePermissionSupported()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The method checks whether the permission is granted or not. If denied by the user,
     * a dialog will be shown to request the permission to grant it again.
     *
     * @param context
     * @param callback  - notifies the result of requesting permission.
     * @param rationale - reasons why the permission is required.
     * @param permission
     */
    public void requestPermission(Context context, PermissionCallback callback, String rationale, String permission) {
        // The latest request replaces the stored callback, whatever the outcome.
        this.callback = callback;
        if (checkPermissions(context, permission)) {
            // An already-granted permission is reported at once, on the caller's thread, without
            // starting AuthActivity.
            callback.onGranted();
        } else {
            startAuthActivity(context, rationale, permission, false);
        }
    }

    /**
     * The method checks whether the permission is granted or not. If denied by the user,
     * a dialog will be shown to request the permission to grant it again.
     *
     * @param context
     * @param permission
     */
    public void requestRequisitePermission(Context context, RequisitePermissionCallback callback, String rationale, String permission) {
        this.callback = callback;
        if (checkPermissions(context, permission)) {
            callback.onGranted();
        } else {
            // Requisite requests differ only in this flag. It makes AuthActivity offer quitting
            // instead of plain denial.
            startAuthActivity(context, rationale, permission, true);
        }
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    public boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
