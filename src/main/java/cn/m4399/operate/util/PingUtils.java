/*
 * Measures the round-trip time to a host in whole milliseconds by running the system ping command
 * for one packet. ping checks for a network and a usable host, then starts the process, and
 * readPingTime reads its output and parses the number after "time=". The result is -1 when there
 * is no network, the host is invalid, starting the process fails, output does not arrive within
 * about one second, or no time appears.
 */
package cn.m4399.operate.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;

public class PingUtils {

    public static int ping(Context ctx, String url) {
        int time = -1;
        try {
            if (!DeviceHelper.isNetworkAvailable(ctx)) {
                Logger.logDebug("[Ping] sdk has not active network");
                return -1;
            }
            String ip = url == null ? null : url.trim();
            // A host starting with "-" is rejected so it cannot be read as a ping option.
            if (ip == null || ip.length() == 0 || ip.startsWith("-")) {
                Logger.logDebug("[Ping]Fail: invalid host");
                return -1;
            }

            // Build the command
            String[] command = {"ping", "-c", "1", "-w", "1", ip};
            // The array form of exec starts ping without a shell and passes the host as one
            // argument. "-c 1" sends a single packet and "-w 1" sets a one-second deadline.
            Process process = Runtime.getRuntime().exec(command, null, null);
            time = readPingTime(process);
        } catch (IOException e) {
            Logger.logDebug("[Ping]Fail: IOException:" + e.getMessage());
        }
        return time;
    }

    public static int readPingTime(Process process) {
        final StringBuffer output = new StringBuffer();
        int pingTime = -1;
        try {
            InputStream is = process.getInputStream();
            long now = System.currentTimeMillis();
            boolean timeout = false;
            boolean finished = false;
            // Polls available() without sleeping until output appears or 1000 ms pass since the
            // start.
            while (!finished) {
                if ((System.currentTimeMillis() - now) > 1000) {
                    timeout = true;
                    break;
                }
                if (is.available() > 0) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    String line;
                    // readLine blocks until ping closes its output, which its one-second
                    // deadline (-w 1) ends.
                    while ((line = reader.readLine()) != null) {
                        output.append(line);
                    }
                    String expression = "time=";
                    // Without "time=" in the output, for example when the host did not reply,
                    // pingTime stays -1.
                    if (output.toString().contains(expression)) {
                        // E.g. "... time=23.4 ms" gives "23.4 " between "time=" and the next
                        // "ms". parseDouble trims the space, and the cast truncates to 23.
                        pingTime = (int) Double.parseDouble(output.substring(
                                output.indexOf(expression) + 5, output.indexOf("ms", output.indexOf(expression))));
                    }
                    finished = true;
                }
            }
            // A timeout overrides any earlier value, so the result is -1.
            if (timeout) {
                pingTime = -1;
            }
        } catch (IllegalThreadStateException e) {
            Logger.logDebug("[Ping]Fail: InterruptedException:"
                    + e.getMessage());
        } catch (Exception e) {
            Logger.logDebug("[Ping]doWaitFor(): unexpected exception - "
                    + e.getMessage());
        }
        return pingTime;
    }
}
