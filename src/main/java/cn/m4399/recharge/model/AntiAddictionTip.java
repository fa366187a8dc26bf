/*
 * Filled by parse from one JSON object and then only read through getters; nothing else changes
 * the fields.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * The anti-addiction tip of an order reply (its "data" object, for the idcard_* stats):
 * {"content": text, "show_detail": bool, "post_url": forum post, "forum_id": int, "button_type": int
 * (2 shows the real-name button), "positive_text": text, "negative_text": text}.
 * A null object leaves empty texts, false and 0.
 */
public class AntiAddictionTip {
	/**
	 * Text fields start as "" and numbers and flags at 0 and false, so a tip that was never parsed
	 * yields empty values rather than null.
	 */
	private String content = "";
	private boolean showDetail;
	private int buttonType;
	private String positive = "";
	private String negative = "";
	private String postUrl = "";
	private int forumId;

	public AntiAddictionTip() {
	}

	/**
	 * Parses the data object.
	 */
	public void parse(JSONObject data) {
		// A null object returns early and keeps the current values, which are the defaults only
		// while parse has not yet run.
		if (data == null) {
			return;
		}
		// Every key is optional and falls back to its default. A non-null object overwrites all
		// seven fields, so nothing carries over from an earlier parse.
		content = data.optString("content", "");
		showDetail = data.optBoolean("show_detail", false);
		// optInt and optBoolean also take numbers or booleans sent as text, for example "2" for
		// button_type gives 2.
		buttonType = data.optInt("button_type", 0);
		positive = data.optString("positive_text", "");
		negative = data.optString("negative_text", "");
		postUrl = data.optString("post_url", "");
		forumId = data.optInt("forum_id", 0);
	}

	/**
	 * The negative button text.
	 */
	public String getNegativeText() {
		return negative;
	}

	/**
	 * The positive (real-name) button text.
	 */
	public String getPositiveText() {
		return positive;
	}

	/**
	 * The button type; 2 shows the positive button.
	 */
	public int getButtonType() {
		return buttonType;
	}

	/**
	 * The forum post url of the "check detail" link.
	 */
	public String getPostUrl() {
		return postUrl;
	}

	/**
	 * The forum id of the post.
	 */
	public int getForumId() {
		return forumId;
	}

	/**
	 * The tip content.
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Whether the "check detail" link shows.
	 */
	public boolean isShowDetail() {
		return showDetail;
	}
}
