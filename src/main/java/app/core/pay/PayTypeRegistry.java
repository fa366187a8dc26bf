package app.core.pay;

import android.util.SparseArray;
import android.util.Xml;

import app.core.RechargeSettings;

import cn.m4399.recharge.model.h;
import cn.m4399.recharge.model.m;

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
    private static SparseArray<m> payTypes;

    /**
     * 构造时重置支付方式表
     */
    public PayTypeRegistry() {
        // payTypes is static, so every new instance throws away what earlier instances loaded.
        PayTypeRegistry.payTypes = new SparseArray<>();
    }

    /**
     * 根据金额标记各支付方式是否可用
     */
    public static void selectPayType(String unit) {
        // An entry is active if b(unit) accepts the amount, or, when excess is supported, if the
        // amount lies in 1..max of its d.q range.
        boolean allowExcessive = RechargeSettings.getInstance().isSupportExcess();
        for (int i = 0; i < payTypes.size(); i++) {
            m paytype = payTypes.valueAt(i);
            if (paytype != null) {
                boolean active = false;
                if (paytype.b(unit)) {
                    active = true;
                } else if (allowExcessive) {
                    // 超过单笔限额时，选择其它相匹配的支付方式。
                    String validUnit = paytype.d.q;
                    active = matchesVersionRange(unit, validUnit);
                }
                paytype.a(active);
            }
        }
    }

    // 判断金额是否在1到支付方式所支持的最大单笔限额之间
    private static boolean matchesVersionRange(String version, String versionRange) {
        int Version = cn.m4399.recharge.utils.c.g.a(version, 1);
        // The range is split on both commas and hyphens and only the largest piece counts; if g.a
        // yields 10, 500 and 1000 for "10-500,1000", then 700 passes.
        String[] tempRange = versionRange.split(",|-");
        // 如果没有"-"或",",说明单笔限额只有一个
        int maxVersion = 1;
        for (int i = 0; i < tempRange.length; i++) {
            int tempVersion = cn.m4399.recharge.utils.c.g.a(tempRange[i], 1);
            if (tempVersion > maxVersion) {
                maxVersion = tempVersion;
            }
        }
        if (Version <= maxVersion && Version >= 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取充值方式
     */
    public static m getById(int payType) {
        return payTypes.get(payType);
    }

    /**
     * 将名字解析为ID后查找支付方式
     */
    public static m getByName(String name) {
        // The name is converted with -1 as the fallback argument before the lookup; an unmatched
        // key returns null.
        int type = cn.m4399.recharge.utils.c.g.a(name, -1);
        return payTypes.get(type, null);// 根据id查找响应的字段
    }

    private boolean loadOnlineConfig(JSONObject json) {
        try {
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                cn.m4399.recharge.utils.c.e.b(json.optJSONObject(key));
                // Keys whose value is JSON null are skipped.
                if (!json.isNull(key)) {
                    int channelId = cn.m4399.recharge.utils.c.g.a(key, -1);
                    // 待定通道中只加载当前配置的那一个
                    if (ChannelIds.pendingChannels.contains(channelId) && channelId != RechargeConfig.getInstance().getPrimarySms()) {
                        continue;
                    }
                    JSONObject obj = json.optJSONObject(key);
                    h payType = new h(obj);
                    m item = new m(key, payType);
                    payTypes.put(channelId, item);
                }
            }
            return true;
        } catch (Exception e) {
            cn.m4399.recharge.utils.c.e.c("Load recharging online sdk error: " + e.getMessage());
            return false;
        }
    }

    private boolean loadLocalConfig() {
        InputStream is = ContextHolder.getContext().getResources().openRawResource(getConfigResId());
        XmlPullParser parser = Xml.newPullParser();
        m p = null;
        try {
            parser.setInput(is, "UTF-8");
        } catch (XmlPullParserException e) {
            cn.m4399.recharge.utils.c.e.c("Creat Xml pull paser error: " + e.getMessage());
            return false;
        } catch (Throwable e) {
            return false;
        }
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equalsIgnoreCase("paytype")) {
                            // 读取配置中的 ID
                            String typeId = parser.getAttributeValue("", "id");
                            // An id of "-1" maps to the selected channel only when one is
                            // selected; otherwise the id is looked up as a name.
                            boolean notLoadSuccessfully = "-1".equals(typeId)
                                    && ChannelIds.selectedChannel != -1;
                            // ID 为 -1 时使用已选中的通道
                            p = notLoadSuccessfully ? getById(ChannelIds.selectedChannel)
                                    : getByName(typeId);
                            if (p == null) {
                                p = new m(typeId, new h());
                            }
                        } else if (tag.equalsIgnoreCase("shortname")) {
                            p.d.b = cn.m4399.recharge.utils.c.b_2.j(parser.nextText());
                        } else if (tag.equalsIgnoreCase("unit")) {
                            p.d.c = cn.m4399.recharge.utils.c.b_2.j(parser.nextText());
                        } else if (tag.equalsIgnoreCase("page")) {
                            String title = parser.getAttributeValue("", "title");
                            p.d.a = cn.m4399.recharge.utils.c.b_2.j(title);
                        } else if (tag.equalsIgnoreCase("instructiron")) {
                            String titleUrl = parser.getAttributeValue("", "insLink");
                            String titleIns = parser.getAttributeValue("", "insTitle");
                            p.d.d = cn.m4399.recharge.utils.c.b_2.j(titleUrl);
                            p.d.e = cn.m4399.recharge.utils.c.b_2.j(titleIns);
                        }
                        break;
                    default:
                        break;

                }
                event = parser.next();
            }
            return true;
        } catch (Exception e) {
            cn.m4399.recharge.utils.c.e.c("Load recharging local config error: " + e.getMessage());
            return false;
        }
    }

    private int getConfigResId() {
        return cn.m4399.recharge.utils.c.b_2.a("m4399_rec_paytype", "raw");
    }

    public boolean load(JSONObject json) {
        if (payTypes == null) {
            payTypes = new SparseArray<>();
        }

        boolean onlineLoaded = loadOnlineConfig(json);
        // Local config runs after the online config so its text fields apply to entries the online
        // step created; both steps always run, and true needs both to succeed.
        boolean localLoaded = loadLocalConfig();
        return onlineLoaded && localLoaded;
    }

}
