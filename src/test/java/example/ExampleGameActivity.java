package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.io.PrintStream;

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
    public static final String GAME_KEY = "example-game-key";

    private PrintStream out = System.out;

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public void runJob(String job) {
        switch (job) {
            case "init":
                init();
                break;
            case "login":
                OperateCenter.getInstance().login(this, new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean success, int loginFrom, User user) {
                        out.println("onLoginFinished: " + success + ", " + loginFrom + ", " + user);
                    }
                });
                break;
            case "logout":
                OperateCenter.getInstance().logout();
                break;
            case "update":
                OperateCenter.getInstance().checkUpdate(this, new OperateCenter.OnCheckFinishedListener() {
                    @Override
                    public void onCheckResponse(UpgradeInfo info) {
                        out.println("onCheckResponse: " + info);
                    }
                });
                break;
            case "recharge":
                OperateCenter.getInstance().recharge(this, 6, "order-1", "60元宝", new RechargeController.RechargeResultListener() {
                    @Override
                    public void onRechargeResult(boolean success, int code, String msg) {
                        out.println("onRechargeResult: " + success + ", " + code + ", " + msg);
                    }
                });
                break;
            default:
                out.println("unknown job: " + job);
        }
    }

    private void init() {
        OperateCenterConfig config = new OperateCenterConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setDebugEnabled(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
                .build();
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
