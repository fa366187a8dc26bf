/*
 * A sample host activity that turns a job name into one OperateCenter call and prints each
 * callback to out, so a runner can drive any SDK feature by name and read the result as text.
 * runJob splits an optional argument off after the first colon. init builds the config and
 * registers the global listener, and login and switch share one listener. ExampleGameRun always
 * runs init before the chosen job.
 */
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.io.PrintStream;
import java.util.Arrays;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import app.core.RechargeController;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;

/**
 * The example game: the host's part only. It builds the SDK's config and calls OperateCenter for
 * each job, printing every callback's result.
 */
public class ExampleGameActivity extends Activity {
    /**
     * This game key goes into the config, and ExampleGameRun uses the same constant to set this
     * game's server-side config.
     */
    public static final String GAME_KEY = "example-game-key";

    /**
     * Output defaults to System.out, and setOut lets a caller capture the printed lines.
     */
    private PrintStream out = System.out;

    public void setOut(PrintStream out) {
        this.out = out;
    }

    /** Runs one job; a job may carry an argument after a colon (post:56, username:new-name, code:abc). */
    public void runJob(String job) {
        // The argument is everything after the first colon: for "username:a:b" the argument is
        // "a:b" and the job is "username".
        String arg = job.contains(":") ? job.substring(job.indexOf(':') + 1) : "";
        OperateCenter center = OperateCenter.getInstance();
        // The switch key is the text before the first colon, or the whole job when there is no
        // colon.
        switch (job.contains(":") ? job.substring(0, job.indexOf(':')) : job) {
            case "init":
                init();
                break;
            case "login":
                center.login(this, loginListener);
                break;
            case "switch":
                center.switchAccount(this, loginListener);
                break;
            case "logout":
                center.logout();
                break;
            case "autologin":
                // Turns auto-login on and prints the current login state right away.
                center.setAutoLogin(true);
                out.println("isLogin: " + center.isLogin());
                break;
            case "bindphone":
                center.bindPhone(this, new OperateCenter.OnPhoneBindResultListener() {
                    @Override
                    public void onPhoneBindResult(boolean bound) {
                        out.println("onPhoneBindResult: " + bound);
                    }
                });
                break;
            case "checkphone":
                center.checkPhoneBind(new OperateCenter.OnCheckPhoneBindStateListener() {
                    @Override
                    public void onPhoneBindState(boolean bound) {
                        out.println("onPhoneBindState: " + bound);
                    }
                });
                break;
            case "nameauth":
                center.nameAuth(this, new OperateCenter.NameAuthSuccessListener() {
                    @Override
                    public void onAuthSuccess(int status) {
                        out.println("onAuthSuccess: " + status);
                    }

                    @Override
                    public void onCancel() {
                        out.println("onCancel");
                    }
                });
                break;
            case "quit":
                center.showQuitDialog(this, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean quit) {
                        out.println("onQuitGame: " + quit);
                    }
                });
                break;
            case "update":
            case "download":
            case "install":
                // The case matched the bare name, while these flags compare the whole job string:
                // "update" only checks, "download" also downloads, and "install" downloads and
                // then installs.
                update(!"update".equals(job), "install".equals(job));
                break;
            case "forum":
                center.openForum(this);
                break;
            case "post":
                // Integer.parseInt throws NumberFormatException when the argument is missing or
                // not a number, as for a plain "post".
                center.openPostDetail(this, Integer.parseInt(arg));
                break;
            case "gamedetail":
                center.openGameDetail(this);
                break;
            case "username":
                center.updateUserName(arg);
                // The user copy is printed after the rename so the new name can be checked.
                out.println("getUserCopy: " + center.getUserCopy());
                break;
            case "code":
                out.println("isCodeValid: " + center.isCodeValid(arg));
                break;
            case "accounts":
                out.println("getAccountNames: " + Arrays.toString(center.getAccountNames()));
                break;
            case "user":
                out.println("isLogin: " + center.isLogin() + ", getUserCopy: " + center.getUserCopy());
                break;
            case "recharge":
                // The order id and item text are fixed, and the listener prints success, code and
                // message on one line.
                center.recharge(this, 6, "order-1", "60元宝", new RechargeController.RechargeResultListener() {
                    @Override
                    public void onRechargeResult(boolean success, int code, String msg) {
                        out.println("onRechargeResult: " + success + ", " + code + ", " + msg);
                    }
                });
                break;
            // An unknown name is printed, not thrown, so a run with a wrong job still finishes.
            default:
                out.println("unknown job: " + job);
        }
    }

    /**
     * One listener serves both login and switch, so their results print in the same format.
     */
    private final OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean success, int loginFrom, User user) {
            out.println("onLoginFinished: " + success + ", " + loginFrom + ", " + user);
        }
    };

    /** Checks for a new version; then downloads it, and installs it once downloaded. */
    private void update(final boolean download, final boolean install) {
        OperateCenter.getInstance().checkUpdate(this, new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo info) {
                out.println("onCheckResponse: " + info);
                // Download starts only inside the check response, after it has been printed,
                // whatever info holds.
                if (download) {
                    OperateCenter.getInstance().downloadApk(new OperateCenter.OnDownloadListener() {
                        @Override
                        public void onDownloadStart() {
                            out.println("onDownloadStart");
                        }

                        @Override
                        public void onDownloadProgress(long downloaded, long total) {
                            out.println("onDownloadProgress: " + downloaded + "/" + total);
                        }

                        @Override
                        public void onDownloadSuccess() {
                            out.println("onDownloadSuccess");
                            // Install runs only from the success callback, so it never starts on a
                            // failed or unfinished download.
                            if (install) {
                                OperateCenter.getInstance().installApk();
                            }
                        }

                        @Override
                        public void onDownloadFail(int code, String msg) {
                            out.println("onDownloadFail: " + code + ", " + msg);
                        }
                    });
                }
            }
        });
    }

    private void init() {
        // Landscape orientation, a left-side floating window and debug off are fixed choices of
        // this sample.
        OperateCenterConfig config = new OperateCenterConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setDebugEnabled(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
                .build();
        // onUserAccountLogout and onSwitchUserAccountFinished report account changes after init,
        // so their lines may appear while other jobs run.
        OperateCenter.getInstance().init(this, config, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                out.println("onInitFinished: " + isLogin + ", " + user);
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter, int code) {
                out.println("onUserAccountLogout: " + fromUserCenter + ", " + code);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
                out.println("onSwitchUserAccountFinished: " + fromUserCenter + ", " + user);
            }
        });
    }
}
