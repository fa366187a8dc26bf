/*
 * Carries the outcome of a recharge (type, status code, message, tip and order id) and is
 * Parcelable, so it can be passed between Android components. Status codes map to string resource
 * names through MESSAGES, which messageFor resolves, and isSuccess and isPending classify the
 * code. The two constant results are built at class load from string resources.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class PayResult implements Parcelable {

	/**
	 * Arguments follow the constructor order (type, code, message, orderId, tip), so the order id
	 * is null here and the fifth string fills the tip.
	 */
	public final static PayResult CANCELED = new PayResult(
			68, 
			6001, 
			ResourceHelper.getString("m4399_rec_result_user_canclled"), 
			null,
			ResourceHelper.getString("m4399_rec_result_recharge_cancel"));

	public final static PayResult REPEAT_MARK = new PayResult(
			68, 
			4002, 
			ResourceHelper.getString("m4399_rec_result_mark_repeat"), 
			null,
			ResourceHelper.getString("m4399_rec_sms_hint_prefix") + ResourceHelper.getString("m4399_rec_result_mark_repeat_warmtips"));

	/**
	 * The no-argument constructor leaves type 68, code -1 and empty texts; code -1 is neither
	 * success nor pending.
	 */
	private int type = 68;
	private int code = -1;
	private String message = "";
	private String tips = "";
	private String orderId = "";

	/**
	 * Maps status codes to resource names, not to the texts themselves; messageFor resolves the
	 * name at call time.
	 */
	public final static SparseArray<String> MESSAGES = new SparseArray<String>();
	
	static {
		MESSAGES.put(3002, "m4399_rec_result_no_network");
		MESSAGES.put(3003, "m4399_rec_result_faile_fetch_online_date");
		
		MESSAGES.put(9000, "m4399_rec_result_success");
		MESSAGES.put(9001, "m4399_rec_result_on_process");
		MESSAGES.put(9002, "m4399_rec_result_order_submitted_tips");
		MESSAGES.put(4009, "m4399_rec_result_order_error");
		MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
		MESSAGES.put(4001, "m4399_rec_result_error_data");
		MESSAGES.put(4002, "m4399_rec_result_mark_repeat");
		MESSAGES.put(6001, "m4399_rec_result_user_canclled");

		MESSAGES.put(6002, "m4399_rec_result_failed_pay");
		MESSAGES.put(7001, "m4399_rec_result_failed_pay_online");
		MESSAGES.put(7002, "m4399_rec_result_failed_exchange_youbi");
		MESSAGES.put(7003, "m4399_rec_result_miss_result");
		MESSAGES.put(7004, "m4399_rec_result_send_sms_failed");
		MESSAGES.put(7020, "m4399_rec_result_failed_unknown");
	}

	public PayResult() { }

	/**
	 * Every caller passes the order id fourth and the tip fifth.
	 */
	public PayResult(int pType, int pCode, String pMessage, String pOrderId, String pTip) {
		type = pType;
		code = pCode;
		message = pMessage;
		orderId = pOrderId;
		tips = pTip;
	}
	
	public PayResult(Parcel src) {
		type = src.readInt();
		code = src.readInt();
		message = src.readString();
		// Reads tips before orderId, to match writeToParcel, even though the constructor takes
		// them the other way round.
		tips = src.readString();
		orderId = src.readString();
	}

	public static String messageFor(int statusCode) {
		try {
			// For a code that is not in MESSAGES, the name passed on is null; if resolving the
			// name throws, the unknown-failure text is returned instead.
			return ResourceHelper.getString(MESSAGES.get(statusCode));
		} catch (Exception e) {
			return ResourceHelper.getString("m4399_rec_result_failed_unknown");
		}
	}

	/**
	 * 支付成功（成功充值）
	 * 
	 * @return 充值是否成功
	 */
	public boolean isSuccess() {
		return code == 9000;
	}

	/**
	 * 正在处理
	 * 
	 * @return 充值是否挂起
	 */
	public boolean isPending() {
		// Both 9001, in process, and 9002, order submitted, count as pending.
		return code == 9001 || code == 9002;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTips() {
		return tips;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	@Override
	public String toString() {
		return "Result: [" + code + ", " + message + ", " + type + ", " + tips + ", " + orderId + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order (type, code, message, tips, orderId) must match the Parcel constructor
		// exactly, or the fields are read back into the wrong places.
		dest.writeInt(type);
		dest.writeInt(code);
		dest.writeString(message);
		dest.writeString(tips);
		dest.writeString(orderId);
	}

	public static final Parcelable.Creator<PayResult> CREATOR = new Creator<PayResult>() {
		@Override
		public PayResult createFromParcel(Parcel source) {
			return new PayResult(source);
		}

		@Override
		public PayResult[] newArray(int size) {
			return new PayResult[size];
		}
	};

}
