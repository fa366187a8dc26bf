/*
 * Shows an error page whose nav bar goes back on the left button and finishes the activity on the
 * right button. The caller supplies error_type, nav_title, nav_right and container_id as
 * arguments, and gives the page to return to through setTargetFragment. Error type 3 shows a proxy
 * error, 2 shows a timeout, and any other value shows no network plus a toast. Tapping the error
 * view retries by replacing the container with the target once the network is up, and resuming
 * with the network back does the same, but only for type 1.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.NetworkErrorView;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

public class NetworkFragment extends Fragment {
	private String navTitle = "", navRightText = "";
	private CommonNavView navView = null;
	private NetworkErrorView errorView;
	private Toast toast;
	private int errorType, containerId;
	private Fragment targetFragment;
	/**
	 * Lets onResume skip the resume that directly follows creation, so only later returns, for
	 * example from system settings, trigger an automatic switch.
	 */
	private boolean justCreated = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ActivityStateChecker.isActivityFinished(getActivity())) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		View mainView = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_network_error"), container, false);
		Bundle args = getArguments();

		// Without arguments the fields keep their defaults: errorType 0 falls through to the
		// no-network display and containerId stays 0.
		if (null != args) {
			errorType = args.getInt("error_type", 1);
			navTitle = (null == args.getString("nav_title") ? "" : args.getString("nav_title"));
			// A missing nav_right falls back to the localized close label.
			navRightText = (null == args.getString("nav_right") ? ResourceHelper.getString("m4399_ope_close") : args.getString("nav_right"));
			containerId = args.getInt("container_id", ResourceHelper.getIdId("framelayout"));
		}

		navView = (CommonNavView) mainView.findViewById(ResourceHelper.getIdId("webview_navigation_bar"));
		navView.setLeftText(navTitle);
		navView.setRightButton(navRightText);

		navView.setINavListener(new CommonNavView.NavListener() {
			@Override
			public void onLeftClick() {
				if (getActivity() != null) {
					popToPrevious();
				}
			}

			@Override
			public void onRightClick() {
				if (getActivity() == null) {
					return;
				}

				getActivity().finish();
			}
		});

		errorView = (NetworkErrorView) mainView.findViewById(ResourceHelper.getIdId("webview_network_error"));
		errorView.setCheckBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNetworkSettings(NetworkFragment.this);
			}
		});

		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkNetworkAndRetry();
			}
		});

		// Created once and reused by showErrorState and checkNetworkAndRetry; onPause cancels it.
		toast = Toast.makeText(getActivity(), ResourceHelper.getString("m4399_ope_please_check_network"), Toast.LENGTH_SHORT);
		showErrorState();
		justCreated = true;

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On returning to this fragment with the network back, switch to the target page.
		if (!justCreated && DeviceHelper.isNetworkAvailable(getActivity())) {
			// A timeout (type 2) does not switch automatically; the user has to tap to retry.
			if (errorType == 1) {
				switchToTarget();
			}
		}

		justCreated = false;
	}

	private void showErrorState() {
		if (errorType == 3) {
			errorView.showProxyError();
		} else if (errorType == 2) {
			errorView.showTimeout();
		} else {
			errorView.showNoNetwork();
			// Show toast to notify the network status.
			toast.show();
		}
	}

	private void checkNetworkAndRetry() {
		// A proxy error is never retried, even when the network reports as available.
		if (errorType == 3) {
			errorView.showProxyError();
		} else if (DeviceHelper.isNetworkAvailable(getActivity())) {
			switchToTarget();
		} else {
			errorView.showNoNetwork();
			toast.show();
		}
	}

	private void switchToTarget() {
		// Without a target, a retry with the network available leaves the error page showing.
		if (targetFragment == null) {
			return;
		}

		FragmentManager fragMgr = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragMgr.beginTransaction();
		transaction.replace(containerId, targetFragment);

		// The replace is not added to the back stack, so going back from the target does not
		// return to this error page.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (toast != null) {
			toast.cancel();
		}
	}

	private void openNetworkSettings(Fragment fragment) {
		// Above API 10 this opens the general settings screen, and on API 10 and below it opens
		// wireless settings.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			fragment.startActivity(new Intent(Settings.ACTION_SETTINGS));
		} else {
			fragment.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

	private void popToPrevious() {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();

		// Finishes the activity when nothing is on the back stack or the manager's list holds null
		// slots; otherwise pops the back stack.
		if (fragmentManager.getBackStackEntryCount() == 0) {
			getActivity().finish();
		} else if (fragments.contains(null)) {
			getActivity().finish();
		} else {
			fragmentManager.popBackStack();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the reference to the target page once this fragment is destroyed.
		targetFragment = null;
	}

	public void setTargetFragment(Fragment target) {
		targetFragment = target;
	}
}
