/*
 * Keeps key-value pairs in a java.util.Properties file inside a private app directory, with keys
 * and values passed through DesCrypto. Nothing is cached: each get reloads the file, and each put
 * loads it, adds one entry and rewrites the whole file. Because encryption always gives the same
 * hex, get finds the entry that put wrote.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import cn.m4399.recharge.utils.DesCrypto;

public class PropertyStore {
	private File file;

	public PropertyStore(Context context, String dirName, String fileName) {
		// getOrCreateFile gives null when the file neither exists nor can be created.
		this.file = getOrCreateFile(context.getApplicationContext(), dirName, fileName);
	}

	private Properties loadProperties() {
		Properties properties = new Properties();
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				// A load error is only printed and leaves the Properties empty, so get then
				// returns null.
				properties.load(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return properties;
	}

	private File getOrCreateFile(Context context, String dirName, String fileName) {
		File dir = context.getDir(dirName, Context.MODE_PRIVATE);
		File file = new File(dir, fileName);
		boolean result = file.exists();
		if (!result) {
			try {
				result = result || file.createNewFile();
			} catch (IOException e) {
				result = false;
			}
		}
		return result ? file : null;
	}

	private void saveProperties(Properties properties) {
		// Only an existing file is rewritten. If the file was deleted after construction, the put
		// is dropped without notice.
		if (file.exists()) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(file);
				properties.store(os, "");
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String get(String key) {
		Properties properties = loadProperties();
		if (properties != null) {
			// The key is encrypted the same way put stored it, so a plain-key lookup matches the
			// stored hex.
			String value = properties.getProperty(DesCrypto.encrypt(key));
			if (value != null) {
				return DesCrypto.decrypt(value);
			}
		}
		return null;
	}

	public String getWithDefault(String key, String defaultValue) {
		String originValue = get(key);
		return originValue == null ? defaultValue : originValue;
	}

	public void put(String key, String value) {
		Properties properties = loadProperties();
		properties.put(DesCrypto.encrypt(key), DesCrypto.encrypt(value));
		saveProperties(properties);
	}
}
