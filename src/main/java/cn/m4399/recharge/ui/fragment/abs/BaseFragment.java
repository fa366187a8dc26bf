/*
 * Abstract base for the recharge pages. It resolves resources by name, binds the shared close and
 * hotline clicks, and gives each page a navigator for page changes. navigator starts as a no-op
 * implementation and is replaced in onAttach when the host activity implements PageNavigator. On
 * create, initData runs only if the SDK context and settings are loaded. onActivityCreated either
 * shows a toast and finishes the activity when they are not loaded, or binds clicks. findView, and
 * so bindClicks, dereferences rootView, so subclasses must set it before onActivityCreated.
 */
package cn.m4399.recharge.ui.fragment.abs;

import app.core.RechargeSettings;
import app.core.pay.SdkContext;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Contract between a page and its host; RechargeActivity implements it with a fragment back
     * stack keyed by page ids.
     */
    public interface PageNavigator {
        int getCurrentPage();

        void setCurrentPage(int page);

        void navigateTo(int page);

        /**
         * Add fragment in fragment-stack also show and add animation
         */
        void pushFragment(BaseFragment frag, int page);

        void pushResultFragment(BaseFragment newFragment, int newPage);

        /**
         * Indicate whether we can go back to show last fragment
         */
        boolean canGoBack();
    }

    /**
     * Fallback used until onAttach finds a navigator host: it reports page 0, forbids going back
     * and ignores every navigation call.
     */
    protected PageNavigator navigator = new PageNavigator() {
        @Override
        public int getCurrentPage() {
            return 0;
        }

        @Override
        public void setCurrentPage(int page) {
        }

        @Override
        public void navigateTo(int page) {
        }

        @Override
        public void pushFragment(BaseFragment frag, int page) {
        }

        @Override
        public void pushResultFragment(BaseFragment newFragment, int newPage) {
        }

        @Override
        public boolean canGoBack() {
            return false;
        }
    };
    /**
     * Order data used by the page; TypeFragment fills it in initData.
     */
    protected PayOrder order;
    protected View rootView;
    protected RechargeNavBarView navBar;
    /**
     * Zero means no pay click has been accepted yet on this fragment instance.
     */
    protected long lastClickTime = 0;

    /**
     * The helpers below only fix the resource type passed to ResourceHelper.getIdentifier.
     */
    public static int getResourceId(String resName, String type) {
        return ResourceHelper.getIdentifier(resName, type);
    }

    static public int getStringId(String resName) {
        return getResourceId(resName, "string");
    }

    public static String getStringRes(String resName) {
        return ResourceHelper.getString(resName);
    }

    static public int getLayoutId(String resName) {
        return getResourceId(resName, "layout");
    }

    static public int getDrawableId(String resName) {
        return getResourceId(resName, "drawable");
    }

    static public int getViewId(String resName) {
        return getResourceId(resName, "id");
    }

    static public int getColorId(String resName) {
        return getResourceId(resName, "color");
    }

    static public int getStyleId(String resName) {
        return getResourceId(resName, "style");
    }

    /**
     * Same readiness test as the activity's isPayReady, but without logging.
     */
    private boolean isSdkReady() {
        final SdkContext impl = SdkContext.getInstance();
        final RechargeSettings payOptSp = RechargeSettings.getInstance();
        // Fail when config has not yet been fetched
        return impl != null
                && SdkContext.getInstance() != null
                && payOptSp != null
                && payOptSp.hasSettings();
    }

    /**
     * 打电话
     */
    private void callPhone(String number) {
        Uri uri = Uri.parse("tel:" + number);
        // ACTION_CALL places the call directly rather than opening the dialer, which Android
        // allows only with the CALL_PHONE permission.
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        it.setData(uri);
        startActivity(it);
    }

    /**
     * Initializes fragment data, called from onCreate when the SDK is ready
     */
    protected abstract void initData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData is skipped when not ready; onActivityCreated then finishes the activity before
        // any view binding.
        if (isSdkReady()) {
            initData();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a PageNavigator keeps the no-op navigator, so getPage returns 0.
        if (activity instanceof PageNavigator)
            navigator = (PageNavigator) activity;
    }

    /**
     * 绑定点击事件
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No click listeners are bound once the activity is finished or about to finish.
        if (!finishIfInvalid()) {
            bindClicks();
        }
    }

    /**
     * Finishes the activity when the SDK is no longer ready; returns true when the caller should stop
     */
    protected boolean finishIfInvalid() {
        boolean shouldReturn = false;
        // Return when the activity is already finished
        if (ActivityStateChecker.isActivityFinished(getActivity()))
            shouldReturn = true;
            // Check SDK state
        else if (!isSdkReady()) {
            ToastUtils.showToast(getActivity(), "页面已过期");
            // Activity finished, return true
            getActivity().finish();
            shouldReturn = true;
        }

        return shouldReturn;
    }

    /**
     * Binds the common clicks, sub-classes may override it and call super
     */
    protected void bindClicks() {
        // Close
        LinearLayout closeView = (LinearLayout) this.findView("sdk_cancel");
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing the host runs RechargeActivity.finish, which reports a
                    // cancellation.
                    closeActivity();
                }
            });
        }

        // Phone
        TextView telephone = (TextView) findView("sdk_telephone");
        if (null != telephone) {
            telephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tvTel = (TextView) v;
                    // The number is read from the view's text at click time, so it follows
                    // whatever the hotline view shows.
                    String num = tvTel.getText().toString();
                    showCallDialog(num);
                }
            });
        }
    }

    /**
     * Returns the navigator's page at call time, not a value stored in this fragment.
     */
    public final int getPage() {
        return this.navigator.getCurrentPage();
    }

    /**
     * 弹出是否需要拨打电话的对话框<br>
     * 点击确定拨打电话<br>
     * 点击取消退出对话框
     */
    protected void showCallDialog(String telnum) {
        // Copied into a final local so the positive-button listener can use it.
        final String number = telnum;
        ViewGroup vgCallDialog = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                ResourceHelper.getLayoutId("m4399_rec_dialog_ask_phone"), null);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(vgCallDialog).setNegativeButton(getStringRes("m4399_rec_call_cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getStringRes("m4399_rec_call_ok"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callPhone(number);
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    protected boolean hasPayInfo() {
        // Reads the shared PayOrder singleton, not this fragment's order; true when the product
        // name is non-empty.
        return !StringUtils.isEmpty(PayOrder.getInstance().getProductName());
    }

    /**
     * 弹出使用说明的对话框
     */
    protected void showInstruction(String title, String message) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                ResourceHelper.getLayoutId("m4399_rec_dialog_instruction"), null);
        TextView tvIns = (TextView) view.findViewById(getViewId("instruction"));
        if (tvIns != null) {
            // The message goes through StringUtils.formatText before display.
            tvIns.setText(StringUtils.formatText(message));
        }
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(view).setTitle(title).setNegativeButton(
                getStringRes("m4399_rec_ins_close"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    public void closeActivity() {
        getActivity().finish();
    }

    /**
     * 防抖动，一次交易请求间隔时间不少于 2.5s
     */
    protected boolean checkNotTooFrequent() {
        long now = System.currentTimeMillis();

        // Check clicks
        if (lastClickTime == 0) {
            // The first time
            lastClickTime = now;
            return true;
        }

        if (now - lastClickTime > 2500) {
            lastClickTime = now;

            return true;
        }

        Toast.makeText(getActivity(), getStringRes("m4399_rec_too_frequent_pay"),
                Toast.LENGTH_LONG).show();

        return false;
    }

    protected View findView(String resName) {
        // Resolves the id by name on each call and returns null when the layout lacks that view.
        return rootView.findViewById(getViewId(resName));
    }

    /**
     * 通用错误提示
     */
    protected String getResultMessage(int code) {
        return PayResult.messageFor(code);
    }
}
