/*
 * Holds a button's label and the action chosen from its "func" key by PopupAction.fromKey.
 */
package cn.m4399.operate.control.anti.entity;

import cn.m4399.operate.control.anti.PopupAction;

import org.json.JSONObject;

public class ButtonEntity implements JsonEntity {
    private String name;
    private PopupAction action;

    @Override
    public void parse(JSONObject json) {
        // DialogEntity passes optJSONObject results, which can be null. In that case name and
        // action both stay null.
        if (json == null) return;
        name = json.optString("name");
        String key = json.optString("func");
        action = PopupAction.fromKey(key);
    }

    public String getName() {
        return name;
    }

    public PopupAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ButtonEntity{" +
                "name='" + name + '\'' +
                ", action=" + action +
                '}';
    }
}
