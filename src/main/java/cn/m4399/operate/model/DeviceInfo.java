/*
 * Gathers the device facts the SDK reports. The constructor takes the build model and OS version;
 * collect then adds an optional model override read from a JSON file on external storage, the
 * stored udid and the phone identifiers from DeviceHelper. The udid is shared with DeviceManager's
 * string store: collect reads it under the key "udid" and setUdid writes it back. Network type is
 * not stored but queried on each getNetwork call, which toString also makes.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private String deviceId = "";
    private String model;
    private String modelVersion;
    private String systemVersion;
    private String sdkVersion;
    private String imsi = "";
    private String phone = "";
    private String udid = "";

    /**
     * Model and OS values come from android.os.Build; modelVersion stays empty unless
     * loadModelFile finds a version.
     */
    public DeviceInfo() {
        model = Build.MODEL;
        modelVersion = "";
        systemVersion = Build.VERSION.RELEASE;
        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * The model file is read first, so its values are in place before the identifiers. The stored
     * udid replaces any in-memory one, and the default passed for it is null.
     */
    public void collect() {
        loadModelFile();
        udid = DeviceManager.getInstance().getStringOrDefault("udid", null);
        Context context = DeviceManager.getInstance().getContext();

        deviceId = DeviceHelper.getDeviceId(context);
        imsi = DeviceHelper.getImsi(context);
        phone = DeviceHelper.getPhoneNumber(context);
    }

    public String getNetwork() {
        return DeviceHelper.getNetworkType(DeviceManager.getInstance().getContext());
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    public final String getUdid() {
        return udid;
    }

    /**
     * Writes to the store only when the value changes; TextUtils.equals treats two nulls as equal,
     * so setting null over null writes nothing.
     */
    public void setUdid(String udid) {
        if (!TextUtils.equals(this.udid, udid)) {
            this.udid = udid;
            DeviceManager.getInstance().putString("udid", udid);
        }
    }

    /**
     * Failures of any kind are only logged at verbose level, and model and modelVersion keep the
     * values they had.
     */
    public void loadModelFile() {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        final String sourcePath = "/mnt/sdcard/model.json";

        try {
            fileReader = new FileReader(sourcePath);
            bufferedReader = new BufferedReader(fileReader, 1024);
            StringBuilder sb = new StringBuilder(1024);
            int n;
            // Every Unicode space separator is dropped, including those inside values, so
            // {"model": "Mi 9"} yields "Mi9"; tabs and line feeds are not space separators and
            // stay.
            while ((n = bufferedReader.read()) != -1) {
                if (!Character.isSpaceChar((char) n)) {
                    sb.append((char) n);
                }
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            // A missing "model" key keeps Build.MODEL, but a missing "version" key resets
            // modelVersion to empty.
            this.model = jsonObject.optString("model", this.model);
            this.modelVersion = jsonObject.optString("version", "");
        } catch (JSONException e) {
            Logger.logVerbose("Format json error...");
        } catch (FileNotFoundException e) {
            Logger.logVerbose("/mnt/sdcard/model.json not exists...");
        } catch (IOException e) {
            Logger.logVerbose("Error occurred when read /mnt/sdcard/model.json");
        } finally {
            // Both readers are closed on every path, each in its own try, so one failing close
            // does not skip the other.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id='" + deviceId + '\'' +
                ", model='" + model + '\'' +
                ", modelVersion='" + modelVersion + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", imsi='" + imsi + '\'' +
                ", phone='" + phone + '\'' +
                ", udid='" + udid + '\'' +
                ", network='" + getNetwork() + '\'' +
                '}';
    }
}
