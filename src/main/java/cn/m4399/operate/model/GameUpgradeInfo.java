/*
 * Describes one available game upgrade parsed from server JSON and reconciles it with files
 * already in the game directory. The constructor copies the fields and picks a patch or a full
 * download by whether a patch URL is present. It builds the local file path from that choice. It
 * then either confirms a complete matching APK on disk or deletes files that match neither that
 * APK nor the MD5 recorded in the directory's .upgrade_meta file. checkLocalApkVersion can later
 * re-check the full APK by version only.
 */
package cn.m4399.operate.model;

import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.util.FileMd5;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.TimeUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 升级信息
 */
public class GameUpgradeInfo implements Serializable {
    private String gameId;// 游戏Id
    private String packageName;// 包名
    private String version;// 新版本号，如：2.6
    private int versionCode;// 新版本号，如：2
    private String dateline;// 版本发布时间
    private String updateInfo;// 更新内容
    private String apkMd5;// md5_file升级包的MD5值
    private String downUrl;// 全量下载地址
    private String size;// 全量大小
    private long sizeByte;
    private boolean haveLocalApk;// 本地是否有apk
    /**
     * The value 1 makes isCompel true; any other value makes it false.
     */
    private int compelFlag;
    private int patchType;// 0 普通更新 1 差量更新
    private String patchUrl;// 差量下载地址
    private String patchSize;// 差分包大小
    private String patchMd5;// 差分包的MD5值
    /**
     * gameDir/packageName plus ".apk" or ".apk.patch"; the full APK path is this path with
     * ".patch" removed.
     */
    private String localApkPath;
    private String gameDir;

    public GameUpgradeInfo(String gameDir, JSONObject json) {
        gameId = json.optString("id");
        packageName = json.optString("packag");
        version = json.optString("version");
        versionCode = json.optInt("versioncode");
        dateline = TimeUtils.formatDate(json.optInt("dateline"));
        compelFlag = json.optInt("is_compel");
        updateInfo = json.optString("update_info");
        apkMd5 = json.optString("md5_file");
        size = json.optString("size");
        sizeByte = json.optLong("size_byte");
        downUrl = json.optString("downurl");
        patchUrl = json.optString("patch");
        patchSize = json.optString("patchSize");
        patchMd5 = json.optString("patchMd5");
        // Must be set before the checks below, because deleting files and comparing the meta MD5
        // both build the .upgrade_meta path from gameDir.
        this.gameDir = gameDir;
        // Order matters: buildLocalPath chooses its suffix through isPatch, which reads the
        // patchType set here.
        initPatchType();
        buildLocalPath(gameDir);
        if (isPatch()) {
            resetUpgradeFiles(localApkPath);
        } else {
            haveLocalApk = checkLocalApk(localApkPath);
            // A full-package file is kept when it is a complete match, or when .upgrade_meta holds
            // the expected APK MD5; otherwise the file and the meta are deleted.
            if (!haveLocalApk && !isMetaMd5Match(apkMd5)) {
                deleteFile(localApkPath);
            }
        }
    }

    private void initPatchType() {
        patchType = StringUtils.isEmpty(patchUrl) ? 0 : 1;
    }

    private void buildLocalPath(String gameDir) {
        // Example: gameDir "/g" and package "com.a" give "/g/com.a.apk.patch" for a patch and
        // "/g/com.a.apk" otherwise.
        String suffix = isPatch() ? ".apk.patch" : ".apk";
        localApkPath = gameDir + "/" + packageName + suffix;
    }

    /**
     * True only when the file exists, parses as an APK, has the expected versionCode and its MD5
     * equals the server's md5_file value; if any step fails, the result stays false.
     */
    private boolean checkLocalApk(String localApkPath) {
        boolean find = false;
        File file = new File(localApkPath);
        if (file.exists()) {
            PackageInfo localApkInfo = OperateCenter.getInstance()
                    .getConfig()
                    .getAppContext()
                    .getPackageManager()
                    .getPackageArchiveInfo(localApkPath, 0);
            if (localApkInfo != null) {
                if (localApkInfo.versionCode == versionCode) {
                    String localApkMd5 = FileMd5.computeMd5(file);
                    Logger.logVerbose("localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + apkMd5);
                    find = apkMd5.equals(localApkMd5);
                }
            }
        }
        return find;
    }

    private void resetUpgradeFiles(String patch) {
        // Even in patch mode, the finished APK is checked against the full-package MD5, so an
        // upgrade that is already complete is recognized. If none is found and the meta does not
        // hold the patch MD5, both the patch and the APK are deleted.
        String apk = patch.replace(".patch", "");
        haveLocalApk = checkLocalApk(apk);
        if (!haveLocalApk && !isMetaMd5Match(patchMd5)) {
            deleteFile(patch);
            deleteFile(apk);
        }
    }

    private void deleteFile(String path) {
        deleteApkAndMeta(new File(path));
    }

    /**
     * Every deletion also removes the shared .upgrade_meta, so a later isMetaMd5Match cannot match
     * a file that is gone.
     */
    private void deleteApkAndMeta(File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            apkFile.delete();
        }

        File meta = new File(gameDir + "/" + ".upgrade_meta");
        if (meta.exists()) {
            meta.delete();
        }
    }

    /**
     * Compares the text read from .upgrade_meta exactly with the expected MD5; a null expected
     * value is never a match.
     */
    private boolean isMetaMd5Match(String compareString) {
        if (compareString == null) {
            return false;
        }

        File meta = new File(gameDir + "/" + ".upgrade_meta");
        String md5 = FileUtils.readFile(meta);
        Logger.logVerbose("md5: localMd5 = " + compareString + ": " + md5);

        return compareString.equals(md5);
    }

    public int getPatchType() {
        return patchType;
    }

    public boolean isPatch() {
        return patchType == 1;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    /**
     * Unlike checkLocalApk, this accepts the full APK on a matching versionCode alone, with no MD5
     * check. An APK with another version, or one that cannot be parsed, is deleted. It only ever
     * sets haveLocalApk to true, never back to false.
     */
    public void checkLocalApkVersion() {
        File localApk = new File(localApkPath.replace(".patch", ""));
        if (localApk.exists()) {
            PackageInfo localApkInfo = OperateCenter.getInstance()
                    .getConfig()
                    .getAppContext()
                    .getPackageManager()
                    .getPackageArchiveInfo(localApk.getAbsolutePath(), 0);
            if (localApkInfo != null) {
                if (localApkInfo.versionCode == versionCode) {
                    haveLocalApk = true;
                } else {
                    localApk.delete();
                }
            } else {
                /* 损坏的apk文件，请移除 */
                localApk.delete();
            }
        }
    }

    public boolean isHaveLocalApk() {
        return haveLocalApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getMd5File() {
        return apkMd5;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final String getPatchUrl() {
        return patchUrl;
    }

    public final String getLocalApkPath() {
        return localApkPath;
    }

    public String getGameDir() {
        return gameDir;
    }

    public final String getVersion() {
        return version;
    }

    public final String getDateline() {
        return dateline;
    }

    public boolean isCompel() {
        return compelFlag == 1;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: [" + gameId + ", "
                + packageName + ", "
                + version + ", "
                + versionCode + ", "
                + dateline + ", (locate info)"
                + updateInfo + ", (isCompel)"
                + compelFlag + ", "
                + apkMd5 + "," + downUrl + ","
                + size + "," + sizeByte + ", (haveLocalApk)"
                + haveLocalApk + ", "
                + patchMd5 + "," + patchSize + ", "
                + patchUrl + ", "
                + localApkPath + "]";
    }
}
