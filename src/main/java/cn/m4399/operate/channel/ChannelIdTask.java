/*
 * Reads a channel id out of the installed APK off the main thread and stores it on the shared game
 * info. doInBackground opens the app's own source APK as a zip and looks for the first empty
 * directory entry whose name contains "assets/m4399". It keeps the text of that name between the
 * first underscore and the last slash. onPostExecute then hands that string to the game info; it
 * is empty if nothing matched or the zip could not be read.
 */
package cn.m4399.operate.channel;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import cn.m4399.operate.device.DeviceManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelIdTask extends AsyncTask<String, Integer, String> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		String channelID = "";
		try {
			ApplicationInfo ai = DeviceManager.getInstance().getContext()
					.getApplicationInfo();
			if (ai != null) {
				String sourceDir = ai.sourceDir;
				ZipFile zipfile = new ZipFile(sourceDir);
				Enumeration<?> entries = zipfile.entries();
				// 渠道号取自 APK 中 assets/m4399 开头的空目录名
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String entryName = entry.getName();
					if (entry.isDirectory()
							&& entry.getSize() == 0
							&& entryName.contains("assets/m4399")) {
						// For an entry named "assets/m4399_abc/" this cuts from just after the
						// underscore to the trailing slash, giving "abc".
						channelID = entryName.substring(
								entryName.indexOf('_') + 1,
								entryName.lastIndexOf("/"));
						break;
					}
				}
				zipfile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return channelID;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		DeviceManager.getInstance().getGameInfo().setChannelId(result);
	}
}
