/*
 * Holds the title, content and URL read from one JSON object; each is an empty string when its key
 * is absent.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class NewsItem {
	
	private String title;
	private String content;
	private String url;
	
	public NewsItem(JSONObject object){
		title = object.optString("title");
		content = object.optString("content");
		url = object.optString("url");
	}
	
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public String getUrl() {
		return url;
	}
}
