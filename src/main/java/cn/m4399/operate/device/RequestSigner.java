package cn.m4399.operate.device;

import com.loopj.android.http.RequestParams;
import com.welvaren.tempaccount.device.SignUtils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Signs a request: "sign" is the MD5 of the parameters sorted by name ("k=v" joined by "&"), the
 * URL and the game key.
 */
public class RequestSigner {
    public static RequestParams buildSignedParams(HashMap<String, Object> params, String url) {
        RequestParams signed = new RequestParams();
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<String, Object> param : new TreeMap<String, Object>(params).entrySet()) {
            String value = String.valueOf(param.getValue());
            signed.put(param.getKey(), value);
            text.append(text.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(value);
        }
        text.append(url).append(DeviceManager.getInstance().getGameInfo().getGameKey());
        signed.put("sign", SignUtils.md5(text.toString()));
        return signed;
    }
}
