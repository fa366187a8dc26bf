/*
 * Pairs a pay type key with its PayType details. The checks read the maintenance window and the
 * allowed amounts straight from info on each call, so a change to info shows at once.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.TimeUtils;

/**
 * One pay type of the registry: its id (as the config key) and its PayType details.
 */
public class PayItem {
	public final String key;
	/**
	 * Public and replaceable; every check below dereferences it.
	 */
	public PayType info;
	/**
	 * Read here only by toString.
	 */
	private boolean active;

	public PayItem(String key, PayType info) {
		this.key = key;
		this.info = info;
	}

	/**
	 * True inside the maintenance window starttime..endtime ("yyyy-MM-dd HH:mm:ss"); false when
	 * either end is missing or unreadable.
	 */
	public boolean isDisabled() {
		// Each end must be present and parse as a timestamp, or the window does not apply and the
		// type stays enabled.
		if (StringUtils.isEmpty(info.startTime) || StringUtils.isEmpty(info.endTime)
				|| TimeUtils.parseTimestamp(info.startTime) == null
				|| TimeUtils.parseTimestamp(info.endTime) == null) {
			return false;
		}
		return TimeUtils.isWithinRange(info.startTime, info.endTime);
	}

	/**
	 * Whether the amount is one that allowMoney allows ("10,20,50" or "10-500").
	 */
	public boolean allowsAmount(String amount) {
		return StringUtils.containsMoney(amount, info.allowMoney);
	}

	/**
	 * Marks whether the type fits the current amount.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The check used when excess is supported: the amount lies between 1 and the largest value of
	 * allowMoney.
	 */
	public boolean withinLargestAmount(String amount) {
		// Example: allowMoney "10-500" splits into "10" and "500", so max is 500; "600" and "0"
		// fail and "100" passes. With "10,20,50" max is 50.
		int value = StringUtils.toInt(amount, 0);
		int max = 1;
		if (info.allowMoney != null) {
			for (String part : info.allowMoney.split(",|-")) {
				// An unreadable part counts as 1 and cannot raise max. A null allowMoney leaves
				// max at 1, so only an amount of 1 passes, and an unreadable amount reads as 0 and
				// fails.
				max = Math.max(max, StringUtils.toInt(part.trim(), 1));
			}
		}
		return value >= 1 && value <= max;
	}

	@Override
	public String toString() {
		return "PayItem: [" + key + ", " + active + ", " + info + "]";
	}
}
