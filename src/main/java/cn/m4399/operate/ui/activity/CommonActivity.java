package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Hosts one page: the fragment whose class name is the extra "fragment_class". A page that set a
 * FinishListener decides what the back key does.
 */
public class CommonActivity extends FragmentActivity {
    private FinishListener finishListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        setContentView(ResourceHelper.getLayoutId("m4399_ope_activity_common"));

        String fragmentClass = getIntent().getStringExtra("fragment_class");
        if (TextUtils.isEmpty(fragmentClass)) {
            finish();
            return;
        }
        // After a restore the framework has put the page back already.
        if (savedInstanceState == null) {
            Fragment page = Fragment.instantiate(this, fragmentClass);
            getSupportFragmentManager().beginTransaction()
                    .replace(ResourceHelper.getIdId("framelayout"), page)
                    .commitAllowingStateLoss();
        }
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void onBackPressed() {
        if (finishListener != null) {
            finishListener.finishIfNeeded();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A page that decides itself whether leaving finishes the activity.
     */
    public interface FinishListener {
        void finishIfNeeded();
    }
}
