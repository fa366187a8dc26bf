/*
 * Drives the start of a recharge. startRecharge stores the listener in a static field, applies
 * device info and queries coupons for the current order. If the query succeeds, it either prepares
 * the recharge at once, when the pay channel config has loaded, or fetches the config again first.
 * prepareRecharge starts a silent balance query and launches the recharge activity without waiting
 * for the answer; the answer only tags the exchange payment. configReady is set by
 * applyPayChannels, which runs on an externally supplied config or a retried fetch. Payment
 * classes report their results through the static resultListener.
 */
package app.core;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.core.channel.YoubiExchangePay;
import app.core.pay.ChannelIds;
import app.core.pay.LaunchHistory;
import app.core.pay.OrderSubmitter;
import app.core.pay.PayChannelList;
import app.core.pay.PayTypeRegistry;
import app.core.pay.RechargeConfig;
import app.core.pay.SdkContext;
import app.recharge.query.AmountRequest;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayOrder;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The controller that controls the workflow of recharge.
 */
public class RechargeController {
    private final RechargeConfig configManager;
    private PayTypeRegistry channelStore;
    private PayChannelList channelFilter;
    /**
     * Stays false until applyPayChannels has loaded both the type registry and the channel list
     * from a pay_channels object. startRecharge and the retried fetch branch on it.
     */
    private boolean configReady = false;

    /**
     * Static so that BasePayment can report through it. Every startRecharge call replaces it, so
     * only the latest listener receives results.
     */
    public static RechargeResultListener resultListener;

    /**
     * No configuration is loaded here. configReady stays false until loadExternalConfig or a
     * retried fetch supplies pay_channels.
     */
    public RechargeController(Context context) {
        // Initialize the global SdkContext
        SdkContext.getInstance().init(context);
        channelStore = new PayTypeRegistry();
        channelFilter = new PayChannelList();
        configManager = RechargeConfig.getInstance();
    }

    /**
     * Posts uid, token and game union as an amount request and passes the submitter's result
     * unchanged to the callback. silence goes to the submitter as its flags, and the string
     * resource is the progress text.
     */
    private static void fetchYoubiBalance(Context context, String uid, String token, String gameUnion, int silence, final YoubiCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);
        // The token is left out of the log.
        Logger.logVerbose("inquiryYoubiImpl params: uid=" + uid + "&game_union=" + gameUnion);

        new OrderSubmitter<String>(context,
                new AmountRequest(params),
                new OrderSubmitter.ResultCallback<String>() {

                    @Override
                    public void onResult(boolean success, int code, String error, String data) {
                        callback.onYoubiResult(success, code, error, data);
                    }
                }).submitWithFlags(silence, ResourceHelper.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * Reloads the rec config, passing false as init's second argument. A non-null config has its
     * pay_channels applied, and the recharge continues only if both lists loaded; otherwise the
     * listener gets 3008. With a null config nothing further happens here.
     */
    private void retryFetchConfig(final Context context) {
        // Load rec config
        Logger.logVerbose("Retry to get rec config from web...");
        configManager.init(context, false, new RechargeConfig.ConfigCallback() {
            @Override
            public void onConfig(JSONObject config) {
                if (config != null) {
                    applyPayChannels(config.optJSONObject("pay_channels"));
                    if (configReady)
                        prepareRecharge(context);
                    else
                        resultListener.onRechargeResult(false, 3008,
                                ResourceHelper.getString("m4399_rec_result_access_rec_config_error"));
                }
            }

            @Override
            public void onError(int code, String error) {
                resultListener.onRechargeResult(false, code, error);
                // The error path re-enables the launch history, the same as the coupon failure
                // path in startRecharge.
                LaunchHistory.setEnabled(true);
            }
        });
    }

    /**
     * A null object changes nothing and leaves configReady as it was. The primary SMS channel
     * becomes the selected channel only when it is positive, not pending, and present as a
     * non-null key; for example, primary 12 needs a non-null "12" entry.
     */
    private void applyPayChannels(JSONObject payChannel) {
        if (payChannel != null) {
            int channel = RechargeConfig.getInstance().getPrimarySms();
            if (channel > 0
                    && !ChannelIds.pendingChannels.contains(channel)
                    && !payChannel.isNull(String.valueOf(channel)))
                ChannelIds.selectedChannel = channel;

            // Both lists are loaded, even if the first one fails.
            boolean storeLoaded = channelStore.load(payChannel);
            boolean filterLoaded = channelFilter.load(payChannel);
            // Overwritten on every call, so a later failed load turns it back to false.
            configReady = storeLoaded && filterLoaded;
        }
    }

    /**
     * Lets the host pass the config in directly instead of fetching it. The whole config goes to
     * RechargeConfig, and its pay_channels part decides configReady. A null config is ignored.
     */
    public void loadExternalConfig(JSONObject config) {
        Logger.logDebug("Get rec config from outside...");
        if (config != null) {
            configManager.applyConfig(config);
            applyPayChannels(config.optJSONObject("pay_channels"));
        }
    }

    /**
     * map must be non-null because device_info and je are read from it. The listener is stored
     * before the coupon query, so every later failure path can report through it.
     */
    public void startRecharge(final Context context,
                              final HashMap<String, String> map,
                              RechargeResultListener listener) {
        resultListener = listener;
        // Apply separately specified device info.
        SdkContext.getInstance().setParams(map.get("device_info"));

        // The coupon query decides the flow. On success, the launch history is disabled and the
        // recharge continues. On failure, the history is re-enabled and 3008 is reported without
        // trying the config.
        PayOrder.current().withParams(map).couponHelper()
                .queryCoupons(new AsyncCallback() {
                                  @Override
                                  public void onResult(AsyncResult result) {
                                      if (result.isSuccess()) {
                                          // The history stays disabled while a recharge is in
                                          // progress. The config error path and
                                          // BasePayment.onPayResult set it back to enabled.
                                          LaunchHistory.setEnabled(false);
                                          if (configReady)
                                              prepareRecharge(context);
                                          else
                                              retryFetchConfig(context);
                                      } else {
                                          LaunchHistory.setEnabled(true);
                                          resultListener.onRechargeResult(false, 3008,
                                                  ResourceHelper.getString("m4399_rec_result_access_rec_config_error"));
                                      }
                                  }
                              },
                        new CouponHelper.AmountChecker() {
                            @Override
                            public boolean accepts(int couponLimit, int couponAmount) {
                                // The coupon is accepted when the "je" amount is at least the
                                // coupon limit, and couponAmount is ignored. For example, je "10"
                                // accepts a coupon limit of 5. A missing or unparsable "je" becomes
                                // -1, which rejects any coupon limit above -1.
                                return StringUtils.parseInt(map.get("je"), -1) >= couponLimit;
                            }
                        });
    }

    /**
     * The exchange tag is reset first, so a tag from an earlier order is not reused. The balance
     * query runs with no progress and silent errors. launchRechargeActivity is called right after
     * the query is submitted, so the activity can start before the tag is set.
     */
    public void prepareRecharge(Context context) {
        YoubiExchangePay.resetExchangeTag();
        PayOrder order = PayOrder.current();
        fetchYoubiBalance(context, order.getUid(), order.getToken(), RechargeSettings.getInstance().getGameUnion(),
                OrderSubmitter.FLAG_NO_PROGRESS | OrderSubmitter.FLAG_SILENT_ERROR,
                new YoubiCallback() {
                    @Override
                    public void onYoubiResult(boolean success,
                                              int code,
                                              String message,
                                              String data) {
                        Logger.logVerbose("Pre-inquiry youbi: " + success + ", " + code + ", " + data);
                        // Only a successful query sets the tag; on failure it stays reset.
                        if (success)
                            YoubiExchangePay.setExchangeTag(data);
                    }
                });
        launchRechargeActivity(context);
    }

    /**
     * Writes through to the Settings object held by RechargeSettings, so
     * RechargeSettings.Builder.build must have run first.
     */
    public void setSupportExcess(boolean supportExcess) {
        RechargeSettings.getInstance().setSupportExcess(supportExcess);
    }

    public void launchRechargeActivity(Context context) {
        // On the first launch pay id 67 is used.
        int pId = LaunchHistory.getTimes() == 0 ? 67 : deducePayId();

        // The chosen id goes to the activity as the dId extra.
        Intent it = new Intent(context, RechargeActivity.class);
        it.putExtra("dId", pId);
        context.startActivity(it);
    }

    /**
     * Falls back to 67 unless the last recorded type is not 68, is not pending, is registered and
     * enabled, and accepts the order's amount.
     */
    public int deducePayId() {
        int id = 67;
        // The type stored here is the one BasePayment.updatePaymentState records for the last
        // successful or pending payment.
        int lastType = LaunchHistory.getType();
        if (lastType != 68 && !ChannelIds.pendingChannels.contains(lastType)) {
            id = lastType;
            // For example, a last type of 68, or a pending type, returns 67 without this registry
            // lookup.
            PayItem type = PayTypeRegistry.getById(id);

            if (type != null && !type.isDisabled()) {
                final boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();
                final String amount = PayOrder.current().getAmount();
                // Both checks take the order's amount: with excess support it must lie within the
                // type's largest limit, otherwise the type must allow it exactly.
                if (supportExcess ? !type.withinLargestAmount(amount) : !type.allowsAmount(amount))
                    id = 67;
            } else {
                id = 67;
            }
        }
        Logger.logVerbose("deducePayId: " + id);
        return id;
    }

    /**
     * Receives the final outcome. BasePayment passes pending results here as success true.
     */
    public interface RechargeResultListener {
        void onRechargeResult(boolean success, int code, String msg);
    }

    /**
     * Gets the raw balance response as a string. prepareRecharge stores it as the exchange tag
     * when success is true.
     */
    public interface YoubiCallback {
        void onYoubiResult(boolean success, int code, String message, String data);
    }
}
