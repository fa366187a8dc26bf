/*
 * Runs an invisible activity that either starts a screen-capture prompt or takes the user through
 * one runtime permission request. The permission path reads the permission, rationale and
 * requisite flag from intent extras. It shows a rationale dialog when the system says one should
 * be shown, and otherwise requests the permission directly. It then sends the system's answer to
 * the callback fetched from the device manager. A denial that comes back within 500 ms leads to a
 * refusal dialog that offers instructions. A slower denial prompts again when the permission is
 * requisite, and otherwise reports a denial.
 */
package cn.m4399.common.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.screenshot.ScreenshotManager;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.Arrays;
import java.util.Locale;

public class AuthActivity extends FragmentActivity {
    private String permission;
    private String rationale;
    /**
     * Read from the "permission_requisite" extra; when true, declining leads to onQuit instead of
     * onDenied.
     */
    private boolean requisite;

    /**
     * Set from the intent extra and cleared as soon as the capture prompt has been started.
     */
    private boolean screenshotRequest;
    private ScreenshotManager screenshotHelper;
    
    /**
     * Set right before each request and subtracted in onRequestPermissionsResult to time the
     * user's answer.
     */
    private long requestTime;

    /**
     * Formats the app's label into a string resource; onCreate appends the caller's rationale text
     * after it.
     */
    private String buildRationale() {
        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
            pm = getApplicationContext().getPackageManager();
            appInfo = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appName = (String) pm.getApplicationLabel(appInfo);
        return String.format(Locale.getDefault(), getResString("m4399_rationale_app_name"), appName);
    }

    /**
     * Used when the permission is optional. On a first request the system returns false for
     * shouldShowRequestPermissionRationale, so the request goes straight out; after an earlier
     * denial a dialog whose negative button reports onDenied is shown first.
     */
    private void showDenyDialog() {
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission);
        if (showRational) {
            showRationaleDialog(getResString("m4399_rationale_deny_anyway"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AuthActivity.this.finish();
                    AuthActivity.this.getCallback().onDenied();
                }
            });
        } else {
            requestPermission();
        }
    }

    /**
     * Same flow as showDenyDialog for a requisite permission, but the negative button reports
     * onQuit instead of onDenied.
     */
    private void showDenyQuitDialog() {
        boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission);
        if (showRational) {
            showRationaleDialog(getResString("m4399_rationale_deny_and_quit_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AuthActivity.this.finish();
                            AuthActivity.this.getCallback().onQuit();
                        }
                    });
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
    	requestTime = System.currentTimeMillis();
        // Request code 0 is not checked when the result comes back.
        ActivityCompat.requestPermissions(this, new String[] { permission }, 0);
    }

    private void showRationaleDialog(String cancelLabel, DialogInterface.OnClickListener onCancel) {
        // Not cancelable, so the user must pick a button: the positive one requests again, the
        // negative one runs onCancel.
        AlertDialog dialog = new CommonAlertDialog.AlertBuilder(this).setCancelable(false)
                .setMessage(rationale)
                .setNegativeButton(cancelLabel, onCancel)
                .setPositiveButton(getResString("m4399_rationale_goto_request"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission();
                    }
                }).create();
        dialog.show();
    }

    private void showRefusalDialog() {
        // The negative button quits for a requisite permission and reports a denial otherwise.
        String cancelLabel = requisite ? getResString("m4399_rationale_deny_and_quit_game") :
                getResString("m4399_rationale_deny_anyway");
        AlertDialog dialog = new CommonAlertDialog.AlertBuilder(this).setCancelable(false)
                .setMessage(rationale)
                .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AuthActivity.this.finish();
                        if (requisite) {
                            AuthActivity.this.getCallback().onQuit();
                        } else {
                            AuthActivity.this.getCallback().onDenied();
                        }
                    }
                }).setPositiveButton(getResString("m4399_rationale_refer_auth_instruction"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AuthInstruction(AuthActivity.this).show();
                    }
                }).create();
        dialog.show();
    }

	// 16: all granted, 17: denied after more than 500 ms, 18: denied within 500 ms
	private int getGrantResult(int[] grantResults, long requestElapsed) {
		// Example: a denial 300 ms after the request gives 18, 800 ms gives 17, and exactly 500 ms
		// gives 18.
		if (allGranted(grantResults)) {
			return 16;
		}

		if(requestElapsed > 500){
            return 17;
		}

		return 18;
	}
	
    private boolean allGranted(int[] grantResults) {
        // An empty result array, which the platform returns when the request was interrupted,
        // counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    private PermissionCallback getCallback() {
        // Fetched at each call, not cached, so it reflects whatever callback the manager holds at
        // that moment.
        return DeviceManager.getInstance().getPermissionManager().getCallback();
    }

    private String getResString(String id) {
        return ResourceHelper.getString(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty, invisible content view.
        TextView empty = new TextView(this);
        empty.setVisibility(View.GONE);
        setContentView(empty);

        Intent intent = getIntent();

        screenshotRequest = intent.getBooleanExtra("screenshot_request", false);
        if(screenshotRequest) {
            DeviceManager.getInstance().getFloatBall().hideViews();
            screenshotHelper = new ScreenshotManager(this);

            // Alpha and dim are both 0, so the activity's window does not cover or darken the
            // screen under the capture prompt.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0;
            params.dimAmount = 0;
            getWindow().setAttributes(params);
            screenshotHelper.getCapturer().requestPermission(this);
            screenshotRequest = false;
        } else {
            rationale = buildRationale() + intent.getStringExtra("permission_rationale");
            permission = intent.getStringExtra("permission_request");
            // A missing extra defaults to true, the stricter quit-on-decline path.
            requisite = intent.getBooleanExtra("permission_requisite", true);
            Logger.logVerboseFormat("%s", getIntent().getExtras().toString());

            if (requisite) {
                showDenyQuitDialog();
            } else {
                showDenyDialog();
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        Logger.logVerboseFormat("%s, %s", Arrays.toString(permissions),
                Arrays.toString(grantResults));
        // Milliseconds between the request and this answer, passed to getGrantResult.
        long requestElapsed = System.currentTimeMillis() - requestTime;
        int result = getGrantResult(grantResults, requestElapsed);
        if (result == 16) {
            this.getCallback().onGranted();
            this.finish();
        } else if (result == 18) {
            showRefusalDialog();
        } else {
            // A slower denial (code 17): for a requisite permission the flow starts again;
            // otherwise the denial is reported and the activity closes.
            if (requisite) {
                showDenyQuitDialog();
            } else {
                this.getCallback().onDenied();
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10086 is handled here; all codes still reach super.onActivityResult
        // below.
        if(requestCode == 10086) {
            // Paired with hideViews in onCreate, whether or not capture was allowed. A
            // null data means nothing to capture, so the activity just closes.
            DeviceManager.getInstance().getFloatBall().showViews();
            Logger.logDebug("screenshot resultCode=" + resultCode + ",data=" + data);
            if (data == null) {
                finish();
            } else {
                // Hands the system's result code and intent to the helper created in onCreate.
                screenshotHelper.startCapture(resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
