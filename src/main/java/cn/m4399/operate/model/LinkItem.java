/*
 * Turns JSON array entries into LinkItems, each a BaseItem plus its link string.
 */
package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkItem extends BaseItem {
    private String link;

    private LinkItem(JSONObject json) {
        super(json);
        link = json.optString("link");
    }

    /**
     * Takes at most itemCount entries: 3 items with itemCount 5 give 3, and with itemCount 2 give
     * the first 2. A null or empty array gives an empty list.
     */
    public static List<LinkItem> parseLinks(JSONArray items, int itemCount) {
        List<LinkItem> entries = new ArrayList<>();
        if (items != null && items.length() > 0) {
            for (int i = 0; i < itemCount; i++) {
                if (i < items.length()) {
                    entries.add(new LinkItem(items.optJSONObject(i)));
                }
            }
        }
        return entries;
    }

    public String getLink() {
        return link;
    }
}
