package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * An item of the user centre's recommended lists (videos, games): its name and picture.
 */
public class BaseItem {
    private String name;
    private String imageUrl;

    protected BaseItem(JSONObject json) {
        name = json.optString("name");
        imageUrl = json.optString("img");
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    // Other names the callers use
    public String getTitle() { return getName(); }
}
