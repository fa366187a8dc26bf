/*
 * Runs the SDK start-up sequence: load the native library, wait for the storage permission check,
 * start the channel id scan, then get a game-box udid from the game center's bound service before
 * starting the SDK proper. The udid reply, a bind or call failure, and a 1.5 second timeout each
 * arrive as messages on one handler. The udidReceived flag lets only the first of them unbind and
 * call startSdk. startSdk requests online config, migrates the old token and runs a login,
 * reporting through the InitCallback given to init.
 */
package cn.m4399.operate.channel;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ViewGroup;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.OldTokenMigrator;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.OnlineConfigLoader;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

public class UdidReader {
	public interface InitCallback {
		void onConfigLoaded(JSONObject configs);

		void onInitFinished(boolean ok, User user);
	}

	/**
	 * Binder link to the game center service; it only forwards results to timeoutHandler, which
	 * owns all state changes.
	 */
	private class UdidServiceConnection implements ServiceConnection {
		private ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {
			@Override
			public void onGetUdId(String udid) throws RemoteException {
				Logger.logVerbose("onGetUdId: " + udid);
				// onGetUdId runs on a binder thread, so the udid is posted to the handler to be
				// processed on the handler's looper thread.
				timeoutHandler.obtainMessage(0, udid).sendToTarget();

				taskBinder.unregisterCallback(callback);
			}
		};

		/**
		 * The callback is registered before getGameBoxUdId is called, so the reply has somewhere
		 * to land; any exception here turns into message 1 so start-up still goes on.
		 */
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			taskBinder = ITaskBinder.Stub.asInterface(iBinder);
			try {
				taskBinder.registerCallback(callback);
				taskBinder.getGameBoxUdId();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWtf("Game center has no such service...");
				timeoutHandler.obtainMessage(1).sendToTarget();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
		}
	}

	// 0: 收到 udid, 1: 服务不可用, 2: 读取超时
	private Handler timeoutHandler = new Handler(new android.os.Handler.Callback() {
		// unbindService throws if the connection was never bound, which is why the call is wrapped
		// and only logged.
		private void unbindUdidService() {
			// 尝试反绑定管道服务。
			try {
				if (connection != null) {
					context.unbindService(connection);
				}
			} catch (Exception e) {
				Logger.logVerboseFormat("Unbind udid service: %s", e.getMessage());
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			// A udid or failure that comes after the timeout was handled is dropped, so startSdk
			// runs once.
			if (udidReceived) {
				return false;
			}
			if (msg.what == 0) {
				String udid = (String) msg.obj;

				if (StringUtils.isEmpty(udid)) {
					DeviceManager.getInstance().getDeviceInfo().setUdid("");
				} else if (!udid.startsWith("1000")) {
					DeviceManager.getInstance().getDeviceInfo().setUdid(udid);
				}

				udidReceived = true;
				// 禁止超时 handler
				unbindUdidService();
				startSdk();
			} else if (msg.what == 1) {
				DeviceManager.getInstance().getDeviceInfo().setUdid("");
				udidReceived = true;
				// 禁止超时 handler
				unbindUdidService();
				startSdk();
			} else if (msg.what == 2) {
				Logger.logVerbose("Read udid timeout...?: "
						+ DeviceManager.getInstance().getDeviceInfo().getUdid());

				if (!udidReceived) {
					DeviceManager.getInstance().getDeviceInfo().setUdid("");
					udidReceived = true;
					// 禁止超时 handler
					unbindUdidService();
					startSdk();
				}
			}
			return false;
		}
	});
	private Context context;
	private boolean initDone;
	private InitCallback initCallback;
	private OnlineConfigLoader configLoader;
	private OldTokenMigrator tokenMigrator;
	private LoginValidator loginValidator;
	private boolean udidReceived;
	private UdidServiceConnection connection;
	private ITaskBinder taskBinder;

	/**
	 * The context is kept for binding the service and building the debug dialog; the helpers are
	 * created here but do nothing until startSdk.
	 */
	public UdidReader(Context context) {
		this.context = context;
		tokenMigrator = new OldTokenMigrator(context);
		loginValidator = new LoginValidator();
		configLoader = new OnlineConfigLoader(context);
		initDone = false;
	}

	/**
	 * Throwable is caught because a missing library fails with an Error, not an Exception.
	 */
	private boolean loadNativeLibrary() {
		try {
			System.loadLibrary("m4399OperateSDKNative");
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Skips the scan when a channel id is already set; otherwise the scan runs alongside the udid
	 * bind, and nothing makes startSdk wait for it.
	 */
	private void fetchChannelId() {
		if (!StringUtils.isEmpty(DeviceManager.getInstance().getGameInfo().getChannelId())) {
			return;
		}

		// On newer platforms the default execute is serial, so the pool executor keeps the zip
		// scan from queuing behind other tasks.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			new ChannelIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ChannelIdTask().execute();
		}
	}

	private void bindChannelService() {
		// 获取游戏盒子设备号
		String udid = DeviceManager.getInstance().getDeviceInfo().getUdid();
		Logger.logVerbose("GameCenter Channel Id: "
				+ DeviceManager.getInstance().getDeviceInfo().getUdid());

		// Only a null udid triggers the bind; an empty string left by an earlier failure or
		// timeout goes straight to startSdk.
		if (udid == null) {
			connection = new UdidServiceConnection();
			Intent taskIntent = new Intent("com.m4399.gamecenter.aidl.channel.service");
			taskIntent.setPackage("com.m4399.gamecenter");
			// If bindService returns false, message 1 is posted at once, so startSdk still runs
			// with an empty udid.
			if (!context.bindService(taskIntent, connection, Context.BIND_AUTO_CREATE)) {
				timeoutHandler.obtainMessage(1).sendToTarget();
				Logger.logWtf("Unable to start game center channel service...");
			} else {
				// The timeout message stays queued even after a reply; the udidReceived check
				// turns it into a no-op.
				timeoutHandler.sendEmptyMessageDelayed(2, 1500L);
			}
		} else {
			startSdk();
		}
	}

	/**
	 * Needs initCallback already set by init. The config request and login are started without
	 * waiting on each other, and the debug dialog is shown right after login is issued.
	 */
	private void startSdk() {
		configLoader.requestConfig(true, new OnlineConfigLoader.ConfigCallback() {
			@Override
			public void onConfigLoaded(JSONObject config) {
				UdidReader.this.initCallback.onConfigLoaded(config);
			}

			@Override
			public void onConfigFailed() {
				Logger.logInfo("Failed to pre-init sdk config...");
			}
		});

		tokenMigrator.migrateOldToken();

		loginValidator.login(context, false, new LoginValidator.LoginCallback() {
			@Override
			public void onLoginSuccess(User user) {
				// initDone becomes true on both login outcomes, so isInitDone means start-up
				// finished, not that a user is signed in.
				initDone = true;
				DeviceManager.getInstance().getAntiIndulgeControl().start();
				initCallback.onInitFinished(true, user);
			}

			@Override
			public void onLoginFailed(int responseCode, String directApi, String backupApi) {
				initDone = true;
				initCallback.onInitFinished(false, new User());
			}
		});

		showDebugDialog();
	}

	private void showDebugDialog() {
		OperateCenterConfig config = OperateCenter.getInstance().getConfig();
		if (config == null || !config.isDebugEnabled()) {
			return;
		}

		// The title is the resource text with the SDK version string appended.
		Dialog dialog = new BaseDialog.Builder(context)
				.setTitle(ResourceHelper.string("m4399_ope_prompt_sdk_version") + "2.30.0.33")
				.setMessage(ResourceHelper.string("m4399_ope_prompt_debug_mode"))
				.setSize(new Pair<Integer, Integer>(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT))
				.setPositiveButton(ResourceHelper.string("m4399_ope_prompt_know_and_close"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
		dialog.show();
	}

	/**
	 * If the native library fails to load, the failure goes to the global init listener, not to
	 * the given callback, and nothing else starts.
	 */
	public void init(InitCallback callback) {
		initCallback = callback;
		if (!loadNativeLibrary()) {
			OperateCenter.getInstance().getOnInitGloabListener().onInitFinished(false, new User());
			return;
		}
		// Storage first: it creates the guest suid store that the session check reads
		DeviceManager.getInstance().getUserInfo().checkStoragePermission(new AsyncCallback() {
			@Override
			public void onResult(AsyncResult result) {
				fetchChannelId();
				bindChannelService();
			}
		});
	}

	public boolean isInitDone() {
		return initDone;
	}
}
