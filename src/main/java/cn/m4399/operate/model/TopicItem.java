/*
 * Turns a JSON array of topics into TopicItem objects; because the constructor is private,
 * parseList is the only way to build one.
 */
package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicItem {

  private String subject;
  private int tid;
  private String url;
  private boolean reddot;

  /**
   * Absent keys give an empty string, tid 0 and reddot false.
   */
  private TopicItem(JSONObject object) {
    subject = object.optString("subject");
    tid = object.optInt("tid");
    url = object.optString("url");
    reddot = object.optBoolean("reddot");
  }

  /**
   * Has no cap on count, unlike DownloadItem.parseList; a null or empty array gives an empty list.
   */
  public static List<TopicItem> parseList(JSONArray jsonArray) {
    List<TopicItem> itemList = new ArrayList<TopicItem>();
    if (jsonArray != null && jsonArray.length() > 0) {
      for (int i = 0; i < jsonArray.length(); i++) {
        itemList.add(new TopicItem(jsonArray.optJSONObject(i)));
      }
    }
    return itemList;
  }

  public String getSubject() {
    return subject;
  }

  public boolean isReddot() {
    return reddot;
  }

  public void setReddot(boolean reddot) {
    this.reddot = reddot;
  }

  public int getTid() {
    return tid;
  }

  public String getUrl() {
    return url;
  }

}
