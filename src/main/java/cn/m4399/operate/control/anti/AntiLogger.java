/*
 * Logs anti-addiction events to the platform log and, when the config enables debug, also appends
 * them to a text file. All settings are fixed when the class loads, so a context or config missing
 * at that moment keeps file logging off for the rest of the process. File writes go to a
 * three-thread pool so callers never wait on disk.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AntiLogger {
    // The anti-addiction logs will write into the file named 'AntiLog.txt'
    // under the external files directory of the current app if debug is enabled.
    private final static String logPath;
    private final static boolean debugEnabled;
    private final static ExecutorService executor;
    private final static SimpleDateFormat dateFormat;

    static {
        Context ctx = DeviceManager.getInstance().getContext();
        logPath = ctx == null ? null
                : ctx.getExternalFilesDir("") + File.separator + "AntiLog.txt";
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        debugEnabled = logPath != null && config != null && config.isDebugEnabled();
        executor = debugEnabled ? Executors.newFixedThreadPool(3) : null;
        dateFormat = debugEnabled ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA)
                : null;
    }

    /**
     * Debug promotes messages to info level. Empty messages reach the platform log but not the
     * file, and any error is swallowed so logging never breaks the caller.
     */
    static void log(final String message, final Object... args) {
        try {
            if (debugEnabled) {
                Logger.logInfo(message, args);
            } else {
                Logger.logVerboseFormat(message, args);
            }
            if (!debugEnabled) {
                return;
            }
            if (TextUtils.isEmpty(message)) {
                return;
            }

            executor.execute(new Runnable() {
                @Override public void run() {
                    writeToFile(message, args);
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Each call opens the file for appending and writes one timestamp, colon, message line; with
     * three pool threads, lines from close calls can land out of order.
     */
    private static void writeToFile(String message, Object... args) {
        OutputStreamWriter writer = null;
        try {
            if (args != null) {
                // Formatting happens here on a pool thread, not in the calling thread.
                message = String.format(message, args);
            }

            writer = new OutputStreamWriter(new FileOutputStream(logPath, true));
            // The pool's three threads share the one formatter, which is not thread-safe
            synchronized (dateFormat) {
                writer.write(dateFormat.format(new Date()));
            }
            writer.write(" : ");
            writer.write(message);
            writer.write("\n");
            writer.flush();
        } catch (Throwable t) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
