/*
 * Parses the anti module's server response into its token, heartbeat interval, remaining time and
 * popup configs. Each object in "pop_config" becomes the dialog when its type is 1 or absent, and
 * the bubble otherwise. A later entry overwrites an earlier one of the same kind. A non-empty
 * "countdown" array becomes a CountDownEntity, and an "offline" object of type 1 becomes the final
 * dialog. Any part absent from the JSON leaves its field null, while missing scalars become "" or
 * 0.
 */
package cn.m4399.operate.control.anti.entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiEntity implements JsonEntity {
    // The time remaining.
    private int timeRemaining;
    /**
     * Taken from "interval", and 0 when the key is missing.
     */
    private int interval;
    // Anti module token.
    private String token;

    private DialogEntity dialog;
    private DialogEntity finalDialog;
    private BubbleEntity bubble;
    private CountDownEntity countDown;

    @Override
    public void parse(JSONObject json) {
        token = json.optString("token");
        interval = json.optInt("interval");
        timeRemaining = json.optInt("time_remaining");

        JSONArray array;

        // Entries that are not JSON objects are skipped rather than failing the parse.
        if ((array = json.optJSONArray("pop_config")) != null && array.length() > 0) {
            for (int i = 0, len = array.length(); i < len; i++) {
                JSONObject obj;
                if ((obj = array.optJSONObject(i)) == null) continue;
                // The default of 1 means an entry with no "type" key is treated as a dialog.
                if (obj.optInt("type", 1) == 1) {
                    dialog = new DialogEntity();
                    dialog.parse(obj);
                } else {
                    bubble = new BubbleEntity();
                    bubble.parse(obj);
                }
            }
        }
        if ((array = json.optJSONArray("countdown")) != null && array.length() > 0) {
            countDown = new CountDownEntity();
            countDown.parse(array);
        }
        JSONObject obj;
        // An offline object of any other type, or with no type, leaves finalDialog null.
        if ((obj = json.optJSONObject("offline")) != null && obj.optInt("type") == 1) {
            finalDialog = new DialogEntity();
            finalDialog.parse(obj);
        }
    }

    public int getInterval() {
        return interval;
    }

    public String getToken() {
        return token;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public DialogEntity getDialog() {
        return dialog;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    public CountDownEntity getCountDown() {
        return countDown;
    }

    public DialogEntity getFinalDialog() {
        return finalDialog;
    }

    @Override
    public String toString() {
        return "AntiEntity{" +
                "interval=" + interval +
                ", token='" + token + '\'' +
                ", timeRemain=" + timeRemaining +
                ", dialog=" + dialog +
                ", finalDialog=" + finalDialog +
                ", bubble=" + bubble +
                ", countDown=" + countDown +
                '}';
    }
}
