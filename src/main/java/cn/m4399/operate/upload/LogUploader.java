/*
 * Finds the SDK's crash log files in CrashHandler's log directory and sends each one to the report
 * URL through FileUploader. A file is deleted only after its upload reports success, so failed
 * logs stay for the next call.
 */
package cn.m4399.operate.upload;

import android.util.Log;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.util.CrashHandler;
import cn.m4399.operate.util.FileUploader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class LogUploader {

	public void uploadLogs() {
		File logDir = new File(CrashHandler.getLogDir());
		if (!logDir.exists()) {
			Log.d("uploadLogFile ", "no error logDir");
			return;
		}
		File[] logs = logDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only non-empty .txt files whose names start with m4399OperateSDK are sent.
				return file.getName().startsWith("m4399OperateSDK")
						&& file.getName().endsWith(".txt")
						&& file.length() > 0;
			}
		});
		// null when the path cannot be listed (a plain file, or no right to read it)
		if (logs == null) {
			return;
		}
		for (File log : logs) {
			// A FileNotFoundException for one file is printed, and the loop moves on to the rest.
			try {
				uploadFile(log);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void uploadFile(final File file) throws FileNotFoundException {
		new FileUploader(ApiConfig.reportIndexUrl,
				file, new FileUploader.UploadCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						Log.d("uploadLogFile ", "onSuccess" + result.toString());
						file.delete();
					}

					@Override
					public void onFailure() {
						Log.d("uploadLogFile ", "onFalure");
					}
				});
	}
}
