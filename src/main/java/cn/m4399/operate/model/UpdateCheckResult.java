/*
 * Turns an update-check reply, or a local error, into a numeric result code and a message, plus a
 * GameUpgradeInfo when the reply carries one, and converts the result to the public UpgradeInfo.
 * The JSON constructor maps the server's code to a local one, and in one case it also clears old
 * update files from the game directory.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.io.File;

import org.json.JSONObject;

public class UpdateCheckResult {
  private int code;
  private String message;
  private GameUpgradeInfo gameUpgradeInfo;

  /**
   * msg is a resource key, resolved to its text through ResourceHelper.
   */
  public UpdateCheckResult(int code, String msg) {
    this.code = code;
    message = ResourceHelper.getString(msg);
  }

  public UpdateCheckResult(String gameDir, JSONObject json) {
    String resultCode = json.optString("code");
    String resultMessage = json.optString("message");
    JSONObject result = json.optJSONObject("result");
    // Server codes map to local ones: "10501" to 0 with old files deleted, "200" to 1 with the
    // result parsed, and "601" to 2. Any other code, including a missing one, gives 17 and a fixed
    // resource message.
    if ("10501".equals(resultCode)) {
      code = 0;
      message = resultMessage;
      deleteOldFiles(gameDir);
    } else if ("200".equals(resultCode)) {
      code = 1;
      message = resultMessage;
      gameUpgradeInfo = new GameUpgradeInfo(gameDir, result);
    } else if ("601".equals(resultCode)) {
      code = 2;
      message = resultMessage;
    } else {
      code = 17;
      message = ResourceHelper.getString("m4399_ope_update_result_check_error");
    }
  }

  /**
   * Deletes only plain files in gameDir ending in .patch, .apk or meta; subdirectories are
   * untouched. A missing path, or one that is not a directory, makes listFiles return null and
   * nothing is deleted.
   */
  private void deleteOldFiles(String gameDir) {
    File dir = new File(gameDir);
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }

    for (int i = 0; i < files.length; i++) {
      File file = files[i];

      if (file.isFile()) {
        String filePath = file.getPath();

        if (filePath.endsWith(".patch") || filePath.endsWith(".apk") || filePath.endsWith("meta")) {
          file.delete();
        }
      }
    }
  }

  public int getCode() {
    return code;
  }

  public GameUpgradeInfo getUpdateInfo() {
    return gameUpgradeInfo;
  }

  /**
   * Without upgrade info, only the code and message are passed on. Otherwise the first size is the
   * patch size for a patch and the full size for a full package, and the full size is passed as
   * well.
   */
  public UpgradeInfo toUpgradeInfo() {
    if (gameUpgradeInfo == null) {
      return new UpgradeInfo(code, message);
    }
    String size = gameUpgradeInfo.isPatch() ? gameUpgradeInfo.getPatchSize() :
        gameUpgradeInfo.getSize();
    boolean compel = gameUpgradeInfo.isCompel();
    boolean haveLocalApk = gameUpgradeInfo.isHaveLocalApk();

    return new UpgradeInfo(
        code, message, gameUpgradeInfo.getPatchType(), gameUpgradeInfo.getVersion(),
        String.valueOf(gameUpgradeInfo.getVersionCode()), gameUpgradeInfo.getUpdateInfo(),
        gameUpgradeInfo.getDateline(), size, gameUpgradeInfo.getSize(), compel, haveLocalApk);
  }

  @Override
  public String toString() {
    return "CheckApkResult: [ " + code + ", " + message + ", " + gameUpgradeInfo + "]";
  }
}
