/*
 * Shows a game-circle block with a clickable title and two lists, one of forum posts and one of
 * questions, filled from the forums_list and qa_list arrays of a JSON object. setCircleInfo stores
 * the circle action and web address. bindData parses the arrays, attaches one adapter per list and
 * sets visibility, and updateData later pushes freshly parsed lists into the same adapters. A list
 * item click reports an event, clears the item's red dot and opens the post, using a router intent
 * when some app handles it or a dialog otherwise; it then sends a signed request that records the
 * visit. A title click opens a circle dialog when an action or address is set.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.device.RequestSigner;
import cn.m4399.operate.model.GameAssistInfo;
import cn.m4399.operate.model.TopicItem;
import cn.m4399.operate.ui.fragment.FragmentBuilders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏圈整合控件
 */
public class GameCircleView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView;
    private ListView4ScrollView dynamicList;
    private ListView4ScrollView questionList;
    private ItemAdapter forumAdapter;
    private ItemAdapter qaAdapter;

    /**
     * These are the same list objects the adapters hold, so a position from onItemClick indexes
     * the row that was shown.
     */
    private List<TopicItem> forumItems;
    private List<TopicItem> qaItems;

    /**
     * Both are filled by setCircleInfo. circleAction alone decides visibility in bindData, while
     * the title click needs only one of the two.
     */
    private String circleAction;
    private String circleUrl;

    public LinearLayout titleLayout;


    public GameCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        bindListeners();
    }

    private void initViews(Context context) {
        // Inflated with this view as the root, so the layout's children attach here and rootView
        // is this view itself.
        rootView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("m4399_ope_game_circle"), this);
        dynamicList = (ListView4ScrollView) rootView.findViewById(ResourceHelper.getIdId("dynamic_lv"));
        questionList = (ListView4ScrollView) rootView.findViewById(ResourceHelper.getIdId("question_lv"));
        titleLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getIdId("circle_title"));
    }

    private void bindListeners() {

        titleLayout.setOnClickListener(this);

        dynamicList.setOnItemClickListener(this);
        questionList.setOnItemClickListener(this);
    }

    private void setData(JSONObject jsonObject) {

        // optJSONArray gives null for a missing or non-array key, and that result goes to
        // parseList as is.
        forumItems = TopicItem.parseList(jsonObject.optJSONArray("forums_list"));
        qaItems = TopicItem.parseList(jsonObject.optJSONArray("qa_list"));
    }

    private void refreshForumList() {

        // The adapters exist only after bindData, so an updateData call before it only stores the
        // lists.
        if (forumAdapter != null) {
            forumAdapter.setItems(forumItems);
            forumAdapter.notifyDataSetChanged();
        }
    }

    private void refreshQaList() {
        if (qaAdapter != null) {
            qaAdapter.setItems(qaItems);
            qaAdapter.notifyDataSetChanged();
        }
    }

    private void openItemAndRecord(TopicItem item) {
        //跳转到帖子详情
        if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ROUTER")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl", "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id", item.getTid());
            intent.putExtra("intent.extra.gamehub.forums.id", StringUtils.toInt(DeviceManager.getInstance().getGameInfo().getForumId(), 0));
            this.getContext().startActivity(intent);
        } else {
            showPostDialog(item);
        }

        //记录点击事件
        AsyncHttpClient client = new PayHttpClient();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("uid", DeviceManager.getInstance().getUserInfo().getUid());
        hashMap.put("forum_id", item.getTid() + "");
        client.get(ApiConfig.visitHistoryUrl, RequestSigner.buildSignedParams(hashMap, ApiConfig.visitHistoryUrl), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success here means a code of 200 in the JSON body; an HTTP success with any
                // other code is logged as a failure.
                if (response.optInt("code") == 200) {
                    Logger.logVerbose("record item click dynamic or question successfully");
                } else {
                    Logger.logVerbose("record item click dynamic or question failure");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose("record item click dynamic or question failure");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose("record item click dynamic or question failure");
            }
        });
    }

    /**
     * Used when no app handles the router action: a circle dialog that loads the post's URL.
     */
    private void showPostDialog(TopicItem item) {
        new FragmentBuilders.DialogBuilder(getContext())
                .setUrl(item.getUrl())
                .setTitle(ResourceHelper.getString("m4399_ope_index_game_circle"))
                .setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_game_circle"))
                .setMessage(ResourceHelper.getString("m4399_ope_pop_game_circle_msg"))
                .show();
    }

    /**
     * 初次加载数据
     */
    public void bindData(JSONObject jsonObject) {
        //load data
        setData(jsonObject);

        // Each call builds new adapters over the freshly parsed lists.
        forumAdapter = new RecommendAdapter(forumItems);
        qaAdapter = new QuestionAdapter(qaItems);

        // Attached even when a list is empty at first load, so items that updateData brings later
        // show.
        dynamicList.setAdapter(forumAdapter);
        questionList.setAdapter(qaAdapter);

        // Visibility depends only on circleAction. setCircleInfo must run before bindData, or the
        // view stays hidden.
        this.setVisibility(TextUtils.isEmpty(circleAction) ? View.GONE : View.VISIBLE);
    }

    /**
     * 刷新数据
     */
    public void updateData(JSONObject jsonObject) {

        // Replaces both lists and pushes them into the existing adapters; visibility and circle
        // info stay as bindData and setCircleInfo left them.
        setData(jsonObject);

        refreshForumList();
        refreshQaList();
    }

    /**
     * Must run before bindData for the view to show; it only stores the two values and does not
     * change visibility.
     */
    public void setCircleInfo(GameAssistInfo gameAssistInfo) {
        circleAction = gameAssistInfo.getGameCircleAction();
        circleUrl = gameAssistInfo.getGameCircleWap();
    }

    /**
     * Row logic shared by both lists; the subclasses supply only the label background and the
     * label text.
     */
    private abstract class ItemAdapter extends BaseAdapter {

        private List<TopicItem> items;

        public ItemAdapter(List<TopicItem> items) {
            this.items = items;
        }

        protected void setItems(List<TopicItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Rows come straight from the current list. setItems swaps the reference, so a change
            // to a TopicItem, such as a cleared red dot, shows on the next refresh.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the item; the click handler indexes the lists
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call. The dot is set to visible or gone every time, so
            // each row shows only its own item's state.
            TopicItem item = items.get(position);

            View view = LayoutInflater.from(GameCircleView.this.getContext()).inflate(ResourceHelper.getLayoutId("m4399_ope_dynamic_question_item"), null);
            TextView labelTv = (TextView) view.findViewById(ResourceHelper.getIdId("label_tv"));
            TextView titleTv = (TextView) view.findViewById(ResourceHelper.getIdId("title_tv"));
            LinearLayout notice = (LinearLayout) view.findViewById(ResourceHelper.getIdId("index_circle_dot"));

            if (item.isReddot()) {
                notice.setVisibility(View.VISIBLE);
            } else {
                notice.setVisibility(View.GONE);
            }

            titleTv.setText(item.getSubject());
            labelTv.setBackgroundResource(getLabelBackground());
            labelTv.setText(getLabelText());
            return view;
        }

        protected abstract int getLabelBackground();

        protected abstract String getLabelText();
    }

    /**
     * Labels forum rows with the single character 荐 on its own background drawable.
     */
    public class RecommendAdapter extends ItemAdapter {

        public RecommendAdapter(List<TopicItem> items) {
            super(items);
        }

        @Override
        protected int getLabelBackground() {
            return ResourceHelper.getDrawableId("m4399_ope_question_item_label_bg");
        }

        @Override
        protected String getLabelText() {
            return "荐";
        }
    }

    /**
     * Labels question rows with the single character 问 on its own background drawable.
     */
    private class QuestionAdapter extends ItemAdapter {
        public QuestionAdapter(List<TopicItem> items) {
            super(items);
        }

        @Override
        protected int getLabelBackground() {
            return ResourceHelper.getDrawableId("m4399_ope_dynamic_item_label_bg");
        }

        @Override
        protected String getLabelText() {
            return "问";
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The two lists are told apart by the parent's id. Event 33 or 34 is reported, then the
        // dot is cleared and the list refreshed before the post opens, so the dot is already gone
        // when the user comes back.
        if (parent.getId() == ResourceHelper.getIdId("dynamic_lv")) {
            EventStatistics.reportEvent(33);
            forumItems.get(position).setReddot(false);
            refreshForumList();
            openItemAndRecord(forumItems.get(position));
        } else if (parent.getId() == ResourceHelper.getIdId("question_lv")) {
            EventStatistics.reportEvent(34);
            qaItems.get(position).setReddot(false);
            refreshQaList();
            openItemAndRecord(qaItems.get(position));
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == ResourceHelper.getIdId("circle_title")) {
            // There is nothing to open when both values are empty; otherwise the dialog gets both
            // of them along with event id 29.
            if (TextUtils.isEmpty(circleAction) && TextUtils.isEmpty(circleUrl)) {
                return;
            }

            new FragmentBuilders.DialogBuilder(GameCircleView.this.getContext())
                    .setAction(circleAction)
                    .setUrl(circleUrl)
                    .setTitle(ResourceHelper.getString("m4399_ope_index_game_circle"))
                    .setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_game_circle"))
                    .setMessage(ResourceHelper.getString("m4399_ope_pop_game_circle_msg"))
                    .setEventId(29)
                    .show();
        }
    }
}
