package cn.m4399.operate.model.auth;

import org.json.JSONObject;

/**
 * Texts of the real-name (ID card) dialog, as the server gives them. In the copy tip, the
 * highlight text must occur in the text before the copy text (the portrait layout cuts the text at
 * both).
 */
public class AuthInfo {
    private String title;
    private String tipText;
    private String nameLabel;
    private String idLabel;
    private Item nameInput;
    private Item idInput;
    private Item copyTip;
    private Item submitButton;
    private Item cancelButton;

    public AuthInfo(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        title = json.optString("title");
        tipText = json.optString("tip_text");
        nameLabel = json.optString("name_label");
        idLabel = json.optString("id_label");
        nameInput = new Item(json.optJSONObject("name_input"));
        idInput = new Item(json.optJSONObject("id_input"));
        copyTip = new Item(json.optJSONObject("copy_tip"));
        submitButton = new Item(json.optJSONObject("submit_button"));
        cancelButton = new Item(json.optJSONObject("cancel_button"));
    }

    public String getTitle() {
        return title;
    }

    public String getTipText() {
        return tipText;
    }

    public String getNameLabel() {
        return nameLabel;
    }

    public String getIdLabel() {
        return idLabel;
    }

    public Item getNameInput() {
        return nameInput;
    }

    public Item getIdInput() {
        return idInput;
    }

    public Item getCopyTip() {
        return copyTip;
    }

    public Item getSubmitButton() {
        return submitButton;
    }

    public Item getCancelButton() {
        return cancelButton;
    }

    /**
     * One text of the dialog; absent fields are empty, never null.
     */
    public static class Item {
        private String text;
        private String alternateText;
        private String copyText;
        private String highlightText;

        Item(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            text = json.optString("text");
            alternateText = json.optString("alternate_text");
            copyText = json.optString("copy_text");
            highlightText = json.optString("highlight_text");
        }

        public String getText() {
            return text;
        }

        public String getAlternateText() {
            return alternateText;
        }

        public String getCopyText() {
            return copyText;
        }

        public String getHighlightText() {
            return highlightText;
        }
    }
}
