/*
 * Writes crash reports to a text file when the crash comes from the SDK's own packages, then
 * passes every crash on. getInstance gives one shared handler, and install makes it the process's
 * default uncaught-exception handler while remembering the handler that was there before. On a
 * crash, uncaughtException turns the stack trace into a string and checks it for the package
 * prefixes. Only on a match does it write device, app and user fields plus the trace to a
 * timestamped file under getLogDir. After that the remembered handler, if any, is called with the
 * same thread and exception.
 */
package cn.m4399.operate.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.DeviceHelper;

/**
 * Crash处理类
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // CrashHandler实例
    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;

    /**
     * In the app's own files, which other apps cannot read: the log holds the device's and the
     * user's data. Resolved on each call, once the SDK has its context.
     */
    public static String getLogDir() {
        return DeviceManager.getInstance().getContext().getFilesDir().getPath() + "/m4399_sdk/log";
    }
    /**
     * Set in handleException just before the file name is built and read again by buildDeviceInfo,
     * so the file name and the error_time line carry the same millisecond value.
     */
    private long lastCrashTime;

    private CrashHandler() {
    }

    /**
     * Created lazily on the first call; later calls return the same object, which is where the
     * remembered previous handler is kept.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void install() {
        // A stored previous handler, or this instance being the default already (the previous
        // one was null), marks this as installed. Without the check, a second call would save
        // this instance as its own previous handler and recurse on every crash.
        if (defaultHandler != null || Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Builds the whole directory chain if it is missing and creates an empty file if absent.
     * Failures are only printed and the File is returned anyway, so a directory that could not be
     * made surfaces as an exception when handleException opens the stream, where it is caught.
     */
    private static File createLogFile(String fileName) {
        File dir = new File(getLogDir());
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Captures the full trace, including causes, in an in-memory buffer instead of standard error;
     * a null throwable gives null. The text is decoded with the platform default charset.
     */
    private static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(outputStream));
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputStream.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        handleException(ex);
        // Handing the crash to the handler that was installed before keeps the platform's normal
        // crash behaviour after the report is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void handleException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String throwableString = stackTraceToString(throwable);
        // A plain substring search over the whole trace text, so an exception thrown elsewhere
        // also counts if any frame or message in it mentions either package name.
        if (!isSdkException(throwableString)) {
            Log.d("handleException ", "不是sdk内部的异常");
            return;
        }
        lastCrashTime = System.currentTimeMillis();
        // The millisecond time in the name gives each crash its own file instead of overwriting an
        // earlier one.
        File logFile = createLogFile("m4399OperateSDK-crash-" + lastCrashTime + ".txt");
        try (FileOutputStream fileOutputStream = new FileOutputStream(logFile);
             PrintWriter printWriter = new PrintWriter(fileOutputStream)) {
            // The header ends with "error_msg=" and no newline, so the first line of the stack
            // trace lands directly after it as that field's value.
            printWriter.append(buildDeviceInfo());
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one key=value line per field from values read at crash time. String concatenation
     * writes a null value as the text "null" rather than failing.
     */
    private String buildDeviceInfo() {
        StringBuilder builder = new StringBuilder()
                .append("device_id=" + DeviceManager.getInstance().getDeviceInfo().getDeviceId() + '\n')
                .append("device_model=" + DeviceManager.getInstance().getDeviceInfo().getModel() + '\n')
                .append("device_model_version=" + DeviceManager.getInstance().getDeviceInfo().getSystemVersion() + '\n')
                .append("device_plateform_type=" + DeviceManager.getInstance().getDeviceInfo().getPlatform() + '\n')
                .append("device_sim_imsi=" + DeviceHelper.getImsi(DeviceManager.getInstance().getContext()) + '\n')
                .append("device_network_type=" + DeviceHelper.getNetworkType(DeviceManager.getInstance().getContext()) + '\n')
                .append("device_phone=" + DeviceHelper.getPhoneNumber(DeviceManager.getInstance().getContext()) + '\n')
                .append("app_game_key=" + DeviceManager.getInstance().getGameInfo().getGameKey() + '\n')
                .append("app_version=" + DeviceManager.getInstance().getGameInfo().getVersion() + '\n')
                .append("app_pkg_name=" + DeviceManager.getInstance().getGameInfo().getPackageName() + '\n')
                .append("sdk_version=" + "2.30.0.33" + '\n')
                .append("sdk_name=" + "4399运营SDK" + '\n')
                .append("user_id=" + DeviceManager.getInstance().getUserInfo().getUserId() + '\n')
                .append("user_name=" + DeviceManager.getInstance().getUserInfo().getUserName() + '\n')
                .append("user_state=" + DeviceManager.getInstance().getUserInfo().getState() + '\n')
                .append("error_time=" + lastCrashTime + '\n')
                .append("error_msg=");
        return builder.toString();
    }

    private boolean isSdkException(String throwableString) {
        return throwableString.contains("cn.m4399.operate") || throwableString.contains("cn.m4399.recharge");
    }
}
