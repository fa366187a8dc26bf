/*
 * Holds a link's display name, url, and the forum and post ids used for the router intent.
 */
package cn.m4399.operate.control.anti.entity;

import org.json.JSONObject;

public class LinkEntity implements JsonEntity {
    private String name;
    private String url;
    private int forumsId;
    private int tid;

    @Override
    public void parse(JSONObject json) {
        // With null input, both strings stay null and both ids stay 0. A missing key gives "" for
        // the strings and 0 for the ids.
        if (json == null) return;
        url = json.optString("url");
        name = json.optString("name");
        forumsId = json.optInt("forums_id");
        tid = json.optInt("tid");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getForumsId() {
        return forumsId;
    }

    public int getTid() {
        return tid;
    }

    @Override
    public String toString() {
        return "LinkEntity{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", forumsId=" + forumsId +
                ", tid=" + tid +
                '}';
    }
}
