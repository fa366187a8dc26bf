/*
 * Builds the list of payment channels from a JSON object of channel details and prepares it for
 * display. load groups channels by sdk_rank into allChannels, merging a later channel of the same
 * rank into the existing entry. filterEnabled then copies the available ones into enabledChannels
 * under dense keys. refreshChannels gives each enabled channel a position for a buy amount. All
 * fields are static and shared by every instance, and the constructor resets allChannels to empty.
 */
package app.core.pay;

import android.util.SparseArray;

import app.core.RechargeSettings;

import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.Iterator;

import org.json.JSONObject;

public class PayChannelList {

    /**
     * Keyed by sdk_rank; SparseArray keeps keys ascending, so index order is rank order.
     */
    private static SparseArray<PayIco> allChannels;
    private static SparseArray<PayIco> enabledChannels;
    private static int selectedId = -1;
    /**
     * Both are reset and set again on each refreshChannels call.
     */
    private static boolean hasLowPriority = false;
    private static int lowPriorityIndex = -1;

    public PayChannelList() {
        allChannels = new SparseArray<>();
    }

    public static boolean isLowPriority() {
        return hasLowPriority;
    }

    public static int getLowPriorityIndex() {
        return lowPriorityIndex;
    }

    /**
     * Builds a new array instead of editing the old one. Example: ranks 2, 5 and 9 with rank 5
     * unavailable give key 0 for the rank 2 entry and key 1 for the rank 9 entry.
     */
    private static void filterEnabled() {
        SparseArray<PayIco> channels = new SparseArray<>();
        int count = 0;
        for (int i = 0; i < allChannels.size(); i++) {
            PayIco ico = allChannels.valueAt(i);
            if (ico == null) {
                continue;
            }
            if (ico.available) {
                channels.put(count, ico);
                count++;
            }
        }
        enabledChannels = channels;
    }

    /**
     * Return indexed enabled channels.
     *
     * @return indexed enabled channels
     */
    public static SparseArray<PayIco> getEnabledChannels() {
        return enabledChannels;
    }

    /**
     * Refresh position of channels by buy amount.
     *
     * @param amount buy amount
     */
    public static SparseArray<PayIco> refreshChannels(int amount) {
        // Requires load to have run. get(i) relies on the 0..n-1 keys from filterEnabled.
        // Positions: -2 all disabled, -1 outside limits, 3 with excess support, 2 when the
        // exact amount is allowed, 0 for a plain channel within its limit.
        boolean support_excess = RechargeSettings.getInstance().isSupportExcess();
        hasLowPriority = false;
        lowPriorityIndex = -1;

        for (int i = 0; i < enabledChannels.size(); i++) {
            if (enabledChannels.get(i).isAllDisabled()) {
                enabledChannels.get(i).setPosition(-2);
            } else {
                if (enabledChannels.get(i).recommended || enabledChannels.get(i).isPreferred()) {
                    if (enabledChannels.get(i).recommended) {
                        // Cleared at the top of each call, so it reflects the last recommended
                        // channel of the current list.
                        hasLowPriority = true;
                        lowPriorityIndex = i;
                    }
                    // Within the limit and with excess off, the exact amount must also pass
                    // allowsMoney, otherwise the channel falls back to -1 like an out-of-limit
                    // one.
                    if (!enabledChannels.get(i).withinLimit(amount)) {
                        enabledChannels.get(i).setPosition(-1);
                    } else {
                        if (support_excess) {
                            enabledChannels.get(i).setPosition(3);
                        } else {
                            if (enabledChannels.get(i).allowsMoney(amount)) {
                                enabledChannels.get(i).setPosition(2);
                            } else {
                                enabledChannels.get(i).setPosition(-1);
                            }
                        }
                    }
                } else {
                    if (!enabledChannels.get(i).withinLimit(amount)) {
                        enabledChannels.get(i).setPosition(-1);
                    } else {
                        enabledChannels.get(i).setPosition(0);
                    }
                }
            }
        }
        // Positions are set on the shared PayIco objects in place; the returned array is the same
        // one getEnabledChannels gives.
        return enabledChannels;
    }

    public static int getSelectedId() {
        return selectedId;
    }

    public static void setSelectedId(int channelId) {
        selectedId = channelId;
    }

    /**
     * Find payment detail whose type id matches.
     *
     * @param typeId type id
     * @return The payment detail with the id in channel list.
     */
    public static PayIco findChannel(int typeId) {
        // Scans in rank order and returns the first entry whose type id matches, or null.
        for (int i = 0; i < allChannels.size(); i++) {
            if (allChannels.valueAt(i).getTypeId() == typeId) {
                return allChannels.valueAt(i);
            }
        }
        return null;
    }

    /**
     * Load channels from payChannels.
     *
     * @param payChannels the unordered payChannels in JSONObject
     */
    public boolean load(JSONObject payChannels) {
        // allChannels is static and not cleared here, so a second load without a new instance adds
        // to the entries already held.
        if (allChannels == null) {
            allChannels = new SparseArray<>();
        }
        boolean success;
        try {
            PayIco channelIco;
            int id;
            int sdkRank;
            Iterator<String> channelIds = payChannels.keys();
            while (channelIds.hasNext()) {
                String key = channelIds.next();

                // A non-numeric key throws here, and so does a key whose value is not an object;
                // the catch below ends the loop, keeps entries loaded so far and makes load return
                // false.
                id = Integer.parseInt(key);
                JSONObject paymentDetail = payChannels.optJSONObject(key);
                // optInt gives 0 when sdk_rank is missing, so such channels all share rank 0 and
                // merge.
                sdkRank = paymentDetail.optInt("sdk_rank");

                int sdkPayType = paymentDetail.optInt("sdk_pay_type");
                // Type 3 channels are kept only for the id equal to primarySms, so
                // RechargeConfig.applyConfig should run first; before that the field holds Java's
                // default 0.
                if (sdkPayType == 3 && id != RechargeConfig.getInstance().getPrimarySms()) {
                    continue;
                }

                // Skip unknown channels
                if (!ChannelIds.isKnownChannel(String.valueOf(id))) {
                    continue;
                }

                // When the rank is already taken, this id is merged into the existing entry with
                // its allowed money and a title: the shutdown text when present and not JSON null,
                // otherwise the name put into a resource template.
                channelIco = allChannels.get(sdkRank, null);
                if (channelIco != null) {
                    String mtTitle;
                    if (paymentDetail.isNull("shutdown")) {
                        mtTitle = String.format(ResourceHelper.getString("m4399_rec_mt_title"),
                                paymentDetail.optString("name"));
                    } else {
                        mtTitle = paymentDetail.optString("shutdown");
                    }

                    channelIco.merge(id,
                            paymentDetail.optString("sdk_allow_money"),
                            mtTitle);
                } else {
                    allChannels.put(sdkRank, new PayIco(id, paymentDetail));

                }
            }
            success = true;
        } catch (Exception e) {
            success = false;
            Logger.logError("Stuff PayIcoVector error: " + e.getMessage());
        }
        // Runs after a failure too, so enabledChannels reflects whatever was loaded before the
        // exception.
        filterEnabled();
        logChannels();
        return success;
    }

    public void logChannels() {
        for (int i = 0; i < allChannels.size(); i++) {
            Logger.logVerbose(i + ": " + allChannels.valueAt(i));
        }
    }
}
