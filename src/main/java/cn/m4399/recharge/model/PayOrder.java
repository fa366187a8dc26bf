/*
 * Holds one static current order that the game's parameters fill through withParams; every holder
 * of current sees each later change. Getters return empty strings rather than null, and several
 * names lead to the same value. clone is Object's shallow copy: a clone gets its own fields, but
 * it refers to the same CouponHelper object. sign and createRecord combine the order's fields with
 * RechargeSettings for the request signature and the stored record.
 */
package cn.m4399.recharge.model;

import java.util.HashMap;

import app.core.RechargeSettings;
import app.core.pay.SdkContext;
import cn.m4399.recharge.utils.common.StringUtils;

import com.welvaren.tempaccount.device.SignUtils;

/**
 * The order of the current recharge, filled from the game's parameters by withParams. The pay
 * pages work on clones of it; the coupon helper is shared by the clones.
 * <p>
 * Keys of the game's map: "uid", "uname", "token" (the signed-in user), "je" (amount in yuan, an
 * integer), "mark" (the game's own order mark), "subject" (product name, may be empty) and
 * "device_info" (read by RechargeController).
 */
public class PayOrder implements Cloneable {
	/**
	 * Created when the class loads and never replaced; current, getInstance and getCurrent all
	 * return this same object.
	 */
	private static final PayOrder current = new PayOrder();

	/**
	 * Every text field starts as "" and the setters map null to "", so none of them reads as null.
	 */
	private String uid = "";
	private String uname = "";
	private String token = "";
	private String mark = "";
	private String money = "";
	private String subject = "";
	private String serial = "";
	private String password = "";
	/**
	 * Only a tiered-bonus rate carries these; nothing fills them yet, so both stay null.
	 */
	private Rate rate;
	private Bonus bonus;
	/**
	 * A no-argument helper until withParams builds one from the amount.
	 */
	private CouponHelper couponHelper = new CouponHelper();

	public static PayOrder current() {
		return current;
	}

	public static PayOrder getInstance() {
		return current;
	}

	public static PayOrder getCurrent() {
		return current;
	}

	/**
	 * Fills the order from the game's map; a missing key leaves an empty string. The coupon helper
	 * is made anew for the amount.
	 */
	public PayOrder withParams(HashMap<String, String> params) {
		// Each key is read on its own through valueOf, so a missing key affects only its own
		// field.
		uid = valueOf(params, "uid");
		uname = valueOf(params, "uname");
		token = valueOf(params, "token");
		mark = valueOf(params, "mark");
		money = valueOf(params, "je");
		subject = valueOf(params, "subject");
		// The card fields belong to a single payment and are cleared on each new fill.
		serial = "";
		password = "";
		// Only withParams builds a coupon helper from the amount; setMoney later changes the text
		// alone.
		couponHelper = new CouponHelper(money);
		return this;
	}

	private static String valueOf(HashMap<String, String> params, String key) {
		// A null map gives "" for every key instead of failing.
		String value = params == null ? null : params.get(key);
		return value == null ? "" : value;
	}

	public CouponHelper couponHelper() {
		return couponHelper;
	}

	/**
	 * getCouponHelper and getCouponInfo both return the same helper as couponHelper.
	 */
	public CouponHelper getCouponHelper() { return couponHelper(); }

	public CouponHelper getCouponInfo() { return couponHelper(); }

	/**
	 * The coupon chosen in the coupon picker, or null.
	 */
	public Coupon getCoupon() {
		return couponHelper.getSelectedCoupon();
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getUname() {
		return uname;
	}

	/**
	 * Same as getUname.
	 */
	public String getAccount() { return getUname(); }

	/**
	 * The server id set in the recharge settings.
	 */
	public String getServer() {
		// Read from the settings on each call rather than stored, and "" when none is set.
		String server = RechargeSettings.getInstance().getServerId();
		return server == null ? "" : server;
	}

	public String getMark() {
		return mark;
	}

	/**
	 * getPayMark, getPayMoney, getAmount, getProductName, setProductName and getPayName below are
	 * aliases of the field accessors next to them.
	 */
	public String getPayMark() { return getMark(); }

	/**
	 * The amount in yuan, as the game gave it.
	 */
	public String getMoney() {
		return money;
	}

	public String getPayMoney() { return getMoney(); }

	public String getAmount() { return getMoney(); }

	public void setMoney(String money) {
		this.money = money == null ? "" : money;
	}

	/**
	 * The amount in yuan as a number (0 when unreadable).
	 */
	public int getCount() {
		return StringUtils.toInt(money, 0);
	}

	public CharSequence getSumText() {
		return money;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject == null ? "" : subject;
	}

	public String getProductName() { return getSubject(); }

	public void setProductName(String name) { setSubject(name); }

	public String getPayName() { return getSubject(); }

	/**
	 * The phone number of the device, or the one the user typed (SdkContext.setPhone).
	 */
	public String getPhone() {
		// Returns whatever SdkContext.getDeviceInfo gives; no phone number is stored in this
		// order.
		return SdkContext.getDeviceInfo();
	}

	public String getSerial() {
		return serial;
	}

	public String getPassword() {
		return password;
	}

	public void setSerial(String serial) {
		this.serial = serial == null ? "" : serial;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public Rate getRate() {
		return rate;
	}

	public Bonus getBonus() {
		return bonus;
	}

	/**
	 * MD5 (lower-case hex) of "pay_type=P&amp;uid=U&amp;mark=M&amp;pay_money=J&amp;game_union=G", sent as
	 * sdk_sign. It carries no secret.
	 */
	public String sign(String payId) {
		// Example: payId "1", uid "u", mark "m", money "10" and game union "g" give
		// "pay_type=1&uid=u&mark=m&pay_money=10&game_union=g", which is then hashed.
		String text = "pay_type=" + payId + "&uid=" + uid + "&mark=" + mark
				+ "&pay_money=" + money + "&game_union=" + RechargeSettings.getInstance().getGameUnion();
		return SignUtils.md5(text);
	}

	/**
	 * The stored record of an order just created: state 3 (not yet confirmed), created now.
	 */
	public OrderRecord createRecord(String payId, String orderId) {
		RechargeSettings settings = RechargeSettings.getInstance();
		// ctype is the pay id, ptime the current time in milliseconds as text, and state 3. The
		// order matches the OrderRecord constructor and so the table columns.
		return new OrderRecord(uid, uname, settings.getGameName(), settings.getGameUnion(),
				getServer(), payId, mark, money, subject,
				String.valueOf(System.currentTimeMillis()), orderId, 3);
	}

	@Override
	public PayOrder clone() {
		try {
			// A shallow copy: the strings are immutable, so they are safe to share, while
			// couponHelper, rate and bonus refer to the same objects as the original.
			return (PayOrder) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "PayOrder: [" + uid + ", " + uname + ", " + mark + ", " + money + ", " + subject + "]";
	}

	/**
	 * The rate of the amount; type 3 is a tiered bonus.
	 */
	public static class Rate {
		/**
		 * Fixed at construction; getType just returns it.
		 */
		private final int type;

		public Rate(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * The bonus of a tiered rate, in the same unit as getCount.
	 */
	public static class Bonus {
		private final int bonusValue;

		public Bonus(int bonusValue) {
			this.bonusValue = bonusValue;
		}

		public int getBonusValue() {
			return bonusValue;
		}
	}
}
