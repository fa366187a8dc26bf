/*
 * Fetches the user's coupons from the coupon service, marks which of them can pay the current
 * amount, and sends the lock and unlock requests for a coupon attached to an order. queryCoupons
 * rebuilds both this helper's list and the shared delayed-coupon list held by DeviceManager's
 * coupon manager, then reports through the AsyncCallback from inside the HTTP handler. The
 * selected serial picks one coupon from the list. withMoney makes a helper for a new amount that
 * shares the same list object. lockCoupon reports its outcome to a callback, while unlockCoupon
 * only logs.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.RequestSigner;
import cn.m4399.operate.coupon.DelayCouponManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.async.http.client.PayHttpClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponHelper {

	/**
	 * Empty until a query reply carries result.coupon_url; getHowToGetUrl returns the same value.
	 */
	private String couponUrl = "";
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Starts at -3; getSelectedCoupon compares it with each coupon's serial by string equality.
	 */
	private String selectedSerial = "-3";
	/**
	 * Sent as the money parameter of the query; stays empty when the helper is built with the
	 * no-argument constructor.
	 */
	private String money = "";

	public CouponHelper(String money) {
		this.money = money;
	}

	public CouponHelper() {
	}

	/**
	 * The coupon manager belongs to the DeviceManager singleton, so its delayed coupons are shared
	 * by every helper rather than held per instance.
	 */
	private DelayCouponManager getCouponCache() {
		return DeviceManager.getInstance().getCouponManager();
	}

	private ArrayList<Coupon> getCachedCoupons() {
		return getCouponCache().getCoupons();
	}
	
	/**
	 * 查询代金券信息
	 * 
	 * @param checker 代金券金额剔除检查
	 */
	public void queryCoupons(final AsyncCallback callback, final AmountChecker checker) {
		AsyncHttpClient httpClient = new PayHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", DeviceManager.getInstance().getDeviceJson());
		params.put("state", DeviceManager.getInstance().getUserInfo().getState());
		params.put("money", money);

		Logger.logVerboseFormat("Query coupon: [%s, %s]", ApiConfig.COUPON_QUERY_URL, params.toString());
		
		httpClient.post(ApiConfig.COUPON_QUERY_URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				Logger.logVerbose("Request to query coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");

				// Both lists are cleared before the reply is checked, so a bad or empty reply
				// leaves no coupons from an earlier query; the failure handlers below clear
				// nothing and keep the earlier results.
				coupons.clear();
				getCachedCoupons().clear();
				
				// The do/while(false) lets the null-reply branch break out after reporting and
				// skip the parsing below.
				do {
					if (response == null || response.isNull("result")) {
						callback.onResult(new AsyncResult(90, false, ResourceHelper.getString("m4399_rec_coupon_query_exception")));
						break;
					}
	
					// Read before the code is checked, so couponUrl is updated even when the code
					// is not 200.
					couponUrl = response.optJSONObject("result").optString("coupon_url", "");
					// A missing code defaults to 10701, which the branch below reports as success
					// with no coupons.
					int code = response.optInt("code", 10701);
					String msg = response.optString("message", "");
	
					if (code == 200) { // 查询到代金券
						JSONArray couponJsons = response.optJSONObject("result").optJSONArray("coupon_list");
						// A reply without a coupon list lists none.
						for (int i = 0; couponJsons != null && i < couponJsons.length(); i++) {
							Coupon coupon = Coupon.fromJsonWithId(couponJsons.optJSONObject(i));
							
							// A coupon is usable only when it belongs to the current game, the
							// checker accepts its limit and amount, and it is neither locked nor
							// expired. An unexpired, unlocked coupon for another game key is still
							// listed but marked unavailable, and the checker is never asked about
							// it.
							coupon.available = DeviceManager.getInstance().getGameInfo().getGameKey().equals(coupon.getGameKey())
									&& checker.accepts(coupon.getLimit(), coupon.getAmount())
									&& !coupon.isLocked() && !coupon.isExpired();
							coupons.add(coupon);
						}
						
						// Delay coupon
						JSONArray delayJsons = response.optJSONObject("result").optJSONArray("coupon_delay");
						if (delayJsons != null) {
							for (int i = 0; i < delayJsons.length(); i++) {
								Coupon delayCoupon = Coupon.fromJson(delayJsons.optJSONObject(i));
								getCachedCoupons().add(delayCoupon);
							}
						
							// finally merge previous ready coupons
							getCouponCache().mergeSavedDelays();
						}
	
						callback.onResult(new AsyncResult(200, true, msg));
					} else if (code == 10701) { // 无代金券
						// Having no coupons is reported as success with the server's code, so
						// callers must check the code as well as the flag.
						callback.onResult(new AsyncResult(code, true, msg));
					} else { // 出错
						// Any other code is reported as failure code 90 with the server's message.
						callback.onResult(new AsyncResult(90, false, msg));
					}
				} while (false);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.logVerbose("Request to query coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
				// Transport failures report code 90 with the query exception text.
				callback.onResult(new AsyncResult(90, false, ResourceHelper.getString("m4399_rec_coupon_query_exception")));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				Logger.logVerbose("Request to query coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + response + "]");
				callback.onResult(new AsyncResult(90, false, ResourceHelper.getString("m4399_rec_coupon_query_exception")));
			}
		});
	}

	/**
	 * 锁定并使用优惠券
	 */
	public void lockCoupon(final PayOrder order, final AsyncCallback callback) {
		// The order's coupon supplies the id and amount, which are sent with the order's mark and
		// money; the parameters are signed for the lock URL by RequestSigner.
		AsyncHttpClient httpClient = new PayHttpClient();
		
		// Lock and use coupon
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		String userState = DeviceManager.getInstance().getUserInfo().getState();
		Coupon coupon = order.getCoupon();
		
		params.put("state", userState);
		params.put("device", DeviceManager.getInstance().getDeviceJson());
		params.put("pay_mark", order.getPayMark());
		params.put("pay_money", order.getPayMoney());
		params.put("coupon_id", coupon.getCouponId());
		params.put("coupon_payoff", coupon.getAmount() + "");
		
		Logger.logVerboseFormat("Try to lock and use coupon: [%s, %s]", ApiConfig.COUPON_LOCK_URL, params.toString());
		
		String lockAndUseCouponUrl = ApiConfig.COUPON_LOCK_URL;
		httpClient.post(
				lockAndUseCouponUrl, 
				RequestSigner.buildSignedParams(params, lockAndUseCouponUrl), 
				new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				Logger.logVerbose("Request to lock coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");

				AsyncResult result;
				
				if (response != null) {
					// A reply without a code defaults to 2 and counts as failure; any code other
					// than 200 is passed on together with the server's message.
					int code = response.optInt("code", 2);
					String msg = response.optString("message", "");
					if (code == 200) {
						result = new AsyncResult(200, true, msg);
					} else {
						result = new AsyncResult(code, false, msg);
					}
				} else {
					// A null body becomes failure code 2 with the consume exception text, the same
					// result both transport failures produce.
					result = new AsyncResult(2, false, ResourceHelper.getString("m4399_rec_coupon_consume_exception"));
				}
				
				callback.onResult(result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.logVerbose("Request to lock coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
				callback.onResult(new AsyncResult(2, false, ResourceHelper.getString("m4399_rec_coupon_consume_exception")));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Logger.logVerbose("Request to lock coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
				callback.onResult(new AsyncResult(2, false, ResourceHelper.getString("m4399_rec_coupon_consume_exception")));
			}
		});
	}

	/**
	 * 解锁优惠券
	 */
	public void unlockCoupon(final PayOrder order, int payState) {
		// Sends the same fields as lockCoupon plus payState, signed for the unlock URL, and only
		// logs the outcome, so the caller never learns whether the unlock succeeded.
		AsyncHttpClient httpClient = new PayHttpClient();
		
		// Unlock coupon
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		String userState = DeviceManager.getInstance().getUserInfo().getState();
		Coupon coupon = order.getCoupon();
		
		params.put("state", userState);
		params.put("device", DeviceManager.getInstance().getDeviceJson());
		params.put("pay_mark", order.getPayMark());
		params.put("pay_money", order.getPayMoney());
		params.put("pay_state", payState + "");
		params.put("coupon_id", coupon.getCouponId());
		params.put("coupon_payoff", coupon.getAmount() + "");
		
		Logger.logVerboseFormat("Try to unlock coupon: [%s, %s]", ApiConfig.COUPON_UNLOCK_URL, params.toString());
		
		String unlockCouponUrl = ApiConfig.COUPON_UNLOCK_URL;
		httpClient.post(
				unlockCouponUrl, 
				RequestSigner.buildSignedParams(params, unlockCouponUrl), 
				new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				Logger.logVerbose("unlock coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.logVerbose("unlock coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.logVerbose("unlock coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
			}
		});
	}
	
	public String getCouponUrl() {
		return couponUrl;
	}

	public String getHowToGetUrl() { return getCouponUrl(); }
	
	/**
	 * Searches this helper's list in order and returns the first coupon whose serial equals
	 * selectedSerial, or null when none matches, as after a query has cleared the list.
	 */
	public Coupon getSelectedCoupon() {
		for (Coupon coupon: coupons) {
			if (coupon.getSerial().equals(selectedSerial)) {
				return coupon;
			} 
		}
		
		return null;
	}
	
	/**
	 * 设置充值金额，重新创建代金券辅助类
	 */
	public CouponHelper withMoney(String money) {
		CouponHelper helper = new CouponHelper(money);
		// The new helper shares this list object, so a later query on either helper clears and
		// refills both; the available flags keep the old amount's result until the list is queried
		// again.
		helper.coupons = coupons;
		helper.couponUrl = couponUrl;
		helper.selectedSerial = selectedSerial;
		return helper;
	}

	/**
	 * 该用户是否有优惠券
	 */
	public boolean hasCoupons() {
		// Counts every listed coupon, including those marked unavailable; delayed coupons are not
		// included.
		return coupons.size() > 0;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes affect selection and hasCoupons.
	 */
	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
	
	public String getSelectedSerial() {
		return selectedSerial;
	}
	
	public void setSelectedSerial(String serial) {
		selectedSerial = serial;
	}

	@Override
	public String toString() {
		String tmp = "[";
		for (Coupon coupon: coupons) {
			tmp += coupon.toString();
		}
		tmp += "]";
		
		return "CouponHelper{" + "mCouponHelpUrl='" + couponUrl + '\'' + ", mCouponList=" + tmp + '}';
	}

	/**
	 * Decides from a coupon's limit and amount whether it can apply to the current payment;
	 * queryCoupons calls it only for coupons of the current game.
	 */
	public interface AmountChecker {
		/**
		 * 金额检查
		 */
		boolean accepts(int balanceLimit, int amount);
	}
}
