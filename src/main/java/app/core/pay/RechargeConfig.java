/*
 * Fetches the payment configuration from a remote endpoint, falls back to a copy stored on the
 * device, and applies the settings to fields read through getters. init records the preload flag,
 * callback and progress dialog, then fetchConfig posts device details asynchronously. A response
 * carrying result.pay_config goes through saveConfig, which stores its version and content,
 * applies it and passes it to the callback. Every other outcome ends in notifyLocalConfig, which
 * offers the stored copy or an error code, and failures are reported to Analytics first. A single
 * lazily created instance holds all this state.
 */
package app.core.pay;

import android.content.Context;

import app.async.http.client.PayHttpClient;

import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.model.PriceRate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 充值配置管理类。
 * <p/>
 * <p/>
 * 加载/保存充值配置。存储充值配置到本地，以便后续使用。
 */
public final class RechargeConfig {

    private static RechargeConfig instance;
    /**
     * A no-op default, so onConfig and onError can be called without null checks when init
     * receives no callback.
     */
    private ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onConfig(JSONObject config) {
        }

        @Override
        public void onError(int code, String reason) {
        }
    };

    /**
     * Created in fetchConfig, so saveLocal and readLocal only work once a fetch has started.
     */
    private PropertyStore storage;

    private JSONObject payConfig; // Pay config

    private PriceRate currency;// 货币名称/汇率
    private String helpForumsUrl;// 帮助操作论坛贴链接
    private int primarySms;

    /**
     * Defaults to 48 when the config omits pay_order_lifetime.
     */
    private int orderLifetime; // Rec order's life time.
    private int iabMinVersion;
    private String iabDownloadUrl;
    private boolean shouldOptimizeSms;

    /**
     * When true, no progress dialog is shown and notifyLocalConfig reports an error without trying
     * the stored copy.
     */
    private boolean preload;

    /**
     * Stays null when init never got a context; the handlers then skip showing and dismissing it.
     */
    private FtnnProgressDialog progressDialog;

    private RechargeConfig() {
    }

    public static RechargeConfig getInstance() {
        if (instance == null) {
            instance = new RechargeConfig();
        }
        return instance;
    }

    /**
     * Request api to load pay config.
     */
    private void fetchConfig() {
        // Set here, before the request, so every response handler below can save or read local
        // values.
        storage = new PropertyStore(SdkContext.getAppContext(), "rec_sdk", "pay_config");
        AsyncHttpClient client = new PayHttpClient();
        RequestParams params = new RequestParams();
        // getExtraParams also writes the current network type into the stored params as a side
        // effect.
        params.put("device", SdkContext.getInstance().getExtraParams());
        params.put("imsi", DeviceHelper.getImsi(SdkContext.getAppContext()));
        params.put("phone", SdkContext.getDeviceInfo());
        Logger.logVerbose("preload: " + preload + ", load rec config params: " + params);

        // The callbacks run asynchronously; onStart and onFinish bracket the request with the
        // dialog, while the success and failure handlers choose between saving the new config and
        // the local fallback.
        client.post(ApiConfig.gameConfUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!preload && progressDialog != null) {
                    progressDialog.showWithMessage(ResourceHelper.getString("m4399_rec_on_fetching_config"));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!preload && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("load rec config, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // A reply lacking result.pay_config is handled like a failure for the caller: the
                // stored copy is offered instead.
                if (response != null) {
                    JSONObject result = response.optJSONObject("result");
                    JSONObject payConfig = null;
                    if (result != null && (payConfig = result.optJSONObject("pay_config")) != null) {
                        saveConfig(payConfig);
                    } else {
                        notifyLocalConfig();
                    }
                } else {
                    // With no response body, only the request params and status code are reported.
                    JSONObject analytics_data = new JSONObject();
                    try {
                        analytics_data.put("params", params.toString());
                        RequestParams errRequestParams = new RequestParams();
                        errRequestParams.put("statusCode", statusCode);
                        analytics_data.put("response", errRequestParams.toString());

                        Analytics.report("init.config", analytics_data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyLocalConfig();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                JSONObject analytics_data = new JSONObject();
                try {
                    analytics_data.put("params", params.toString());
                    RequestParams errRequestParams = new RequestParams();
                    errRequestParams.put("statusCode", statusCode);
                    // Error response and throwable are optional; only the ones present go into the
                    // report.
                    if (errorResponse != null) {
                        errRequestParams.put("errorResponse", errorResponse.toString());
                    }
                    if (throwable != null) {
                        errRequestParams.put("throwable", throwable.toString());
                    }
                    analytics_data.put("response", errRequestParams.toString());

                    Analytics.report("init.config", analytics_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logVerbose("load rec config, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyLocalConfig();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                JSONObject analytics_data = new JSONObject();
                try {
                    analytics_data.put("params", params.toString());
                    RequestParams errRequestParams = new RequestParams();
                    errRequestParams.put("statusCode", statusCode);
                    if (throwable != null) {
                        errRequestParams.put("throwable", throwable.toString());
                    }
                    analytics_data.put("response", errRequestParams.toString());

                    Analytics.report("init.config", analytics_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logVerbose("load rec config, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                notifyLocalConfig();
            }

        });
    }

    /**
     * Save loaded pay config.
     */
    private void saveConfig(JSONObject payConfig) {
        String version = payConfig.optString("version");
        // Saved only when non-empty, so a reply without a version keeps the previously stored one.
        if (!StringUtils.isEmpty(version)) {
            saveLocal("pay_config_version", version);
        }
        // Applying comes before saving, so an exception thrown while applying leaves the stored
        // content unchanged and skips the callback, though the version above is already saved.
        applyConfig(payConfig);
        if (this.payConfig != null) {
            saveLocal("pay_config_content", payConfig.toString());
        }

        callback.onConfig(payConfig);
    }

    /**
     * 预下载通道的图片。
     */
    private void preloadImages() {
        ImageLoader imageLoader = SdkContext.getImageLoader();
        DisplayImageOptions options = SdkContext.getDisplayOptions();

        // isNull covers both a missing key and JSON null. payConfig must already be set, which
        // applyConfig does just before calling this.
        if (!payConfig.isNull("pay_channels")) {
            JSONObject payChannelInfoVector = payConfig.optJSONObject("pay_channels");
            Iterator<String> keys = payChannelInfoVector.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject payChannelInfo = payChannelInfoVector.optJSONObject(key);
                // A channel entry that is not an object ends the whole preload, so later channels'
                // icons are not requested.
                if (payChannelInfo == null) {
                    Logger.logError("preloadImageSrc() pay_channels is null");
                    return;
                }

                String url = payChannelInfo.optString("ico_url");
                // The null listener means images only warm the loader's caches; a missing ico_url
                // is passed as an empty string.
                imageLoader.loadImage(url, options, null);
            }
        }
    }

    /**
     * Try load default local config.
     */
    private void notifyLocalConfig() {
        // In a normal load, content stored by an earlier successful fetch goes to onConfig, and no
        // stored copy gives onError with 3008. Exceptions here, including ones thrown by the
        // callback, are only printed. During preload, 3008 is reported straight away.
        if (!preload) {
            try {
                JSONObject local = readLocal("pay_config_content");
                if (local != null) {
                    callback.onConfig(local);
                } else {
                    callback.onError(3008, ResourceHelper.getString("m4399_rec_result_access_rec_config_error"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            callback.onError(3008, ResourceHelper.getString("m4399_rec_result_access_rec_config_error"));
        }
    }

    private void saveLocal(String key, String value) {
        storage.put(key, value);
    }

    private JSONObject readLocal(String name) {
        // Reads the pay_config_content key that saveConfig writes. Stored text that fails to parse
        // as JSON gives null, the same as having no stored copy.
        String contents = storage.getWithDefault("pay_config_content", null);
        Logger.logVerbose("read local rec config: " + contents);
        if (contents != null) {
            try {
                return new JSONObject(contents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Load pay config from json object.
     */
    public void applyConfig(JSONObject payConfig) {
        this.payConfig = payConfig;
        Logger.logVerboseFormat("%d, %s", payConfig.length(), payConfig.toString());

        // Missing fields give an empty currency name and a rate of 0.
        this.currency = new PriceRate(payConfig.optString("currency_name", ""), payConfig.optInt("currency_rate", 0));
        this.helpForumsUrl = payConfig.optString("help_forums_url", null);
        this.orderLifetime = payConfig.optInt("pay_order_lifetime", 48);
        this.iabMinVersion = payConfig.optInt("iab_available_version", -1);
        this.iabDownloadUrl = payConfig.optString("iab_download_url", null);
        // Optimization is on only when the value is 1, which is also the default; 0 or any other
        // number turns it off.
        this.shouldOptimizeSms = (payConfig.optInt("switch_optimize_sms", 1) == 1);
        // -1 when absent; PayChannelList.load compares type 3 channel ids with this value.
        this.primarySms = payConfig.optInt("primary_sms", -1);

        Logger.logVerbose(toString());

        // Needs SdkContext.init to have run, since the image loader and display options come from
        // there.
        preloadImages();
    }

    @Override
    public String toString() {
        return "PayConfig{" +
                "mPayCurrency=" + currency +
                ", mHelpForumsUrl='" + helpForumsUrl + '\'' +
                ", mPrimarySms=" + primarySms +
                ", mPayOrderLifetime=" + orderLifetime +
                ", mIabMinVersion=" + iabMinVersion +
                ", mIabDownloadUrl='" + iabDownloadUrl + '\'' +
                ", mShouldOptimizeSms=" + shouldOptimizeSms +
                '}';
    }

    public final PriceRate getCurrency() {
        return currency;
    }

    public final int getPrimarySms() {
        return primarySms;
    }

    /**
     * Get payment order lifetime.
     *
     * @return order lifetime
     */
    public final int getOrderLifetime() {
        return orderLifetime;
    }

    public final boolean isOptimizeSms() {
        return shouldOptimizeSms;
    }

    /**
     * Initialize and fetch remote pay config or read the local one.
     *
     * @param preload  Set true if it's preload, otherwise false.
     * @param callback callback when config is load, or is null.
     */
    public void init(Context context, boolean preload, ConfigCallback callback) {
        // Each call replaces the preload flag and starts a new fetch. A null callback keeps the
        // previous one, and a null context keeps the previous dialog.
        this.preload = preload;
        if (callback != null) {
            this.callback = callback;
        }

        if (context != null) {
            progressDialog = new FtnnProgressDialog(context);
        }
        // fetchConfig reads SdkContext's application context, so SdkContext.init must come before
        // this.
        fetchConfig();
    }

    /**
     * Callback when the config is loaded.
     */
    public interface ConfigCallback {

        void onConfig(JSONObject config);

        void onError(int code, String reason);
    }

}
