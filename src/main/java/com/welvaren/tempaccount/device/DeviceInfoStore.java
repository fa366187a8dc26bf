package com.welvaren.tempaccount.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class DeviceInfoStore {
	private Context context = null;
	private SdkConfig deviceInfo = null;

	public DeviceInfoStore(Context context) {
		this.context = context;

		deviceInfo = SdkConfig.getInstance(context); 
	}

	private String getPrimaryFilePath() {
		String path = SignUtils.md5(getDeviceDid() + getClientId() + 1).substring(8);
		String basePath = context.getFilesDir().toString();
		path = basePath + "/" + path;
		return path;
	}

	private String getBackupFilePath() {
		String path = SignUtils.md5(getDeviceDid() + getClientId() + "s").substring(8);
		String basePath = context.getFilesDir().toString();
		path = basePath + "/" + path;
		return path;
	}

	private String getExternalFilePath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String dirStr = "";
		final String dirStr2 = "jsy";
		path = path + "/" + dirStr + ".ssj" + dirStr2 + "/f" + "iles" + "/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String fileName = SignUtils.md5(getDeviceDid() + getClientId() + 0).substring(8);
		fileName = path + "" + fileName;
		return fileName;
	}

	@SuppressLint("SdCardPath")
	private String getPublicFilePath() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
		final String dirStr = "f" + "ile";
		path = path + "/" + dirStr + "s/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String fileName = SignUtils.md5(getDeviceDid() + getClientId() + "l").substring(8);
		fileName = path + "" + fileName;

		return fileName;
	}

	private String[] getAllFilePaths() {
		String[] paths = new String[3];
		paths[0] = getBackupFilePath();
		paths[1] = getExternalFilePath();
		paths[2] = getPublicFilePath();
		return paths;
	}

	private String[] getAllReversedPaths() {
		String[] paths = new String[3];
		paths[0] = reverseFileName(getBackupFilePath());
		paths[1] = reverseFileName(getExternalFilePath());
		paths[2] = reverseFileName(getPublicFilePath());
		return paths;
	}

	private String reverseFileName(String file) {
		int indx = file.lastIndexOf("/") + 1;

		String fileName = file.substring(indx);
		StringBuffer sbuf = new StringBuffer(fileName);
		fileName = sbuf.reverse().toString();

		return file.substring(0, indx) + fileName;
	}

	private String encryptValue(String value, String key) {
		return SignUtils.encrypt(value, key);
	}

	private String decryptValue(String value, String key) {
		if (isEmptyValue(value)) {
			return "" + null;
		}

		String deStr = SignUtils.decrypt(value, key);
		return "" + deStr;
	}

	private String decryptWithDefaultKey(String value) {
		if (isEmptyValue(value)) {
			return null;
		}

		final String defaultKey = 'h' + "tp";
		return SignUtils.decrypt(value, defaultKey);
	}

	private boolean isValidValue(String rstval) {
		return (rstval != null && rstval.length() > 0 && !rstval.equalsIgnoreCase("null"));
	}

	private boolean isEmptyValue(String rstval) {
		return (rstval == null || rstval.trim().length() == 0 || rstval.equalsIgnoreCase("null"));
	}

	private String resolveId(String appKey, boolean writeToAll) {
		String[] allPaths = getAllFilePaths();
		String[] cacheFileData = new String[allPaths.length];
		int emptyCnt = 0;
		for (int i = 0; i < allPaths.length; i++) {
			cacheFileData[i] = readFile(allPaths[i]);
			if (isEmptyValue(cacheFileData[i])) {
				++emptyCnt;
			}
		}

		if (emptyCnt == allPaths.length) {
			return null;
		}

		boolean hasEmptyOrDifferentValue = false;
		for (int i = 0; i < cacheFileData.length - 1; i++) {
			if (isEmptyValue(cacheFileData[i]) || !cacheFileData[i].equalsIgnoreCase(cacheFileData[i + 1])) {
				hasEmptyOrDifferentValue = true;
				break;
			}
		}

		String id = null;
		if (!hasEmptyOrDifferentValue) {
			id = decryptValue(cacheFileData[0], appKey);
		} else {
			for (int i = 0; i < cacheFileData.length; i++) {
				id = decryptValue(cacheFileData[i], appKey);
				if (isValidValue(id)) {
					break;
				}
			}

			if (isEmptyValue(id)) {
				id = "";
			} else {
				if (writeToAll) {
					saveId(id, appKey);
				}
			}
		}

		return id;
	}

	private String obfuscate(String value) {
		final String padded = SignUtils.randomHexString(prefixLength) + value + SignUtils.randomHexString(suffixLength);

		Random random = new Random(System.currentTimeMillis());
		int digit = random.nextInt(10);
		return (char) (0x30 + digit) + (padded + SignUtils.randomHexString(2 * digit + 1));
	}

	private String deobfuscate(String value) {
		if (isEmptyValue(value) || value.length() < prefixLength + suffixLength) {
			return "";
		}

		int indx = value.charAt(0) - '0';
		String str = value.substring(1, value.length() - (2 * indx + 1));
		str = str.substring(prefixLength, str.length() - suffixLength);

		return str;
	}

	private void writeFile(String file, String text) {
		try {
			if (isValidValue(text)) {
				text = obfuscate(text);
			}

			File f = new File(file);
			File home = f.getParentFile();
			if (!home.exists()) {
				home.mkdirs();
			}

			FileOutputStream out = new FileOutputStream(f);
			out.write(text.getBytes());
			out.close();
		} catch (Exception e) {
			// write failures are ignored
		}
	}

	private String readFile(String file) {
		try {
			File f = new File(file);
			FileInputStream fin = new FileInputStream(f);
			byte bytes[] = new byte[fin.available()];
			fin.read(bytes);
			fin.close();

			String text = "" + new String(bytes);

			if (isValidValue(text)) {
				text = deobfuscate(text);
			}

			return text;
		} catch (Exception e) {
			// missing or unreadable file yields an empty value
		}
		return "";
	}

	public String getDeviceDid() {
		return deviceInfo.did;
	}

	public String getClientId() {
		return SdkConfig.clientId;
	}

	/**
	 * 保存ID
	 * @param id  id
	 * @param appKey appKey
	 */
	public void saveId(String id, String appKey) {
		id = encryptValue(id, appKey);
		String[] allFiles = getAllFilePaths();
		for (String file : allFiles) {
			writeFile(file, id);
		}
	} 

	/**
	 * 保存ID 保存到全部文件
	 * @param id 新ID
	 */
	@SuppressLint("DefaultLocale")
	void saveIdToAll(String id) {
		id = ""+id;
		id = SignUtils.encrypt(id, ".");

		for (String file : getAllReversedPaths()) {
			writeFile(file, id);
		}
	}

	/**
	 * 加载
	 * @return String
	 */ 
	public String loadId()  {
		String[] files = getAllReversedPaths();
		for (int i = 0; i < files.length; i++) {
			String id = readFile(files[i]);
			if (isValidValue(id)) {
				id = ""+id;
				id = SignUtils.decrypt(id, ".");
			}
			if (isValidValue(id)) {
				saveIdToAll(id);
				return id;
			}
		}
		return null;
	}

	/**
	 * 读取ID
	 * @return String
	 */
	public String resolveAndSave(String appKey) {
		return resolveId(appKey, true);
	}

	/**
	 * 读取ID
	 * @return String
	 */
	public String readPrimaryId() {
		String id = readFile(getPrimaryFilePath());
		if (isValidValue(id)) {
			id = decryptWithDefaultKey(id);
		}
		return id;
	}

	private static int prefixLength = 7;

	private static int suffixLength = 7;
}
