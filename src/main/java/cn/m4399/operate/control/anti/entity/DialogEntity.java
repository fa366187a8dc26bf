/*
 * Parses one dialog config: its text, optional link, buttons, an optional close button, and two
 * flags. Each flag is set only when its value is the integer 1.
 */
package cn.m4399.operate.control.anti.entity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogEntity implements JsonEntity {
    private String content;
    private String tips;
    private LinkEntity link;
    private ButtonEntity[] buttons;

    private ButtonEntity closeButton;

    private boolean onlyFirst;
    private boolean must;

    @Override
    public void parse(JSONObject json) {
        onlyFirst = json.optInt("only_first") == 1;
        must = json.optInt("must") == 1;

        content = json.optString("content");
        tips = json.optString("tips");

        JSONObject obj = json.optJSONObject("link");
        if (obj != null) {
            link = new LinkEntity();
            link.parse(obj);
        }

        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            // The array has one element per JSON element. A non-object element still gets a
            // ButtonEntity, but its name and action stay null.
            buttons = new ButtonEntity[array.length()];
            for (int i = 0, len = array.length(); i < len; i++) {
                buttons[i] = new ButtonEntity();
                buttons[i].parse(array.optJSONObject(i));
            }
        }
        // The close button is parsed only when "close_button" exists and its "show" is true.
        // Otherwise closeButton stays null.
        if ((obj = json.optJSONObject("close_button")) == null
                || !obj.optBoolean("show"))
            return;
        closeButton = new ButtonEntity();
        closeButton.parse(obj);
    }

    public String getContent() {
        return content;
    }

    public String getTips() {
        return tips;
    }

    public LinkEntity getLink() {
        return link;
    }

    public ButtonEntity[] getButtons() {
        return buttons;
    }

    public boolean isOnlyFirst() {
        return onlyFirst;
    }

    public boolean isMust() {
        return must;
    }

    @Override
    public String toString() {
        return "DialogEntity{" +
                "content='" + content + '\'' +
                ", tips='" + tips + '\'' +
                ", link=" + link +
                ", buttons=" + Arrays.toString(buttons) +
                ", closeButton=" + closeButton +
                ", onlyFirst=" + onlyFirst +
                ", must=" + must +
                '}';
    }
}
