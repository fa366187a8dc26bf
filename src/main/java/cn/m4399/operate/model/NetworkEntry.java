package cn.m4399.operate.model;

public class NetworkEntry {
    private String netType;
    private String netName;

    /**
     * Both values are kept as given, null included.
     */
    public NetworkEntry(String netType, String netName) {
        this.netType = netType;
        this.netName = netName;
    }

    public String getType() {
        return netType;
    }

    public String getName() {
        return netName;
    }
}
