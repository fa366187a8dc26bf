package cn.m4399.operate.device;

/**
 * The guest account's suid ("-1" until fetched, "0" for none) and whether a login used it, kept
 * across restarts.
 */
public class SuidStore {
    public String getSuid() {
        return DeviceManager.getInstance().getStringOrDefault("temp_suid", "-1");
    }

    public void setSuid(String suid) {
        DeviceManager.getInstance().putString("temp_suid", suid);
    }

    public boolean hadUsedSuid() {
        return DeviceManager.getInstance().getBoolean("temp_suid_used", false);
    }

    public void setHadUsedSuid(boolean used) {
        DeviceManager.getInstance().putBoolean("temp_suid_used", used);
    }
}
