/*
 * Receives the result of a balance fetch started by loadBalanceWithRetry and updates the bar.
 * Nothing happens once its activity is gone; success shows the balance, and failure swaps in a
 * refresh prompt whose retry reuses the stored credentials.
 */
package cn.m4399.recharge.ui.widget;

class BalanceCallback implements InquiryBar.ResultCallback {
    final InquiryBar bar;
    final String uid;
    final String token;
    final String gameUnion;

    BalanceCallback(InquiryBar bar,
                    String uid, String token,
                    String gameUnion) {
        this.bar = bar;
        this.uid = uid;
        this.token = token;
        this.gameUnion = gameUnion;
    }

    @Override
    public void onResult(boolean succeed, String msg, String data) {
        if (bar.isActivityGone()) {
            return;
        }
        if (succeed) {
            bar.setYoubiBalance(data.replace(".00", ""));
        } else {
            bar.setRefreshText(new RetryAction(this));
        }
    }
}
