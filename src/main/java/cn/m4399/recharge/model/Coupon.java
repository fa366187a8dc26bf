/*
 * Holds one coupon parsed from a server JSON object, with its delay state and the display text
 * derived from it. fromJson fills each field and falls back to a default for any absent key, and
 * fromJsonWithId adds the deduction id on top. The delay value seeds both the ready flag and the
 * countdown. setDelay and setDelayMinutes rebuild the condition text from a resource format
 * whenever the countdown changes, so getCondition stays null until one of them has run.
 */
package cn.m4399.recharge.model;

import java.util.Calendar;

import org.json.JSONObject;

import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.TimeUtils;

public final class Coupon {

	private String gameKey;
	private String gameName;
	private String serial;
	private int amount = 0;
	private long took;
	/**
	 * Seconds since the epoch: isExpired and getExpiryText multiply it by 1000 to compare it with,
	 * or format it as, milliseconds.
	 */
	private long expired;
	/**
	 * Stays -1 when the JSON has no coupon_limit; CouponHelper passes it to AmountChecker.accepts
	 * as the balance limit.
	 */
	private int limit;
	private boolean locked;
	/**
	 * Parsing never sets this; CouponHelper, in the same package, writes it directly after its
	 * game, amount, lock and expiry checks.
	 */
	protected boolean available;
	
	// Delay coupon
	private int delay;
	private boolean ready;
	private int delayMinutes;
	private String condition;
	
	// Coupon deduction
	private String couponId;

	/**
	 * 从 JSON 解析代金券
	 */
	public static Coupon fromJson(JSONObject data) {
		Coupon coupon = new Coupon();
		
		if (data != null) {
			coupon.gameKey = data.optString("game_key", "");
			coupon.gameName = data.optString("game_name", "");
			coupon.serial = data.optString("coupon_cid", "");
			coupon.amount = data.optInt("coupon_amount", 0);
			coupon.took = data.optLong("coupon_took", 0);
			coupon.expired = data.optLong("coupon_expired", 0);
			coupon.limit = data.optInt("coupon_limit", -1);
			coupon.locked = data.optBoolean("coupon_locked", false);
			
			// coupon delay
			coupon.delay = data.optInt("coupon_delay", 0);
		}
		
		// ready coupon
		coupon.ready = (coupon.delay == 0);
		// Copied without calling setDelayMinutes, so condition stays null after parsing.
		coupon.delayMinutes = coupon.delay;
		
		return coupon;
	}
	
	public static Coupon fromJsonWithId(JSONObject data) {
		Coupon coupon = new Coupon();
		
		if (data != null){
			// fromJson builds a fresh instance, so the coupon made above is kept only for null
			// data, and its couponId stays null.
			coupon = fromJson(data);
			coupon.couponId = data.optString("coupon_id", "");
		}
		return coupon;
	}
	
	public int getDelay() {
		return delay;
	}

	/**
	 * The countdown in seconds, written back by DelayCouponManager for a delayed coupon not yet
	 * drawn; the list shows it as the observers' countdown, and offers the draw once it runs out.
	 */
	public void setDelay(int seconds) {
		this.ready = false;
		setDelayMinutes(seconds);
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public String getCondition() {
		return condition;
	}
	
	public int getDelayMinutes() {
		return delayMinutes;
	}
	
	public void setDelayMinutes(int minutes) {
		this.delayMinutes = minutes;
		
		// Splits the count into two-digit hour and minute text, e.g. 135 gives hour 2 and minute
		// 15, shown as "02" and "15"; an hour count of 100 or more prints all its digits.
		int hour = minutes / 60;
		int minute = minutes - hour * 60;
		condition = String.format(
				ResourceHelper.getString("m4399_ope_get_condition"), 
				hour < 10 ? "0" + hour : hour + "",
				minute < 10 ? "0" + minute : minute + "");
	}

	public String getGameKey() {
		return gameKey;
	}

	public String getGameName() {
		return gameName;
	}

	public String getSerial() {
		return serial;
	}

	public String getCouponId() {
		return couponId;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * 代金券过期时间
	 * 使用指定日期格式
	 */
	public String getExpiryText() {
		String dateText = TimeUtils.formatTime(expired * 1000,ResourceHelper.getString("m4399_ope_coupon_date_format"));

		// The current year followed by the resource split text; a formatted date that starts with
		// it falls in this year.
		String yearPrefix = Calendar.getInstance().get(Calendar.YEAR) + ResourceHelper.getString("m4399_ope_coupon_date_year_split");
		
		// 若为当年，则去掉年份，直接使用月日
		if (dateText.startsWith(yearPrefix)) {
			dateText = dateText.replace(yearPrefix, "");
		}
		
		return dateText;
	}

	public boolean isExpired() {
		// The test is >=, so the exact expiry second already counts as expired.
		return System.currentTimeMillis() >= expired * 1000;
	}

	public int getLimit() {
		return limit;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public String toString() {
		return "(mGamekey='" + gameKey + '\'' + ", mGameName='" + gameName + '\'' + ", mSerial='" + serial + '\'' + ", mAmount=" + amount + ", mTook='" + took + '\'' + ", mExpired='" + expired + '\'' + ", mLimit=" + limit + ", mLocked=" + locked + ", mAvailable=" + available + ')';
	}
	
}
