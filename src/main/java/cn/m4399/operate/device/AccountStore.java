/*
 * Keeps signed-in accounts as a name-to-code map in insertion order and writes the whole map to
 * the "accounts" preference as one JSON object. init must run first: until storage exists, save
 * returns without doing anything.
 */
package cn.m4399.operate.device;

import android.content.Context;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.PreferenceStore;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts that signed in on this device: user name and its login code, newest last.
 */
public class AccountStore {
    private static AccountStore instance;
    private PreferenceStore storage;
    private LinkedHashMap<String, String> accounts = new LinkedHashMap<String, String>();

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    public AccountStore init(Context context) {
        storage = new PreferenceStore(context, "accounts");
        // Cleared before loading so that calling init again does not merge in stale entries.
        accounts.clear();
        try {
            JSONObject saved = new JSONObject(storage.getStringWithDefault("accounts", "{}"));
            for (java.util.Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                accounts.put(name, saved.optString(name));
            }
        } catch (JSONException e) {
            // A stored value that is not valid JSON leaves the list empty instead of half-filled.
            accounts.clear();
        }
        return this;
    }

    public void save(UserInfo user) {
        if (storage == null || StringUtils.isEmpty(user.getUserName())) {
            return;
        }
        // Removing first moves a returning name to the end; put on an existing key alone would
        // keep its old place.
        accounts.remove(user.getUserName());
        accounts.put(user.getUserName(), user.getCode());
        // The whole map is rewritten on every save.
        storage.putString("accounts", new JSONObject(accounts).toString());
    }

    public boolean isCodeValid(String code) {
        // Empty or null codes never count, even if one is stored.
        return !StringUtils.isEmpty(code) && accounts.containsValue(code);
    }

    public String[] getAccountNames() {
        return accounts.keySet().toArray(new String[0]);
    }

    /**
     * The account names joined by commas, as the form field "usernames".
     */
    public String getNames() {
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            // The comma goes before every name but the first, e.g. "a" then "b" gives "a,b".
            names.append(names.length() == 0 ? "" : ",").append(account.getKey());
        }
        return names.toString();
    }
}
