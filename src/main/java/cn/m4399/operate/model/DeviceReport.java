package cn.m4399.operate.model;

import java.util.List;

/**
 * Filled through setters and serialised by toString as hand-built JSON text; an unset string field
 * appears as the quoted text null.
 */
public class DeviceReport {
    private String uid;
    private String udid;
    private String mac;
    private String imsi;
    private String androidId;
    private List<WifiEntry> wifiInfos;
    private List<AppEntry> applications;
    private String systemVersion;
    private String model;
    private NetworkEntry currentNet;
    private String gameKey;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setWifiInfos(List<WifiEntry> wifiInfos) {
        this.wifiInfos = wifiInfos;
    }

    public void setApplications(List<AppEntry> applications) {
        this.applications = applications;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCurrentNet(NetworkEntry currentNet) {
        this.currentNet = currentNet;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    @Override
    public String toString() {
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("{")
                .append("\"uid\":\"" + uid + "\",")
                .append("\"udid\":\"" + udid + "\",")
                .append("\"gameKey\":\"" + gameKey + "\",")
                .append("\"mac\":\"" + mac + "\",")
                .append("\"imsi\":\"" + imsi + "\",")
                .append("\"androidId\":\"" + androidId + "\",")
                .append("\"model\":\"" + model + "\",")
                .append("\"systemVersion\":\"" + systemVersion + "\"");
        // Each optional section begins with its own comma because systemVersion is written without
        // a trailing one.
        if (currentNet != null) {
            deviceInfo.append(",\"currentNet\":{\"type\":\""
                    + currentNet.getType()
                    + "\",\"name\":\""
                    + currentNet.getName() + "\"}");
        }
        // The lists are left out entirely when null or empty, so no empty array is ever written.
        if (wifiInfos != null && wifiInfos.size() > 0) {
            deviceInfo.append(",\"wifiInfos\":[");
            // Each entry's closing brace carries the separator except after the last, so the array
            // ends without a trailing comma.
            for (int i = 0; i < wifiInfos.size(); i++) {
                deviceInfo.append("{")
                        .append("\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",")
                        .append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",")
                        .append("\"level\":\"" + wifiInfos.get(i).getLevel()
                                + (i < wifiInfos.size() - 1 ? "\"}," : "\"}"));
            }
            deviceInfo.append("]");
        }
        if (applications != null && applications.size() > 0) {
            deviceInfo.append(",\"applications\":[");
            for (int i = 0; i < applications.size(); i++) {
                deviceInfo.append("{")
                        .append("\"appName\":\"" + applications.get(i).getAppName() + "\",")
                        .append("\"appPkg\":\"" + applications.get(i).getAppPkg()
                                + (i < applications.size() - 1 ? "\"},"
                                        : "\"}"));
            }
            deviceInfo.append("]");
        }
        deviceInfo.append("}");
        return deviceInfo.toString();
    }
}
