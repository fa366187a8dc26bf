/*
 * Value object for an update check. The short constructor covers failures and no-update replies
 * with only a code and message, and the long one adds the release details when an update exists.
 * Only code and message have getters; the other fields appear only through toString.
 */
package cn.m4399.operate;

/**
 * Result of an update check, as handed to the host game. Result codes: 0 no update, 1 update
 * available, 2 server code 601, 3 storage or APK unreadable, 17 network or check error.
 */
public class UpgradeInfo {
    private int resultCode;
    private String resultMsg;
    private int patchType;
    private String version;
    /**
     * The version code is kept as a string, not parsed into a number.
     */
    private String versionCode;
    private String updateInfo;
    private String dateline;
    /**
     * Both sizes are kept as strings and are not interpreted here.
     */
    private String size;
    private String fullSize;
    private boolean compel;
    private boolean haveLocalApk;

    /**
     * Leaves every release field at its default: null strings, 0 and false.
     */
    public UpgradeInfo(int code, String msg) {
        this.resultCode = code;
        this.resultMsg = msg;
    }

    public UpgradeInfo(int code, String msg, int patchType, String version, String versionCode, String updateInfo,
                       String dateline, String size, String fullSize, boolean compel, boolean haveLocalApk) {
        // Delegates to the short constructor so the code and message are set in one place.
        this(code, msg);
        this.patchType = patchType;
        this.version = version;
        this.versionCode = versionCode;
        this.updateInfo = updateInfo;
        this.dateline = dateline;
        this.size = size;
        this.fullSize = fullSize;
        this.compel = compel;
        this.haveLocalApk = haveLocalApk;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public String toString() {
        return "UpgradeInfo: {code: " + resultCode + ", msg: " + resultMsg + ", patchType: " + patchType
                + ", version: " + version + ", versionCode: " + versionCode + ", updateInfo: " + updateInfo
                + ", dateline: " + dateline + ", size: " + size + ", fullSize: " + fullSize
                + ", compel: " + compel + ", haveLocalApk: " + haveLocalApk + "}";
    }
}
