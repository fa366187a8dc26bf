/*
 * Holds a popup's text and optional link. The package-private constructor means instances come
 * only from parsers in this package.
 */
package cn.m4399.operate.control.anti.entity;

import org.json.JSONObject;

public class BubbleEntity implements JsonEntity {
    private String content;
    private LinkEntity link;

    BubbleEntity() {

    }

    @Override
    public void parse(JSONObject json) {
        // A missing "content" becomes an empty string, and a missing "link" object leaves link
        // null.
        content = json.optString("content");
        JSONObject obj;
        if ((obj = json.optJSONObject("link")) != null) {
            link = new LinkEntity();
            link.parse(obj);
        }
    }

    public String getContent() {
        return content;
    }

    public LinkEntity getLink() {
        return link;
    }

    @Override
    public String toString() {
        return "BubbleEntity{" +
                "content='" + content + '\'' +
                ", link=" + link +
                '}';
    }
}
