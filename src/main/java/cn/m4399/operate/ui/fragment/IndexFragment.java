/*
 * Builds the user-center home page by inflating one layout and wiring a header, a nav bar, a tool
 * grid and two grids for videos and recommended games. It then posts one request with device
 * parameters, and the result fills those grids, the header extras and the circle view. Clicks are
 * routed by view id to dialogs built by FragmentBuilders.DialogBuilder, a web activity or a coupon
 * list fragment. With no network, or on result codes 5 or 2, the "framelayout" container is
 * replaced by a NetworkFragment whose target is this fragment, so a retry there puts this page
 * back. After a successful load the inflated view is kept and returned as is when the view is
 * created again.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.base.ui.PageController;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.ApiRequester;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.model.DownloadItem;
import cn.m4399.operate.model.GameAssistInfo;
import cn.m4399.operate.model.IndexEntry;
import cn.m4399.operate.model.LinkItem;
import cn.m4399.operate.screenshot.ScreenshotSaver;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.GameAdapter;
import cn.m4399.operate.ui.widget.GameCircleView;
import cn.m4399.operate.ui.widget.GridView4ScrollView;
import cn.m4399.operate.ui.widget.HeadInfoView;
import cn.m4399.operate.ui.widget.IndexAdapter;
import cn.m4399.operate.ui.widget.VideoAdapter;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.AsyncResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        UserCenterActivity.ProgressCallback, UserCenterActivity.Refreshable {
	/**
	 * Starts as three fixed entries, and refreshToolItems appends up to two more; onToolClick
	 * reads entries by grid position, so this must stay the same list the adapter shows.
	 */
	private List<IndexEntry> toolItems = new ArrayList<IndexEntry>();
	/**
	 * Replaced wholesale by bindVideos; onItemClick indexes it by clicked position, which works
	 * because the same list object is handed to videoAdapter.
	 */
	private List<LinkItem> videoItems = new ArrayList<LinkItem>();
	/**
	 * Replaced by bindGames and handed to gameAdapter, so grid positions match indexes here.
	 */
	private List<DownloadItem> gameItems = new ArrayList<DownloadItem>();
	private GridView4ScrollView videoGridView, gameGridView, toolGridView;
	private VideoAdapter videoAdapter;
	private GameAdapter gameAdapter;
	private IndexAdapter toolAdapter;
	private LinearLayout moreVideoLayout, moreGameLayout;
	private RelativeLayout videoContainer, gameContainer;
	private HeadInfoView headInfoView;
	private GameCircleView gameCircleView;
	private TextView recommendReasonView;
	private ImageView shareView;
	private LinearLayout dynamicLayout;
	private View rootView;
	private GameAssistInfo circleInfo;
	private PageController pageController;
	/**
	 * Set only when the index request returns code 0; with rootView it lets onCreateView skip
	 * inflating and requesting again.
	 */
	private boolean loaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fragment's default onCreateView returns null, so no view is built for an activity that
		// is already finishing.
		if (ActivityStateChecker.isActivityFinished(getActivity())) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else if (rootView != null && loaded) {
			return rootView;
		}

		rootView = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_fragment_personal_index"), container, false);
		videoGridView = (GridView4ScrollView) rootView.findViewById(ResourceHelper.getIdId("index_video_gv"));
		gameGridView = (GridView4ScrollView) rootView.findViewById(ResourceHelper.getIdId("index_game_gv"));
		recommendReasonView = (TextView) rootView.findViewById(ResourceHelper.getIdId("index_recommend_reason_tv"));
		moreVideoLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getIdId("index_more_video"));
		moreGameLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getIdId("index_more_game"));
		videoContainer = (RelativeLayout) rootView.findViewById(ResourceHelper.getIdId("index_video_re"));
		gameContainer = (RelativeLayout) rootView.findViewById(ResourceHelper.getIdId("index_game_re"));
		gameCircleView = (GameCircleView) rootView.findViewById(ResourceHelper.getIdId("circle_view"));

		// Starts hidden; this class later only feeds it data through setCircleInfo, bindData and
		// updateData.
		gameCircleView.setVisibility(View.GONE);

		// Must run before bindClickListeners, because it is what assigns shareView and
		// dynamicLayout.
		updateEntryVisibility();

		// Runs before the load because the request callback calls pageController.hideLoading and
		// bindIndexData uses headInfoView.
		initHeadInfo();
		initNavBar();
		initToolGrid();
		initAdaptersAndLoad();
		bindClickListeners();

		return rootView;
	}

	private void updateEntryVisibility() {
		shareView = (ImageView) rootView.findViewById(ResourceHelper.getIdId("index_share"));
		// The share icon and the dynamic entry both follow the same isShareEnabled flag from the
		// game info.
		shareView.setVisibility(DeviceManager.getInstance().getGameInfo().isShareEnabled() ? View.VISIBLE : View.GONE);

		dynamicLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getIdId("index_dynamic"));
		dynamicLayout.setVisibility(DeviceManager.getInstance().getGameInfo().isShareEnabled() ? View.VISIBLE : View.GONE);
	}

	private void initToolGrid() {
		toolGridView = (GridView4ScrollView) rootView.findViewById(ResourceHelper.getIdId("index_gv"));
		// A fresh list each time the view is rebuilt keeps the circle and strategy entries
		// appended by an earlier load from piling up.
		toolItems = new ArrayList<IndexEntry>();
		toolItems.add(new IndexEntry("m4399_ope_usercenter_coupon_center", "m4399_ope_coupon"));
		toolItems.add(new IndexEntry("m4399_ope_common_problems", "m4399_ope_problem"));
		toolItems.add(new IndexEntry("m4399_ope_feedback", "m4399_ope_complaint"));
		toolAdapter = new IndexAdapter(getActivity(), toolItems);
		toolGridView.setAdapter(toolAdapter);
		// Three columns at first, one per fixed entry; refreshToolItems widens this only in
		// landscape.
		toolGridView.setNumColumns(toolItems.size());
	}

	private void initHeadInfo() {
		// The same controller is given to headInfoView and also drives showProgress, hideProgress,
		// showError and the hideLoading call in the load callback.
		pageController = new PageController(rootView, 3);

		headInfoView = (HeadInfoView) rootView.findViewById(ResourceHelper.getIdId("head_info_view"));
		headInfoView.setPgController(pageController);
	}

	private void initNavBar() {
		CommonNavView navView = (CommonNavView) rootView.findViewById(ResourceHelper.getIdId("index_nav"));
		navView.setLeftText(ResourceHelper.getString("m4399_ope_index_title"));
		navView.setINavListener(new CommonNavView.NavListener() {
			@Override
			public void onLeftClick() {
				if (getActivity() != null) {
					getActivity().finish();
				}
				// Runs even when getActivity() is null, so the float ball is told the user went
				// back to the game in every case.
				DeviceManager.getInstance().getFloatBall().onBackToGame();
			}

			@Override
			public void onRightClick() {
				EventStatistics.reportEvent(7);
				if (!ActivityStateChecker.isActivityFinished(getActivity())) {
					new FragmentBuilders.DialogBuilder(getActivity()).setSwitchUser(true)
							.setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_user_account"))
							.setMessage(ResourceHelper.getString("m4399_ope_pop_user_center_msg"))
							.setAction("com.m4399.gamecenter.action.SWITCH_USER")
							.show();
				}
			}
		});
	}

	private void bindClickListeners() {
		moreVideoLayout.setOnClickListener(this);
		moreGameLayout.setOnClickListener(this);
		shareView.setOnClickListener(this);
		dynamicLayout.setOnClickListener(this);

		toolGridView.setOnItemClickListener(this);
		videoGridView.setOnItemClickListener(this);
		gameGridView.setOnItemClickListener(this);
	}

	/**
	 * Used by the async callbacks to drop results that arrive after the activity is gone or
	 * finishing.
	 */
	private boolean isActivityFinished() {
		if (getActivity() == null || getActivity().isFinishing()) {
			Logger.logDebug("IndexFragment's activity is finished!");
			return true;
		}

		return false;
	}

	private void initAdaptersAndLoad() {
		// Adapters are bound to the current lists before any data arrives, so the grids exist and
		// later setItems calls only swap contents.
		videoAdapter = new VideoAdapter(getActivity(), videoItems);
		videoGridView.setAdapter(videoAdapter);

		gameAdapter = new GameAdapter(getActivity(), gameItems);
		gameGridView.setAdapter(gameAdapter);

		// Offline, the request is skipped and error type 1 is shown, which NetworkFragment renders
		// as the no-network state.
		if (!DeviceHelper.isNetworkAvailable(getActivity())) {
			showErrorFragment(this, 1);
			return;
		}

		// Cleared before posting, so if the view is rebuilt while the request is pending,
		// onCreateView builds and loads it again.
		loaded = false;
		ApiRequester request = new ApiRequester(getActivity(), new ApiRequester.ResultCallback() {
			@Override
			public void onResult(AsyncResult result) {
				if (isActivityFinished()) {
					return;
				}

				pageController.hideLoading();

				// Code 0 binds the data, 5 maps to error type 2 (timeout view) and 2 maps to error
				// type 1 (no network); any other code only hides the loading state and leaves the
				// grids empty.
				if (result.getCode() == 0) {
					loaded = true;
					bindIndexData(result.getData());
				} else if (result.getCode() == 5) {
					showErrorFragment(IndexFragment.this, 2);
				} else if (result.getCode() == 2) {
					showErrorFragment(IndexFragment.this, 1);
				}
			}
		});
		request.post(ApiConfig.recommendIndexUrl, request.buildDeviceParams());
	}

	/**
	 * A null payload changes nothing on screen, although loaded was already set true by the
	 * caller.
	 */
	private void bindIndexData(JSONObject data) {
		if (data == null) {
			return;
		}

		// circleInfo must be set first: refreshToolItems and the more-video and more-game clicks
		// read it (those clicks open nothing until it is set).
		circleInfo = new GameAssistInfo(data);
		bindVideos(data);
		bindGames(data);
		refreshToolItems();
		// The header and the circle view receive the same GameAssistInfo instance.
		headInfoView.updateExtraInfo(circleInfo);
		gameCircleView.setCircleInfo(circleInfo);
		gameCircleView.bindData(data);
	}

	/**
	 * Reads the orientation set in the OperateCenter config, not the current device rotation; both
	 * PORTRAIT and SENSOR_PORTRAIT count as portrait.
	 */
	private boolean isPortrait() {
		return OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
				OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	private void bindVideos(JSONObject data) {
		// The key is spelled "vedio_list" as it stands in the payload; optJSONArray gives null
		// when the key is missing or not an array.
		JSONArray videoArray = data.optJSONArray("vedio_list");
		videoItems = LinkItem.parseLinks(videoArray, isPortrait() ? 2 : 4);
		videoAdapter.setItems(videoItems);
		// The whole video section is hidden when parsing yields no items.
		videoContainer.setVisibility(videoItems.size() == 0 ? View.GONE : View.VISIBLE);
	}

	private void bindGames(JSONObject data) {
		JSONArray recommendArray = data.optJSONArray("recommend_list");
		gameItems = DownloadItem.parseList(recommendArray, isPortrait() ? 4 : 10);
		gameAdapter.setItems(gameItems);
		// optString returns an empty string for a missing key, so an absent reason clears the text
		// instead of setting null.
		String recommendReason = data.optString("recommend_reason");
		recommendReasonView.setText(recommendReason);
		gameContainer.setVisibility(gameItems.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Appends to the list filled by initToolGrid and relies on circleInfo being set. Example: both
	 * actions non-empty give 3 + 2 = 5 entries; landscape then uses 5 columns, while portrait
	 * keeps 3 and the last two wrap onto a second row.
	 */
	private void refreshToolItems() {
		if (!TextUtils.isEmpty(circleInfo.getGameCircleAction())) {
			toolItems.add(new IndexEntry("m4399_ope_pop_circle", "m4399_ope_game_circle"));
		} else {
			// With no circle action the circle view's title row is hidden instead of adding a tool
			// entry.
			gameCircleView.titleLayout.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(circleInfo.getStrategyAction())) {
			toolItems.add(new IndexEntry("m4399_ope_strategy", "m4399_ope_strategy"));
		}

		if (!isPortrait()) {
			toolGridView.setNumColumns(toolItems.size());
		}

		toolAdapter.setItems(toolItems);
	}

	@Override
	public void onClick(View view) {
		// Ids are looked up by resource name on each click, since they come from ResourceHelper
		// rather than fixed R constants.
		if (view.getId() == ResourceHelper.getIdId("index_more_video")) {
			if (circleInfo != null && !ActivityStateChecker.isActivityFinished(getActivity())) {
				new FragmentBuilders.DialogBuilder(getActivity()).setType(18)
						.setTitle(ResourceHelper.getString("m4399_ope_index_more_videos"))
						.setUrl(circleInfo.getVideo())
						.show();
			}
		} else if (view.getId() == ResourceHelper.getIdId("index_more_game")) {
			if (circleInfo != null && !ActivityStateChecker.isActivityFinished(getActivity())) {
				new FragmentBuilders.DialogBuilder(getActivity()).setType(21)
						.setTitle(ResourceHelper.getString("m4399_ope_index_more_games"))
						.setUrl(circleInfo.getRecommend())
						.show();
			}
		} else if (view.getId() == ResourceHelper.getIdId("index_share")) {
			EventStatistics.reportEvent(28);
			// Clears any earlier saved screenshot path before a new share starts.
			ScreenshotSaver.setSavedPath(null);
			// On API 21 and above it only sets the static screenshotRequested flag and finishes
			// the activity; older versions open ShareDialog here directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UserCenterActivity.screenshotRequested = true;
				getActivity().finish();
			} else {
				ShareDialog.showDialog(getActivity(), true);
			}
		} else if (view.getId() == ResourceHelper.getIdId("index_dynamic")) {
			new FragmentBuilders.DialogBuilder(getActivity()).setType(27)
					.setAction("com.m4399.gamecenter.action.ZONE_TOPIC")
					.setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_game_circle"))
					.setMessage(ResourceHelper.getString("m4399_ope_pop_game_circle_msg")).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on the grid that was clicked; position is the index within that grid's item
		// list.
		if (parent.getId() == ResourceHelper.getIdId("index_gv")) {
			onToolClick(position);
		} else if (parent.getId() == ResourceHelper.getIdId("index_video_gv")) {
			EventStatistics.reportEvent(17);
			String launchUrl = videoItems.get(position).getLink();
			String title = videoItems.get(position).getTitle();
			Intent intent = new Intent(getActivity(), CustomWebActivity.class);
			intent.putExtra("custom.web.url", launchUrl);
			intent.putExtra("custom.web.title", title);
			startActivity(intent);
		} else if (parent.getId() == ResourceHelper.getIdId("index_game_gv")) {
			String detailUrl = gameItems.get(position).getDetailUrl();
			String title = gameItems.get(position).getTitle();
			new FragmentBuilders.DialogBuilder(getActivity()).setType(19)
					.setTitle(title).setUrl(detailUrl).show();
		}
	}

	/**
	 * Matches the first IndexEntry argument against the keys added in initToolGrid and
	 * refreshToolItems; the circle and strategy entries exist only after bindIndexData, so
	 * circleInfo is set whenever they are clicked.
	 */
	private void onToolClick(int position) {
		IndexEntry entry = toolItems.get(position);

		if (entry.getKey().equals("m4399_ope_usercenter_coupon_center")) {
			EventStatistics.reportEvent(12);
			if (!ActivityStateChecker.isActivityFinished(getActivity())) {
				openCouponList();
			}
		} else if (entry.getKey().equals("m4399_ope_common_problems")) {
			openCommonProblems();
		} else if (entry.getKey().equals("m4399_ope_feedback")) {
			openFeedback();
		} else if (entry.getKey().equals("m4399_ope_pop_circle")) {
			new FragmentBuilders.DialogBuilder(getActivity())
					.setType(13).setAction(circleInfo.getGameCircleAction())
					.setUrl(circleInfo.getGameCircleWap()).setTitle(ResourceHelper.getString("m4399_ope_index_game_circle"))
					.setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_game_circle"))
					.setMessage(ResourceHelper.getString("m4399_ope_pop_game_circle_msg")).show();
		} else if (entry.getKey().equals("m4399_ope_strategy")) {
			new FragmentBuilders.DialogBuilder(getActivity())
					.setType(14).setAction(circleInfo.getStrategyAction())
					.setUrl(circleInfo.getStrategyWap()).setTitle(ResourceHelper.getString("m4399_ope_index_strategy"))
					.setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_raiders"))
					.setMessage(ResourceHelper.getString("m4399_ope_pop_user_raiders_msg")).show();
		}
	}

	/**
	 * Resolves a page URL asynchronously and opens it with "?tab=question" appended;
	 * openCommonProblems asks for the same URL and opens it without that suffix.
	 */
	private void openFeedback() {
		if (!ActivityStateChecker.isActivityFinished(getActivity())) {
			WebPageHelper.requestPageUrl(getActivity(), ApiConfig.gameGetUrl, ApiConfig.complaintAddKey, new WebPageHelper.LinkCallback() {
				@Override
				public void onLinkResolved(String url, String backupUrl) {
					new FragmentBuilders.DialogBuilder(getActivity())
							.setType(16).setUrl(url + "?tab=question")
							.setTitle(ResourceHelper.getString("m4399_ope_feedback")).show();
				}
			});
		}
	}

	private void openCommonProblems() {
		if (!ActivityStateChecker.isActivityFinished(getActivity())) {
			WebPageHelper.requestPageUrl(getActivity(), ApiConfig.gameGetUrl, ApiConfig.complaintAddKey, new WebPageHelper.LinkCallback() {
				@Override
				public void onLinkResolved(String url, String backupUrl) {
					new FragmentBuilders.DialogBuilder(getActivity())
							.setType(15).setUrl(url)
							.setTitle(ResourceHelper.getString("m4399_ope_common_problems")).show();
				}
			});
		}
	}

	/**
	 * Replaces the current page with a new coupon list fragment through WebPageHelper.
	 */
	private void openCouponList() {
		CouponListFragment fragment = new CouponListFragment();
		WebPageHelper.replaceFragment(getActivity(), fragment);
	}

	/**
	 * Replaces the "framelayout" container without adding to the back stack;
	 * commitAllowingStateLoss lets this run from an async callback even after the activity state
	 * was saved.
	 */
	public void showErrorFragment(Fragment target, int errorType) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		NetworkFragment networkFragment = new NetworkFragment();
		networkFragment.setTargetFragment(target);

		Bundle args = new Bundle();
		args.putInt("error_type", errorType);
		args.putString("nav_title", ResourceHelper.getString("m4399_ope_index_title"));
		// Passed along so NetworkFragment puts the target back into the same container.
		args.putInt("container_id", ResourceHelper.getIdId("framelayout"));
		networkFragment.setArguments(args);

		transaction.replace(ResourceHelper.getIdId("framelayout"), networkFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void showProgress(int type) {
		pageController.showLoading(type);
	}

	@Override
	public void hideProgress() {
		pageController.hideLoading();
	}

	@Override
	public void showError() {
		pageController.showError();
	}

	/**
	 * Reloads the header's user info and posts the forums request with base parameters; only code
	 * 0 updates the circle view, and other codes are ignored.
	 */
	@Override
	public void refresh() {
		headInfoView.refreshUserInfo();

		ApiRequester request = new ApiRequester(getActivity(), new ApiRequester.ResultCallback() {
			@Override
			public void onResult(AsyncResult result) {
				if (isActivityFinished()) {
					return;
				}

				if (result.getCode() == 0) {
					gameCircleView.updateData(result.getData());
				}
			}
		});
		request.post(ApiConfig.forumsUrl, request.buildBaseParams());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clear the support library's child fragment manager by reflection
		try {
			// Sets the support Fragment's private child manager field to null after the view is
			// destroyed; if that field does not exist, the exception is rethrown as a
			// RuntimeException and onDestroyView fails.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
