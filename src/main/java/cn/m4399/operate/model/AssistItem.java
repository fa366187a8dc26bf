/*
 * Parses one assist entry from JSON and keeps it only if its scheme passes the check in isValid;
 * otherwise fromJson returns null, as it does for a null object.
 */
package cn.m4399.operate.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AssistItem {

  private String name;
  private String icon;
  private String scheme;

  public static AssistItem fromJson(JSONObject jsonObject) {
    if (jsonObject != null) {
      AssistItem item = new AssistItem();
      item.name = jsonObject.optString("name", "");
      item.icon = jsonObject.optString("icon", "");
      item.scheme = jsonObject.optString("scheme", "");
      return item.isValid() ? item : null;
    }
    return null;
  }

  private boolean isValid() {
    if (!TextUtils.isEmpty(scheme)) {
      if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
        return true;
      } else if (scheme.startsWith("gamebox://") || scheme.startsWith("sdk://")) {
        return scheme.contains("action");
      }
    }

    return false;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AssistItem{");
    sb.append("name='").append(name).append('\'');
    sb.append(", ico='").append(icon).append('\'');
    sb.append(", scheme='").append(scheme).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
