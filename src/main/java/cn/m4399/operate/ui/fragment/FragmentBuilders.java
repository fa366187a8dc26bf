/*
 * Builders for what the user centre opens from an entry. DialogBuilder gathers the entry's
 * settings with chained setters, and show picks exactly one outcome: an in-app action, a web page,
 * or a download prompt. openPage decides where a web page goes by the kind of context it was
 * given.
 */
package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.PopupDialogs;

/**
 * Builders of the pages the user centre opens.
 */
public class FragmentBuilders {

    /**
     * Opens an entry of the user centre: the action in the app that handles it when there is one
     * (the account switch for a result, request code 6666, to the activity), else the URL as a
     * web page (a page of the user centre when called from it, else a CustomWebActivity), else
     * the picture prompt (image and message) to download the game-center app.
     */
    public static class DialogBuilder {
        /**
         * Also decides how things are started: an Activity starts them in its own task, any other
         * context needs a new task.
         */
        private final Context context;
        // The kind of entry (e.g. 13 game circle, 15 common problems); opened alike.
        private int type;
        /**
         * Only positive ids are reported; the default 0 reports nothing.
         */
        private int eventId;
        private String title;
        private String url;
        private String action;
        private int image;
        private String message;
        private boolean switchUser;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public DialogBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DialogBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public DialogBuilder setImage(int image) {
            this.image = image;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setSwitchUser(boolean switchUser) {
            this.switchUser = switchUser;
            return this;
        }

        public void show() {
            // With no context there is nothing to start from, so show does nothing, not even the
            // event report.
            if (context == null) {
                return;
            }
            if (eventId > 0) {
                EventStatistics.reportEvent(eventId);
            }

            // An action wins over a URL when both are set, but only when WebPageHelper accepts it;
            // otherwise the URL is tried next.
            if (!TextUtils.isEmpty(action) && WebPageHelper.canHandleAction(action)) {
                Intent intent = new Intent(action);
                if (switchUser && context instanceof Activity) {
                    // UserCenterActivity reads the switched account from this result.
                    ((Activity) context).startActivityForResult(intent, 6666);
                } else {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(url)) {
                openPage(url, title);
            } else if (!TextUtils.isEmpty(message)) {
                // Shown only when there is neither a usable action nor a URL; with none of the
                // three set, show only reports the event.
                PopupDialogs.showDownloadPrompt(context, image, message, new PopupDialogs.ConfirmCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            // The download page opens with no title.
                            openPage(ApiConfig.gameBoxDownloadUrl, null);
                        }
                    }
                });
            }
        }

        private void openPage(String pageUrl, String pageTitle) {
            // Inside the user centre the page replaces the current fragment instead of starting a
            // new activity.
            if (context instanceof UserCenterActivity) {
                UserCenterActivity activity = (UserCenterActivity) context;
                CustomWebFragment page = activity.createWebFragment(pageUrl, pageTitle);
                // Null while another page is open.
                if (page != null) {
                    WebPageHelper.replaceFragment(activity, page);
                }
                return;
            }
            Intent intent = new Intent(context, CustomWebActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // CustomWebActivity reads the URL and title from these extras.
            intent.putExtra("custom.web.url", pageUrl);
            intent.putExtra("custom.web.title", pageTitle);
            context.startActivity(intent);
        }
    }
}
