/*
 * Each run posts an APP_HEARTBEAT action with the device JSON to the collect endpoint, but only
 * while the shared static state is the launch or active state. GameStateWatcher rewrites that
 * state on every transition it reports, and DataCollector schedules run at the configured
 * heartbeat interval, so heartbeats pause while the game is reported as resigned.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/*
 * 心跳日志
 * 按配置的时间间隔发送一次心跳
 * */
public class HeartbeatTask implements Runnable {
    /**
     * Starts as the launch state, so heartbeats flow from the first run, before the watcher has
     * reported anything.
     */
    public static String state = "APP_DID_FINISH_LAUNCHING";

    public HeartbeatTask(Context context) {
    }

    /**
     * Builds the same form request as the watcher's state report, using a fresh client that the
     * finally block shuts down; failures are printed and dropped, so a missed heartbeat is not
     * resent.
     */
    private void sendHeartbeat() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiConfig.collectUrl);

        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            parameters.add(new BasicNameValuePair("device", DeviceManager
                    .getInstance().getDeviceJson()));
            // 设置要发送的参数
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
            // 请求数据
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Logger.logVerbose(EntityUtils.toString(httpResponse.getEntity())
                        + "" + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    public void run() {
        // Any other value, such as APP_WILL_RESIGN_ACTIVE, makes the run do nothing.
        if (state.equals("APP_DID_FINISH_LAUNCHING")
                || state.equals("APP_DID_BECOME_ACTIVE")) {
            sendHeartbeat();
        }
    }
}
