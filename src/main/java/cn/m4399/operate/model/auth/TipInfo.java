package cn.m4399.operate.model.auth;

import org.json.JSONObject;

/**
 * A tip the server attaches to a real-name statistics event: title, content and two buttons.
 * Absent texts are empty, never null.
 */
public class TipInfo {
    private String title;
    private String content;
    private Button primaryButton;
    private Button secondaryButton;

    public TipInfo(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        title = json.optString("title");
        content = json.optString("content");
        primaryButton = new Button(json.optJSONObject("primary_button"));
        secondaryButton = new Button(json.optJSONObject("secondary_button"));
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }

    public static class Button {
        private String text;

        Button(JSONObject json) {
            text = json == null ? "" : json.optString("text");
        }

        public String getText() {
            return text;
        }
    }
}
