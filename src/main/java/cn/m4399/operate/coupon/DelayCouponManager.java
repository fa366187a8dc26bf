/*
 * Tracks per-user countdowns for delayed coupons and ticks them once a second on the main thread.
 * fetchCoupons loads the list from the server, then reset merges each coupon's delay with counts
 * saved under "<uid>-DELAY-COUPON" and starts the tick. Each tick (message 1106) lowers positive
 * counts, saves them and notifies observers with the delays object. It then flips counts that
 * reached 0 to -1, showing a banner, and schedules itself again while any count is positive.
 * delayCoupon posts a claim request, and clear drops in-memory state on sign-out.
 */
package cn.m4399.operate.coupon;

import app.async.AsyncCallback;
import app.async.AsyncResult;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.RequestSigner;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.model.Coupon;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayCouponManager extends Observable {
	/**
	 * Bound to the main looper so observers and HintBannerView run on the UI thread. Trace for one
	 * coupon at 2: the first tick leaves 1; the second leaves 0, saves 0, notifies, then
	 * markExpired sets -1 and shows the banner, and maxDelay is 0 so the chain stops.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1106) {
				decrementDelays();
				saveDelays();

				setChanged();
				// Observers get the live delays object, which markExpired changes in place right
				// after this call.
				notifyObservers(delays);
				Logger.logDebug("current remain delays:" + delays.toString());

				if (markExpired()) {
					HintBannerView.show();
				}

				if (maxDelay() > 0) {
					Message tick = handler.obtainMessage(1106);
					handler.sendMessageDelayed(tick, 1000);
				} else {
					cancelTick();
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Coupons of the current user, replaced on each fetch; getCoupons exposes this same list.
	 */
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Keys are "<uid>-<serial>"; values are seconds left, 0 for just expired, or -1 once the
	 * expiry was announced.
	 */
	private JSONObject delays = new JSONObject();

	/**
	 * Rebuilds delays from the server values on the coupons; a repeated serial overwrites the
	 * earlier entry.
	 */
	private void buildDelays() {
		this.delays = new JSONObject();
		for (Coupon each : coupons) {
			try {
				this.delays.put(getUserKey() + "-" + each.getSerial(),
						each.getDelay());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void reset() {
		// Cancelling first keeps a second fetch from starting a second tick chain, which would
		// lower each count twice per second.
		cancelTick();

		// 合并缓存
		mergeSavedDelays();

		if (maxDelay() > 0) {
			scheduleTick();
		} else {
			Logger.logInfo("you do not need to count down");
		}
	}

	/**
	 * The first tick is sent with no delay, so a coupon at 5 reads 4 immediately.
	 */
	private void scheduleTick() {
		Message tick = handler.obtainMessage(1106);
		handler.sendMessage(tick);
	}

	private void decrementDelays() {
		try {
			Iterator<?> keys = delays.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				int delay = (Integer) delays.get(key);
				// Only positive counts go down; 0 and -1 stay put.
				if (delay > 0) {
					delays.put(key, delay - 1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveDelays() {
		String key = getUserKey() + "-DELAY-COUPON";
		// With no entries the stored key is removed instead of saving "{}".
		if (delays.length() == 0) {
			getStorage().remove(key);
		} else {
			getStorage().putString(key, delays.toString());
		}
	}

	private JSONObject loadSavedDelays() {
		String key = getUserKey() + "-DELAY-COUPON";
		String content = getStorage().getStringOrDefault(key, "");

		// Missing or unparsable saved text gives an empty object, so the merge keeps the server
		// values.
		if (TextUtils.isEmpty(content)) {
			return new JSONObject();
		}
		try {
			return new JSONObject(content);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Returns true only when some count was exactly 0, and moves it to -1 so the banner shows once
	 * per expiry.
	 */
	private boolean markExpired() {
		boolean ret = false;

		Iterator<?> keys = delays.keys();
		try {
			while (keys.hasNext()) {
				String key = (String) keys.next();
				int delay = (Integer) delays.get(key);
				if (delay == 0) {
					delays.put(key, -1);
					ret = true;
				}
			}
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Starts at 0, so it returns 0 when delays is empty or every count is 0 or -1; callers use 0
	 * to mean stop ticking.
	 */
	private int maxDelay() {
		int max = 0;
		try {
			Iterator<?> keys = delays.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				int delay = (Integer) delays.get(key);
				max = delay > max ? delay : max;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return max;
	}

	private DeviceManager getStorage() {
		return DeviceManager.getInstance();
	}

	private String getUserKey() {
		return getStorage().getUserInfo().getUid();
	}

	public boolean hasCoupons() {
		return getCoupons().size() > 0;
	}

	public void cancelTick() {
		handler.removeMessages(1106);
	}

	/**
	 * Forgets the signed-out user's coupons and stops the countdown; the saved countdowns stay
	 * under that user's key.
	 */
	public void clear() {
		cancelTick();
		coupons.clear();
		delays = new JSONObject();
	}

	// Other names the callers use
	public void requestDelayCoupons(AsyncCallback callback) { fetchCoupons(callback); }

	public void mergeSavedDelays() {
		buildDelays();
		JSONObject saved = loadSavedDelays();

		try {
			// Restore saved delays
			Iterator<?> keys = delays.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (!saved.isNull(key)) {
					delays.put(key, saved.get(key));
				}
			}

			// Copies the merged counts back onto the coupons; for example a server delay of 300
			// with 120 saved leaves both at 120.
			for (Coupon each : coupons) {
				String key = getUserKey() + "-" + each.getSerial();
				Object delay = delays.get(key);
				if (delay != null) {
					each.setDelay((Integer) delay);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 86400 when there are no entries; expired entries count too, so any -1 makes the
	 * result -1.
	 */
	public int minDelay() {
		int min = 86400;
		try {
			Iterator<?> keys = delays.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				int delay = (Integer) delays.get(key);
				min = delay < min ? delay : min;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return min;
	}

	public void removeCoupon(String couponId) {
		// 移除缓存中减免券相应的延迟倒计时
		delays.remove(getUserKey() + "-" + couponId);
		saveDelays();

		// 移除相应的减免券内容
		Iterator<Coupon> it = coupons.iterator();
		while (it.hasNext()) {
			Coupon coupon = it.next();
			if (coupon.getSerial().equals(couponId)) {
				it.remove();
			}
		}
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
	}

	/**
	 * @param couponId
	 *            领取（延迟）减免劵的ID
	 * @param callback
	 *            提供操作结果的回调接口
	 */
	public void delayCoupon(String couponId, final AsyncCallback callback) {
		AsyncHttpClient client = new PayHttpClient();

		// 初始化表单资源
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cid", couponId);
		params.put("uid", DeviceManager.getInstance().getUserInfo().getUid());

		Logger.logVerboseFormat("Try to delay coupon: [%s, %s]",
				ApiConfig.couponGetUrl, params.toString());

		String url = ApiConfig.couponGetUrl;
		// Parameters are signed together with the target URL before posting.
		client.post(url, RequestSigner.buildSignedParams(params, url), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.logVerbose("delay coupon, onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");

				// A code of 200 maps to result code 0 with success text, any other code is passed
				// through with the server message, and a null body or transport failure gives code
				// 2.
				if (response != null) {
					int code = response.optInt("code");
					String msg = response.optString("message", "");

					// 成功时直接返回，失败时由于不需要响应其它状态，可忽略 statusCode
					if (code == 200) {
						callback.onResult(new AsyncResult(0, true,
								ResourceHelper.string("m4399_ope_draw_coupon_success")));
					} else {
						callback.onResult(new AsyncResult(code, false, msg));
					}
				} else {
					callback.onResult(new AsyncResult(2, false,
							ResourceHelper.string("m4399_rec_coupon_draw_exception")));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable error, JSONObject errorResponse) {
				Logger.logVerbose("delay coupon, onFailure: [ statusCode="
						+ statusCode + ", errorResponse=" + errorResponse + "]");

				callback.onResult(new AsyncResult(2, false,
						ResourceHelper.string("m4399_rec_coupon_draw_exception")));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
				Logger.logVerbose("delay coupon, onFailure: [ statusCode="
						+ statusCode + ", responseString=" + responseString
						+ "]");

				callback.onResult(new AsyncResult(2, false,
						ResourceHelper.string("m4399_rec_coupon_draw_exception")));
			}
		});
	}

	/**
	 * 从服务器获取结果。
	 * 
	 * @param callback
	 *            提供回调接口。
	 */
	public void fetchCoupons(final AsyncCallback callback) {
		AsyncHttpClient client = new PayHttpClient();

		// 初始化表单资源
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("state", DeviceManager.getInstance().getUserInfo().getState());
		params.put("device", DeviceManager.getInstance().getDeviceJson());

		Logger.logVerboseFormat("Try to delay coupon: [%s, %s]",
				ApiConfig.couponDelayedUrl, params.toString());

		String url = ApiConfig.couponDelayedUrl;
		client.post(url, RequestSigner.buildSignedParams(params, url),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						// The list is emptied before parsing; on failure or an empty result reset
						// is not called, so delays and any running tick are left as they were.
						coupons.clear();
						if (response != null) {
							JSONArray result = response.optJSONArray("result");
							String msg = response.optString("message", "");
							int code = response.optInt("code");

							// 成功时直接返回，失败时由于不需要响应其它状态，可忽略 statusCode
							if (code == 200 && result != null && result.length() > 0) {
								for (int i = 0; i < result.length(); i++) {
									Coupon coupon = Coupon.fromJson(result
											.optJSONObject(i));
									coupons.add(coupon);
								}
								reset();
								callback.onResult(new AsyncResult(
										0, true, msg));
							} else {
								Logger.logInfo("you do not have any delay coupon:"
										+ msg);
								callback.onResult(new AsyncResult(
										2, false, msg));
							}
						} else {
							Logger.logInfo("request error,response is null,statusCode is"
									+ statusCode);
							callback.onResult(new AsyncResult(
									2, false, ""));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, JSONObject errorResponse) {
						Logger.logVerbose("delay coupon, onFailure: [ statusCode="
								+ statusCode
								+ ", errorResponse="
								+ errorResponse + "]");

						callback.onResult(new AsyncResult(
								2, false, ""));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable error) {
						Logger.logVerbose("delay coupon, onFailure: [ statusCode="
								+ statusCode
								+ ", responseString="
								+ responseString
								+ "]");

						callback.onResult(new AsyncResult(
								2, false, ""));
					}
				});
	}

	/**
	 * Returns the live list, so callers see later fetches and removals.
	 */
	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
}
