/*
 * Builds download entries from a JSON array; each entry adds a download link and a detail page URL
 * to the fields BaseItem reads.
 */
package cn.m4399.operate.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadItem extends BaseItem {

    private String downloadLink;
    private String detailUrl;

    private DownloadItem(JSONObject object) {
        super(object);
        downloadLink = object.optString("download_link");
        detailUrl = object.optString("detail_url");
    }

    /**
     * Reads entries in order up to the smaller of max and the array length. An array of 5 entries
     * with max 3 gives the first three; max 0, or a null or empty array, gives an empty list.
     */
    public static List<DownloadItem> parseList(JSONArray jsonArray, int max) {
        List<DownloadItem> list = new ArrayList<DownloadItem>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < max && i < jsonArray.length(); i++) {
                list.add(new DownloadItem(jsonArray.optJSONObject(i)));
            }
        }
        return list;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

}
