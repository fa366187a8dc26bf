/*
 * Describes one payment channel entry shown to the user, built from a server JSON object for one
 * type id and able to absorb more type ids through merge. The constructor derives availability,
 * recommendation and preference from the channel id sets in ChannelIds and from RechargeConfig,
 * and takes the icon file name from the icon URL. The amount checks run against the comma-joined
 * allowMoney text, which merge extends, and isAllDisabled asks PayTypeRegistry about each merged
 * type.
 */
package cn.m4399.recharge.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import app.core.pay.ChannelIds;
import app.core.pay.PayTypeRegistry;
import app.core.pay.RechargeConfig;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 充值方式
 * 
 */
public class PayIco {
	public boolean available;
	public String sdkName; // 名称
	public Set<Integer> payTypes; // 充值类型
	public int rank; // 排序
	public boolean recommended;
	private boolean preferred;
	public String handMoney; // 手续费
	public String allowMoney; // 允许的金额
	public String iconName; // 图标名称
	public String iconUrl; // 图标地址
	public String shutdownText;
	public String startTime;
	public String endTime;

	private int typeId;
	private String intro; // 介绍
	private int position;
	
	public PayIco(int typeId, JSONObject json) {
		super();
		
		sdkName = json.optString("sdk_name");
		rank = json.optInt("sdk_rank");
		this.typeId = typeId;
		payTypes = new HashSet<Integer>();
		payTypes.add(typeId);
		available = true;
		// Pending channels are marked unavailable while RechargeConfig reports a primary SMS value
		// of -1.
		if (ChannelIds.pendingChannels.contains(typeId) && RechargeConfig.getInstance().getPrimarySms() == -1) {
			available = false;
		}
		iconUrl = json.optString("ico_url");
		// Keeps the text after the last '/', or the whole URL when it has none, e.g. a/b/c.png
		// gives c.png.
		iconName = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
		handMoney = json.optString("sdk_hand_money");
		allowMoney = json.optString("sdk_allow_money");
		// An absent or null shutdown key falls back to the maintenance title formatted with the
		// JSON name.
		shutdownText = json.isNull("shutdown") ? String.format(ResourceHelper.getString("m4399_rec_mt_title"), json.optString("name")) : json.optString("shutdown");
		startTime = json.optString("starttime");
		endTime = json.optString("endtime");
		intro = json.optString("introduction");
		// Pending channels and the one selected channel are both flagged as recommended.
		recommended = ChannelIds.pendingChannels.contains(typeId) || ChannelIds.selectedChannel == typeId;
		preferred = ChannelIds.passwordChannels.contains(typeId) || ChannelIds.serialChannels.contains(typeId);
	}

	/**
	 * True when every type of this icon is under maintenance (PayItem.isDisabled): callers treat
	 * true as "in maintenance" (PayChannelList position -2, the maintenance label).
	 */
	public boolean isAllDisabled() {
		// Starts true and can only turn false. Types missing from the registry are skipped, so if
		// none of them is registered the result is true.
		boolean all = true;

		for (int type: payTypes) {
			PayItem item = PayTypeRegistry.getById(type);
			if (item == null) 
				continue;
			
			if (all && item.isDisabled()) {
				all = true;
			} else {
				all = false;
			}
		}
		
		return all;
	}
	
	public void merge(int funcId, String money, String time) {
		// A repeated id is ignored, so merging the same type twice does not duplicate its text;
		// e.g. allowMoney "10,50" merged with "100" becomes "10,50,100", and the time is added to
		// shutdownText on a new line.
		if (!payTypes.contains(funcId)) {
			allowMoney += "," + money;
			shutdownText += "\n" + time;
			payTypes.add(funcId);
		}
	}

	@Override
	public String toString() {
		return "PayIco: [" + sdkName + ", " + rank + ", " + payTypes.toString() + ", " + available + ", " + handMoney + ", " + allowMoney + ", " + iconName + ", " + iconUrl + ", " + startTime + ", " + endTime + ", " + shutdownText + "]";
	}

	/**
	 * 根据 PayIco.allowMoney 检查金额是否可用
	 * 
	 * @param text
	 *            : 金额
	 * @return true-可用；false-不可用
	 */
	public boolean allowsMoneyText(String text) {
		return StringUtils.containsMoney(text, allowMoney);
	}

	/**
	 * 根据 PayIco.allowMoney 检查金额是否可用
	 * 
	 * @param money
	 *            : 金额
	 * @return true-可用；false-不可用
	 */
	public boolean allowsMoney(int money) {
		return StringUtils.containsMoney(String.valueOf(money), allowMoney);
	}

	/**
	 * 根据 PayIco.allowMoney 检查金额是否不超过其中的最大值
	 * 
	 * @param money
	 *            : 金额
	 * @return true-未超过；false-超过
	 */
	public boolean withinLimit(int money) {
		if (allowMoney != null) {
			int max = -1;
			// Splits on commas and hyphens, so both lists and ranges count, and keeps the largest
			// number; e.g. "10,50-500" gives a max of 500, so 300 passes and 600 fails. Parts that
			// cannot be parsed count as 0, so an empty allowMoney gives a max of 0.
			for (String limit : allowMoney.split(",|-")) {
				max = max > StringUtils.toInt(limit, 0) ? max : StringUtils.toInt(limit, 0);
			}
			return money <= max;
		}
		return false;
	}

	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public String getIntro() {
		return intro;
	}

	public boolean isPreferred() {
		return preferred;
	}

	public int getTypeId() {
		return typeId;
	}
	
}
