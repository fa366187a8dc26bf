package cn.m4399.operate.model;

/**
 * An application installed on the device.
 */
public class AppEntry {
    private String appName;
    private String appPkg;

    public AppEntry(String appName, String appPkg) {
        this.appName = appName;
        this.appPkg = appPkg;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPkg() {
        return appPkg;
    }
}
