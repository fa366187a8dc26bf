package cn.m4399.operate.model;

/**
 * An application installed on the device.
 */
public class AppEntry {
    private String appName;

    public AppEntry(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
