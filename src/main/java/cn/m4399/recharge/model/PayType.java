/*
 * Holds the display and configuration values of one payment type, parsed from a server JSON object
 * with a default for each missing key. The unit and hotline start from string resources, and the
 * JSON constructor replaces the hotline only when sdk_telphone is present. All three instruction
 * titles start as the sdk name plus a resource suffix.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * 充值方式信息
 * 
 */
public class PayType {
	public String title = "";
	public String subtitle = "";
	public String unit = ResourceHelper.getString("m4399_rec_unit_yuan");
	public String insTitle = "";
	public String insTitleShort = "";
	public String insTitleLong = "";
	public String hotline = ResourceHelper.getString("m4399_rec_hotline_4399");

	public String sdkName;
	public int rank;
	public int payType;
	public double tip;
	public String handMoney;
	public String allowMoney;
	public String intro;
	public String helpUrl;
	public int finishTime;
	public String unknownError;
	public String shutdownText;
	public int stat;
	public String startTime;
	public String endTime;

	public PayType() {
	}

	public PayType(JSONObject json) {
		this();
		
		sdkName = json.optString("sdk_name");
		rank = json.optInt("sdk_rank");
		// pay type defaults to 0 and finish time to 15 when their keys are absent.
		payType = json.optInt("sdk_pay_type", 0);
		tip = json.optDouble("tip", 0);
		handMoney = json.optString("sdk_hand_money");
		allowMoney = json.optString("sdk_allow_money");
		hotline = json.isNull("sdk_telphone") ? hotline : json.optString("sdk_telphone");
		// Turns each literal backslash-n pair in the text into a real line break.
		intro = json.optString("intro").replace("\\n", "\n");
		helpUrl = json.optString("helpurl");
		finishTime = json.optInt("sdk_finish_time", 15);
		unknownError = json.optString("sdk_unknow_err");
		stat = json.optInt("stat");

		// An absent or null shutdown key falls back to the maintenance title formatted with the
		// JSON name.
		shutdownText = json.isNull("shutdown") ? String.format(
				ResourceHelper.getString("m4399_rec_mt_title"),
				json.optString("name")) : json.optString("shutdown");

		// Absent or null times become null here rather than text.
		startTime = json.isNull("starttime") ? null : json.optString("starttime");
		endTime = json.isNull("endtime") ? null : json.optString("endtime");

		// Others
		insTitle = sdkName + ResourceHelper.getString("m4399_rec_ins_suffix");
		// The short and long titles start equal to insTitle; each can be reassigned later without
		// affecting the others.
		insTitleLong = insTitleShort = insTitle;
	}

	@Override
	public String toString() {
		return "PayType: [" + title + ", " + subtitle + ", " + unit + ", " + insTitle + ", " + insTitleShort + ", " + insTitleLong + ", " + hotline + ", " + sdkName + ", " + rank + ", " + payType + ", " + tip + ", " + handMoney + ", " + allowMoney + ", " + intro + ", " + helpUrl + ", " + finishTime + ", " + unknownError + ", " + stat + ", " + shutdownText + ", " + startTime + ", " + endTime + ", ]";
	}
}
