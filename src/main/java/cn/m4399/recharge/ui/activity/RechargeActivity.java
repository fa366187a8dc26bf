/*
 * Hosts the recharge pages as fragments in one container and serves as their page navigator.
 * onCreate finishes at once unless the SDK context and recharge settings are loaded; otherwise it
 * inflates the layout and shows the main page, preselecting the page id from the intent. Every
 * page change goes through switchFragment with a bitmask. Bit 1 clears the back stack, bit 2
 * records the current page on both the fragment back stack and backStackPages, and bit 4 adds an
 * open transition. Result pages pushed after onSaveInstanceState wait in pendingPages until
 * onResumeFragments, and every finish() reports a cancellation through notifyPayCancelled.
 */
package cn.m4399.recharge.ui.activity;

import app.core.RechargeController;
import app.core.RechargeSettings;
import app.core.pay.LaunchHistory;
import app.core.pay.SdkContext;
import app.sdk.core.ui.page.factory.FragmentFactory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PendingPage;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.Stack;

public class RechargeActivity extends FragmentActivity implements BaseFragment.PageNavigator {
    /**
     * Starts true and becomes false on the first back press that is handled; canGoBack returns it.
     */
    private boolean allowBack = true;
    /**
     * True from onSaveInstanceState until the next onResumeFragments; pushResultFragment queues
     * pages instead of switching while it is set.
     */
    private boolean stateSaved = false;

    /**
     * Id of the page on screen; switchFragment pushes it to backStackPages before overwriting it,
     * and onBackPressed restores it.
     */
    private int currentPage;
    private int containerId;
    /**
     * Set when the last fragment switched in is a SmsTimerFragment; while true the back key does
     * nothing.
     */
    private boolean inSmsTimer;
    /**
     * Holds one page id per addToBackStack call, so popping it after a back press keeps
     * currentPage in step with the fragment manager.
     */
    private Stack<Integer> backStackPages;
    /**
     * Result pages that could not be committed yet; only the most recently added one is shown on
     * the next resume.
     */
    private Stack<PendingPage> pendingPages;

    /**
     * True only when both singletons exist and the settings have been loaded; the loaded settings
     * are logged on success.
     */
    private boolean isPayReady() {
        SdkContext impl = SdkContext.getInstance();
        RechargeSettings payOptSp = RechargeSettings.getInstance();

        // Fail when config has not yet been fetched
        if (impl != null
                && SdkContext.getInstance() != null
                && payOptSp != null && payOptSp.hasSettings()) {
            Logger.logVerbose(payOptSp.toString());
            return true;
        }
        return false;
    }

    private void showMainFragment(int defaultPage) {
        MainFragment mainFragment;

        mainFragment = new MainFragment();
        // The main page preselects the channel of this page id (the "dId" extra).
        Bundle args = new Bundle();
        args.putInt("dId", defaultPage);
        mainFragment.setArguments(args);
        // Mask 1 clears the back stack without a transition or a back-stack entry, so back from
        // the main page leaves the activity; currentPage becomes 67.
        switchFragment(mainFragment, 67,
                1);
    }

    private void notifyPayCancelled() {
        // Notify the result listener that payment was cancelled
        if (!LaunchHistory.isEnabled() && RechargeController.resultListener != null) {
            // The message for code 6001 comes from PayResult and is sent with success false.
            String msg = PayResult.messageFor(6001);
            RechargeController.resultListener
                    .onRechargeResult(false, 6001, msg);
        }
    }

    private void showPage(int newPage, int type) {
        // If the factory returns null, switchFragment does nothing and currentPage keeps its old
        // value.
        Fragment fragment = FragmentFactory.createFragment(newPage, this);
        switchFragment(fragment, newPage, type);
    }

    /**
     * Order matters: the old currentPage is recorded before it is replaced at the end. Example:
     * mask 6 from page 67 to page 5 gives a transition, a back-stack entry tagged "67", pushes 67
     * onto backStackPages, then sets currentPage to 5.
     */
    private void switchFragment(Fragment newFragment, int newPage, int type) {
        if (newFragment != null) {
            // Clear back stack
            if (shouldClearBackStack(type)) {
                clearBackStack();
            }
            FragmentTransaction fragmentTrans = getSupportFragmentManager()
                    .beginTransaction();

            // Add transition animation
            if (needsTransition(type)) {
                fragmentTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }

            // Commit transaction
            fragmentTrans.replace(containerId, newFragment);
            if (shouldAddToBackStack(type)) {
                fragmentTrans.addToBackStack(String.valueOf(currentPage));
                backStackPages.add(currentPage);
            }
            // This commit does not throw after state is saved, but the transaction can be lost if
            // the activity is later restored.
            fragmentTrans.commitAllowingStateLoss();
            currentPage = newPage;

            // Figure out if in smsTimerFragment
            if (newFragment instanceof SmsTimerFragment) {
                inSmsTimer = true;
            } else {
                inSmsTimer = false;
            }
        }
    }

    /**
     * popBackStack is only queued, so the entry count stays fixed during the loop and one pop is
     * queued per entry.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int index = 0; index < fm.getBackStackEntryCount(); index++) {
            fm.popBackStack();
        }
    }

    // Mask bits: 1 clears the back stack, 2 adds to the back stack, 4 adds a transition
    private boolean shouldClearBackStack(int mask) {
        return (mask & 1) == 1;
    }

    private boolean shouldAddToBackStack(int mask) {
        return (mask & 2) == 2;
    }

    private boolean needsTransition(int mask) {
        return (mask & 4) == 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stacks are created before any early return so the back and resume callbacks never
        // see null stacks.
        backStackPages = new Stack<Integer>();
        pendingPages = new Stack<PendingPage>();
        super.onCreate(savedInstanceState);
        if (ActivityStateChecker.isActivityFinished(this))
            return;

        // Adapt orientation
        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());

        // Finish this activity when pay not ready
        if (!isPayReady()) {
            Logger.logVerbose("PayContext is not ready , I will finish this activity");
            // super.finish() skips this class's finish(), so no cancellation is reported when the
            // SDK was never ready.
            super.finish();
            return;
        }

        // Get id to show fragment
        containerId = ResourceHelper.getIdId("frag_content");
        // Set rootView
        setContentView(ResourceHelper.getLayoutId("m4399_rec_page_pay_activity"));

        // Show main fragment
        int defaultPage = getIntent().getIntExtra("dId",
                67);

        showMainFragment(defaultPage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Press back key to handle fragment transaction
     */
    @Override
    public void onBackPressed() {
        if (!inSmsTimer) {
            allowBack = false;
            // With an empty back stack the default handling finishes the activity, which runs
            // finish() and reports the cancellation.
            super.onBackPressed();

            // Get last page from stack
            if (!backStackPages.isEmpty()) {
                currentPage = backStackPages.pop();
            }
        }
    }

    @Override
    public void finish() {
        notifyPayCancelled();
        super.finish();
    }

    /**
     * Resume pending fragment transaction
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Logger.logVerbose("onResumeFragments: " + stateSaved);
        stateSaved = false;
        PendingPage pendingPage;
        if (!pendingPages.isEmpty()) {
            // Mask 1 below replaces the whole back stack with the pending result page.
            pendingPage = pendingPages.pop();
            if (pendingPage != null) {
                switchFragment(pendingPage.getFragment(),
                        pendingPage.getPage(), 1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logVerbose("onSaveInstanceState: " + stateSaved);
        super.onSaveInstanceState(outState);
        // Set after the framework has saved state, so fragment commits from here on are deferred
        // by pushResultFragment.
        stateSaved = true;
    }

    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    /**
     * Navigate to another page <br>
     * Add it to back stack
     *
     * @param newPage page to showed
     */
    @Override
    public void navigateTo(int newPage) {
        // Asking for the page already shown is ignored, so no duplicate back-stack entry is made.
        if (newPage == currentPage) {
            return;
        }
        showPage(newPage, 4
                | 2);
    }

    @Override
    public void pushFragment(BaseFragment newFragment, int newPage) {
        // Unlike navigateTo, this pushes even when newPage equals currentPage.
        switchFragment(newFragment, newPage, 4
                | 2);
    }

    @Override
    public void pushResultFragment(BaseFragment newFragment, int newPage) {
        Logger.logVerbose("pushResFragment: " + stateSaved);
        if (!stateSaved) {
            // A failed transaction is queued instead of thrown, and it is retried from
            // onResumeFragments.
            try {
                // Do fragment transaction
                switchFragment(newFragment, newPage, 1);
            } catch (Exception e) {
                pendingPages.add(new PendingPage(newFragment, newPage));
            }
        } else {
            pendingPages.add(new PendingPage(newFragment, newPage));
        }
    }

    @Override
    public boolean canGoBack() {
        return allowBack;
    }

}
