/*
 * Keeps a static map from channel id to PayItem. load fills it from an online JSON config and then
 * updates entries with display text from a raw XML resource; online entries are read first so the
 * XML pass can find them by id. The constructor replaces the map, so creating an instance clears
 * the entries seen by every caller of the static lookups. selectPayType then marks each stored
 * entry active or inactive for a given amount.
 */
package app.core.pay;

import android.util.SparseArray;
import android.util.Xml;

import app.core.RechargeSettings;

import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 支付方式配置，按ID保存各支付方式的信息，由联网配置和本地配置加载。
 */

public class PayTypeRegistry {
    /**
     * 用于保存支付Id对应的支付方式具体信息
     */
    private static SparseArray<PayItem> payTypes;

    /**
     * 构造时重置支付方式表
     */
    public PayTypeRegistry() {
        // A static field reset by an instance constructor, so a new registry drops whatever
        // earlier loads stored.
        PayTypeRegistry.payTypes = new SparseArray<>();
    }

    /**
     * 根据金额标记各支付方式是否可用
     */
    public static void selectPayType(String amount) {
        // An entry is active if allowsAmount(amount) accepts the amount, or, when excess is
        // supported, if the amount lies in 1..max of its allowMoney range.
        boolean allowExcessive = RechargeSettings.getInstance().isSupportExcess();
        for (int i = 0; i < payTypes.size(); i++) {
            PayItem paytype = payTypes.valueAt(i);
            if (paytype != null) {
                boolean active = false;
                if (paytype.allowsAmount(amount)) {
                    active = true;
                } else if (allowExcessive) {
                    // 超过单笔限额时，选择其它相匹配的支付方式。
                    String allowMoney = paytype.info.allowMoney;
                    // Only reached when the entry's own check rejects the amount.
                    active = withinLargestAmount(amount, allowMoney);
                }
                paytype.setActive(active);
            }
        }
    }

    // 判断金额是否在1到支付方式所支持的最大单笔限额之间
    private static boolean withinLargestAmount(String amount, String allowMoney) {
        int value = StringUtils.toInt(amount, 1);
        // The range is split on both commas and hyphens and only the largest piece counts; if toInt
        // yields 10, 500 and 1000 for "10-500,1000", then 700 passes.
        String[] limits = allowMoney.split(",|-");
        // 如果没有"-"或",",说明单笔限额只有一个
        int maxAmount = 1;
        for (int i = 0; i < limits.length; i++) {
            int limit = StringUtils.toInt(limits[i], 1);
            if (limit > maxAmount) {
                maxAmount = limit;
            }
        }
        // Only the upper bound comes from config; the lower bound is fixed at 1, so 0 and negative
        // amounts fail.
        if (value <= maxAmount && value >= 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取充值方式
     */
    public static PayItem getById(int payType) {
        // SparseArray.get returns null when no entry has that id.
        return payTypes.get(payType);
    }

    /**
     * 将名字解析为ID后查找支付方式
     */
    public static PayItem getByName(String name) {
        int type = StringUtils.toInt(name, -1);
        return payTypes.get(type, null);// 根据id查找响应的字段
    }

    /**
     * Each non-null key is parsed as the channel id and stored with a PayItem built from its
     * object. An exception stops the loop and returns false, but entries put before it stay in the
     * map.
     */
    private boolean loadOnlineConfig(JSONObject json) {
        try {
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Logger.logVerbose(json.optJSONObject(key));
                if (!json.isNull(key)) {
                    int channelId = StringUtils.toInt(key, -1);
                    // 待定通道中只加载当前配置的那一个
                    if (ChannelIds.pendingChannels.contains(channelId) && channelId != RechargeConfig.getInstance().getPrimarySms()) {
                        continue;
                    }
                    JSONObject obj = json.optJSONObject(key);
                    PayType payType = new PayType(obj);
                    PayItem item = new PayItem(key, payType);
                    payTypes.put(channelId, item);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.logError("Load recharging online sdk error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Walks the raw XML with a pull parser. Each paytype tag picks the current item, and the
     * shortname, unit, page and instructiron tags that follow write into it, so those tags must
     * come after their paytype.
     */
    private boolean loadLocalConfig() {
        InputStream is = SdkContext.getAppContext().getResources().openRawResource(getConfigResId());
        XmlPullParser parser = Xml.newPullParser();
        PayItem item = null;
        try {
            parser.setInput(is, "UTF-8");
        } catch (XmlPullParserException e) {
            Logger.logError("Creat Xml pull paser error: " + e.getMessage());
            return false;
        } catch (Throwable e) {
            return false;
        }
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags, but the value is only used in the
                // START_TAG case.
                String tag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equalsIgnoreCase("paytype")) {
                            // 读取配置中的 ID
                            String typeId = parser.getAttributeValue("", "id");
                            // An id of -1 stands for the already selected channel when one is set;
                            // if no channel is selected, the text "-1" goes through getByName.
                            boolean useSelectedChannel = "-1".equals(typeId)
                                    && ChannelIds.selectedChannel != -1;
                            // ID 为 -1 时使用已选中的通道
                            item = useSelectedChannel ? getById(ChannelIds.selectedChannel)
                                    : getByName(typeId);
                            // An id with no loaded entry gets a new PayItem so the tags below have
                            // somewhere to write, but that item is not added to the map.
                            if (item == null) {
                                item = new PayItem(typeId, new PayType());
                            }
                        } else if (tag.equalsIgnoreCase("shortname")) {
                            // Tag text and attribute values are resource names, turned into
                            // strings by ResourceHelper.
                            item.info.subtitle = ResourceHelper.getString(parser.nextText());
                        } else if (tag.equalsIgnoreCase("unit")) {
                            item.info.unit = ResourceHelper.getString(parser.nextText());
                        } else if (tag.equalsIgnoreCase("page")) {
                            String title = parser.getAttributeValue("", "title");
                            item.info.title = ResourceHelper.getString(title);
                        } else if (tag.equalsIgnoreCase("instructiron")) {
                            String titleUrl = parser.getAttributeValue("", "insLink");
                            String titleIns = parser.getAttributeValue("", "insTitle");
                            item.info.insTitle = ResourceHelper.getString(titleUrl);
                            item.info.insTitleShort = ResourceHelper.getString(titleIns);
                        }
                        break;
                    default:
                        break;

                }
                event = parser.next();
            }
            return true;
        } catch (Exception e) {
            Logger.logError("Load recharging local config error: " + e.getMessage());
            return false;
        } finally {
            // Runs after the parse loop whether it finished or threw.
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    private int getConfigResId() {
        return ResourceHelper.getIdentifier("m4399_rec_paytype", "raw");
    }

    /**
     * The map is created only if none exists, so repeated loads add to or overwrite earlier
     * entries instead of clearing them.
     */
    public boolean load(JSONObject json) {
        if (payTypes == null) {
            payTypes = new SparseArray<>();
        }

        boolean onlineLoaded = loadOnlineConfig(json);
        // Both loaders always run, even when the online one fails; the result is true only if both
        // succeed.
        boolean localLoaded = loadLocalConfig();
        return onlineLoaded && localLoaded;
    }

}
