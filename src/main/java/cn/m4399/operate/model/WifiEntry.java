package cn.m4399.operate.model;

/**
 * A Wi-Fi network seen by the device.
 */
public class WifiEntry {
    private String ssid;
    private String bssid;
    private int level;

    public WifiEntry(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
