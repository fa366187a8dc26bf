/*
 * Keeps launch counters and a few user settings in a persistent key-value store, each saved as a
 * string and parsed back on read. init must run before any other accessor, because readValue and
 * writeValue both go through the static storage field it creates. The enabled flag lives only in
 * memory and is not stored.
 */
package app.core.pay;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.StringUtils;

public class LaunchHistory {
    private static PropertyStore storage;
    private static boolean enabled = false;

    /**
     * 初始化 history 存储.
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        storage = new PropertyStore(context, "rec_config", "history");
    }

    /**
     * @return True if it is enabled, otherwise false.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        LaunchHistory.enabled = enabled;
    }

    /**
     * 判断是否是第一次启动.
     *
     * @return True if no launch is recorded or the recorded count is 1, otherwise false.
     */
    public static boolean isFirstLaunch() {
        // A missing key means no launch was ever recorded. After exactly one recordLaunch the
        // count reads 1, so this still returns true, and from the second recorded launch on it
        // returns false.
        String strLaunch = readValue("launch", null);
        if (strLaunch == null) {
            return true;
        }

        int iLaunch = StringUtils.toInt(strLaunch, 0);
        return iLaunch == 1;
    }

    public static void recordLaunch() {
        // Read, increment, write: a missing or unparsable value counts as 0, so the first call
        // stores "1".
        String strLaunch = readValue("launch", "0");
        int iLaunch = StringUtils.toInt(strLaunch, 0);
        iLaunch++;
        writeValue("launch", String.valueOf(iLaunch));
    }

    public static void recordTimes() {
        // getTimes treats a missing value as 0, so the first call stores "1".
        writeValue("times", String.valueOf(getTimes() + 1));
    }

    public static int getTimes() {
        String times = readValue("times", null);
        if (times == null) {
            return 0;
        }
        return StringUtils.toInt(times, 0);
    }

    public static int getType() {
        String type = readValue("type", null);
        if (type == null) {
            // 68 is returned both when no type is stored and, through toInt, when the stored text
            // does not parse.
            return 68;
        }
        return StringUtils.toInt(type, 68);
    }

    public static void setType(int type) {
        writeValue("type", String.valueOf(type));
    }

    public static String getPhone() {
        String phone = readValue("phone", "");
        if (phone == null) {
            return "";
        }
        return phone;
    }

    public static void setPhone(String phone) {
        // String.valueOf turns a null phone into the text "null", which getPhone then returns as
        // is.
        writeValue("phone", String.valueOf(phone));
    }

    /**
     * Get value from storage.
     *
     * @param key 键
     * @return 值
     */
    private static String readValue(String key, String defaultValue) {
        return storage.getWithDefault(key, defaultValue);
    }

    /**
     * 将键值存储到本地pref中。
     *
     * @param key   键
     * @param value 值
     */
    private static void writeValue(String key, String value) {
        storage.put(key, value);
    }
}
