package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.fragment.BaseWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Shows one web page: extras "custom.web.url" and "custom.web.title". Closing the page, or
 * backing out of its first page, finishes the activity.
 */
public class CustomWebActivity extends FragmentActivity {
    private CustomWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        setContentView(ResourceHelper.getLayoutId("m4399_ope_activity_common"));

        webFragment = createPage();
        webFragment.setContainerId(ResourceHelper.getIdId("framelayout"));
        webFragment.setWebClient(new BaseWebClient() {
            @Override
            public void onClose(CustomWebFragment fragment) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceHelper.getIdId("framelayout"), webFragment)
                .commitAllowingStateLoss();
    }

    /** The page shown: the intent's title and URL. */
    protected CustomWebFragment createPage() {
        CustomWebFragment page = new CustomWebFragment();
        page.setTitle(getIntent().getStringExtra("custom.web.title"));
        page.setUrl(getIntent().getStringExtra("custom.web.url"));
        return page;
    }

    @Override
    public void onBackPressed() {
        webFragment.goBack();
    }
}
