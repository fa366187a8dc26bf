/*
 * Persists flags about the floating ball as strings through DeviceManager: whether it was clicked
 * or dragged, whether first start has been cleared, and a per-day click count. Each key starts
 * with keyPrefix, so changing the prefix makes every later read and write use a separate set of
 * values.
 */
package cn.m4399.operate.ui.widget.ball;

import cn.m4399.operate.device.DeviceManager;

import java.util.Calendar;

public class BallStateStore {

    private String keyPrefix;

    public BallStateStore(String keyPrefix){ this.keyPrefix = keyPrefix; }

    public void setKeyPrefix(String prefix) {
        keyPrefix = prefix;
    }

    public void markBallClicked() {
        DeviceManager.getInstance().putString(keyPrefix + "CLICK_BALL", "true");
    }

    public boolean isBallClicked() {
        return Boolean.parseBoolean(DeviceManager.getInstance()
                .getStringOrDefault(keyPrefix + "CLICK_BALL", "false"));
    }

    public void markBallDragged() {
        DeviceManager.getInstance().putString(keyPrefix + "DRAG_BALL", "true");
    }

    public boolean isBallDragged() {
        return Boolean.parseBoolean(DeviceManager.getInstance()
                .getStringOrDefault(keyPrefix + "DRAG_BALL", "false"));
    }

    public void clearFirstStart(){
        DeviceManager.getInstance().putString(keyPrefix + "FIST_START", "false");
    }

    /**
     * Reads true until clearFirstStart has stored "false".
     */
    public boolean isFirstStart(){
        return Boolean.parseBoolean(DeviceManager.getInstance()
                .getStringOrDefault(keyPrefix + "FIST_START", "true"));
    }

    public boolean canClickToday(){
        Calendar calendar=Calendar.getInstance();
        // Calendar.MONTH counts from zero, so the key's month is one less than the calendar month,
        // but it stays unique per day; this class never removes the keys of earlier days.
        String time=calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        String key = keyPrefix + "CLICK_CLOCK_SATE"+time;
        // parseInt throws NumberFormatException if the stored value is not an integer.
        int count = Integer.parseInt(DeviceManager.getInstance()
                .getStringOrDefault(key, "0"));
        // Allows clicks until countClickToday has recorded three for today, e.g. after the third
        // count it returns false until the date in the key changes.
        if(count<3){
            return true;
        }
        return false;
    }

    public void countClickToday(){
        Calendar calendar=Calendar.getInstance();
        String time=calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        String key = keyPrefix + "CLICK_CLOCK_SATE"+time;
        int count = Integer.parseInt(DeviceManager.getInstance()
                .getStringOrDefault(key, "0"));
        // The read, increment and write are separate steps, so two callers running at once can
        // lose a count.
        count++;
        DeviceManager.getInstance().putString(key, count+"");
    }
}
