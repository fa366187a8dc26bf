/*
 * Collects the countdown bubbles from a JSON array, keeping only objects whose type is 2. A moment
 * list in array order is kept next to a map from moment to bubble. A missing "moment" becomes -1.
 * A duplicate moment appears twice in the list, but the map keeps the later bubble.
 */
package cn.m4399.operate.control.anti.entity;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountDownEntity {
    private SparseArray<BubbleEntity> entries = new SparseArray<>();
    private List<Integer> moments = new ArrayList<>();

    public void parse(JSONArray array) {
        for (int i = 0, len = array.length(); i < len; i++) {
            JSONObject obj;
            if ((obj = array.optJSONObject(i)) == null) continue;
            if (obj.optInt("type") != 2) continue;
            int moment = obj.optInt("moment", -1);
            BubbleEntity entry = new BubbleEntity();
            entry.parse(obj);
            moments.add(moment);
            entries.put(moment, entry);
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect this entity.
     */
    public List<Integer> getMoments() {
        return moments;
    }

    /**
     * SparseArray.get returns null for a moment that has no entry.
     */
    public BubbleEntity getEntry(int key) {
        return entries.get(key);
    }

    @Override
    public String toString() {
        return "CountDownEntity{" +
                "map=" + entries +
                ", moments=" + moments +
                '}';
    }
}
