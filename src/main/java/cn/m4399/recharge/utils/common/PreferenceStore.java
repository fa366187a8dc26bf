/*
 * Keeps string and boolean entries in a private SharedPreferences file, with every key and every
 * string value stored as DesCrypto hex. Lookups encrypt the plain key again and rely on DesCrypto
 * giving the same hex each time. Boolean values are stored unencrypted, and every write commits
 * synchronously.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import cn.m4399.recharge.utils.DesCrypto;

/**
 * PreferenceStore is as a common preference manager to save/lookup key-value.
 */
public class PreferenceStore {
	private SharedPreferences prefs;

	public PreferenceStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		String encryptedKey = DesCrypto.encrypt(key);
		if (prefs.contains(encryptedKey)) {
			String value = prefs.getString(encryptedKey, null);
			// A value that fails to decrypt comes back as its stored hex, because DesCrypto
			// returns its input on error.
			return value == null ? null : DesCrypto.decrypt(value);
		}
		return null;
	}

	public boolean getBooleanWithDefault(String key, boolean defaultValue) {
		String encryptedKey = DesCrypto.encrypt(key);
		if (prefs.contains(encryptedKey)) {
			// The false default is never used here, since contains was checked first.
			return prefs.getBoolean(encryptedKey, false);
		}
		return defaultValue;
	}

	public String getStringWithDefault(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DesCrypto.encrypt(key), DesCrypto.encrypt(value));
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DesCrypto.encrypt(key), value);
		editor.commit();
	}

	public void putAll(HashMap<String, String> content) {
		for (String key : content.keySet()) {
			putString(key, content.get(key));
		}
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(DesCrypto.encrypt(key));
		editor.commit();
	}
}
