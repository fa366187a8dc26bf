package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.io.PrintStream;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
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
            case "logout":
                OperateCenter.getInstance().logout();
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
