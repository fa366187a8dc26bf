/*
 * Shows the pay channels for the current order together with the user's youbi balance, and records
 * which one the user picks. onCreateView registers the fragment as the activity's finish listener,
 * records a launch, then starts an asynchronous balance query. Only when that query returns does
 * loadChannels build the list adapter. The balance is kept in youbiBalance, the channels in
 * channels, and the coupon flag in couponEnabled; the adapter and the click handlers all read
 * these fields. Leaving by the back arrow goes through finishIfNeeded. In one case that shows a
 * dialog offering a fallback channel; otherwise it just finishes.
 */
package cn.m4399.recharge.ui.fragment.other;

import app.sdk.core.SdkSession;
import app.core.pay.LaunchHistory;
import app.core.pay.OrderSubmitter;
import app.core.pay.PayChannelList;
import app.core.pay.RechargeConfig;
import app.core.pay.SdkContext;
import app.recharge.query.AmountRequest;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayOrder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Lists payment channels. A tap stores the channel's index among the enabled channels in
 * PayChannelList and finishes the activity.
 */
public class ChannelSelectFragment extends BaseFragment implements CommonActivity.FinishListener {

  /**
   * Stays "0" until the query answers. It then becomes the balance text with ".00" removed, or
   * "-1" if the query failed; the adapter and the click handler both test for "-1".
   */
  private String youbiBalance = "0";

  protected LinearLayout navLeft;

  private int payAmount;
  private SparseArray<PayIco> channels;
  private ListView channelList;
  private ChannelAdapter channelAdapter;
  /**
   * Filled in by initData; when true, the adapter gives coupon labels to channels at positions 2
   * and 3.
   */
  private boolean couponEnabled;

  /**
   * 获取有币余额
   */
  private void fetchYoubiBalance() {
    RequestParams requestParams = new RequestParams();
    requestParams.put("uid", DeviceManager.getInstance().getUserInfo().getUid());
    requestParams.put("token", DeviceManager.getInstance().getUserInfo().getToken());
    requestParams.put("game_union", DeviceManager.getInstance().getGameInfo().getGameUnion());

    // The callback always calls loadChannels, so the list appears after the query, whether it
    // succeeds or fails.
    OrderSubmitter submitter =
        new OrderSubmitter<>(getContext(), new AmountRequest(requestParams),
            new OrderSubmitter.ResultCallback<String>() {
              @Override
              public void onResult(boolean success, int statusCode, String statusText,
                  String data) {
                if (success) {
                  // For example, "12.00" becomes "12", while "12.50" is left as it is.
                  youbiBalance = data.replace(".00", "");
                } else {
                  youbiBalance = "-1";
                }
                loadChannels();
              }
            });
    submitter.submitWithFlags(OrderSubmitter.FLAG_NO_PROGRESS,
        getStringRes("m4399_rec_fetching_youbi_balance"));
  }

  /**
   * 绑定事件
   */
  private void bindListeners() {
    navLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closePage();
      }
    });

    channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PayIco payIco = (PayIco) channelAdapter.getItem(position);
        // Rows at position -1 (drawn as not supporting this amount) and position -2 do nothing
        // when tapped.
        if (payIco.getPosition() == -1 || payIco.getPosition() == -2) {
          return;
        }

        // For channel type 0, a failed balance query makes the tap query again instead of
        // selecting. When that query returns, loadChannels rebuilds the adapter.
        if (payIco.getTypeId() == 0 && youbiBalance.equals("-1")) {
          //有币通道，查询余额失败。重新查询。
          fetchYoubiBalance();
        } else {
          //选择支付方式
          PayChannelList.setSelectedId(channels.keyAt(channels.indexOfValue(payIco)));
          // The stored value is the channel's key in the sparse array returned by refreshChannels,
          // found by looking up the tapped value.
          getActivity().finish();
        }
      }
    });
  }

  private void closePage() {
    finishIfNeeded();
  }

  private void initTitle() {
    findView("coupon_update").setVisibility(View.GONE);
    ((TextView) findView("title")).setText(getStringRes("m4399_rec_choose_channel_title"));
  }

  /**
   * 加载和刷新支付通道
   */
  private void loadChannels() {
    channels = PayChannelList.getEnabledChannels();
    // The adapter shows the list returned for the order's amount.
    channels = PayChannelList.refreshChannels(payAmount);
    channelAdapter = new ChannelAdapter();
    channelList.setAdapter(channelAdapter);
  }

  private void showExitDialog() {
    CommonAlertDialog.AlertBuilder alertBuilder =
        new CommonAlertDialog.AlertBuilder(getActivity());
    String message = ResourceHelper.getString("m4399_rec_pro_dialog_msg_rowa") + "\n" +
        ResourceHelper.getString("m4399_rec_pro_dialog_msg_rowb");
    alertBuilder.setCancelable(true)
        .setRadius(ResourceHelper.dpToPx(8.0F))
        .setMessage(message)
        .setPositiveButton(ResourceHelper.getString("m4399_rec_ins_close"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing stores -1 as the selection before finishing.
                PayChannelList.setSelectedId(-1);
                dialog.dismiss();
                getActivity().finish();
              }
            })
        .setNegativeButton(ResourceHelper.getString("m4399_rec_pro_dialog_pay"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The pay button selects the channel at the low-priority index and finishes
                // without dismissing first.
                PayChannelList.setSelectedId(PayChannelList.getLowPriorityIndex());
                getActivity().finish();
              }
            });
    AlertDialog dialog = alertBuilder.create();

    dialog.show();

    // This records a second launch, after the one in onCreateView.
    LaunchHistory.recordLaunch();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (ActivityStateChecker.isInvalid(getActivity())) {
      return super.onCreateView(inflater, container, savedInstanceState);
    }
    rootView = inflater.inflate(getLayoutId("m4399_rec_channel_select_fragment"), container, false);

    ((CommonActivity) getActivity()).setFinishListener(this);

    // The session is refreshed before the balance query, which reads uid and token through
    // DeviceManager.
    SdkSession.getInstance().refresh();

    navLeft = (LinearLayout) rootView.findViewById(ResourceHelper.getIdId("navigation_left"));
    channelList = (ListView) findView("channel_lv");

    LaunchHistory.recordLaunch();
    initTitle();
    fetchYoubiBalance();
    // Binding after the query starts is fine: the list has no adapter, and so no rows to tap,
    // until the balance callback calls loadChannels.
    bindListeners();

    return rootView;
  }

  @Override
  protected void initData() {
    order = PayOrder.getCurrent();
    // refreshChannels labels the channels by the buy amount, so the order's amount goes here.
    payAmount = order.getCount();
    couponEnabled = order.getCouponHelper().hasCoupons();
  }

  /**
   * On first launch, each recommended channel is left out of the rows, so 5 channels with 1
   * recommended give 4 rows.
   */
  class ChannelAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      int size = channels.size();
      for (int i = 0; i < channels.size(); i++) {
        if (channels.get(i).recommended && LaunchHistory.isFirstLaunch()) {
          --size;
        }
      }
      return size;
    }

    @Override
    public Object getItem(int position) {
      for (int i = 0; i < channels.size(); i++) {
        // The loop walks values in key order and skips recommended ones on first launch. It counts
        // position down on each kept value until that count reaches 0. For example, with A, B
        // (recommended) and C on first launch, position 1 skips past A, does not count B, and
        // returns C. Past the end it returns null.
        if (!(channels.valueAt(i).recommended && LaunchHistory.isFirstLaunch()) && position-- == 0) {
          return channels.valueAt(i);
        }
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; the click handler finds channels by value, not by id.
      return 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      PayIco payIco = (PayIco) getItem(position);

      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity())
            .inflate(getLayoutId("m4399_rec_channel_item"), null);
      }

      // Rows are recycled, so visibility is set on every branch. getItem leaves recommended
      // channels out on first launch, so recommended below is false.
      boolean recommended = payIco.recommended && LaunchHistory.isFirstLaunch();
      if (recommended) {
        int visibility = RechargeConfig.getInstance().isOptimizeSms()
            ? View.GONE : View.VISIBLE;
        convertView.setVisibility(visibility);
      } else {
        convertView.setVisibility(View.VISIBLE);
      }
      //通道图标
      final ImageView itemImage = (ImageView) convertView.findViewById(getViewId("item_image"));
      itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The image loads asynchronously, and the drawable is set only when a non-null bitmap
      // arrives.
      SdkContext.getImageLoader().loadImage(payIco.iconUrl,
          SdkContext.getDisplayOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              if (loadedImage != null) {
                BitmapDrawable background = new BitmapDrawable(
                    SdkContext.getAppContext().getResources(), loadedImage);
                itemImage.setImageDrawable(background);
              }
            }
          }
      );
      //剩余多少有币
      TextView remainYoubiText = (TextView) convertView.findViewById(
          getViewId("item_remaind_money"));
      //通道名称
      TextView itemText = (TextView) convertView.findViewById(getViewId("item_text"));
      itemText.setText(payIco.sdkName);
      //通道标签
      TextView itemLabel = (TextView) convertView.findViewById(getViewId("item_label"));
      //箭头
      View itemArrow = convertView.findViewById(getViewId("item_arrow"));
      // The label is made visible first, because a recycled row may have been hidden by the last
      // branch below.
      itemLabel.setVisibility(View.VISIBLE);
      if (payIco.sdkName
          .contains(getStringRes("m4399_rec_channel_youbi"))) {//有币
        remainYoubiText.setVisibility(View.VISIBLE);
        if (youbiBalance.equals("-1")) {
          remainYoubiText.setText(getStringId("m4399_rec_inquiry_refresh"));
        } else {
          remainYoubiText.setText(Html.fromHtml(getStringRes("m4399_rec_remaind_money_pre")
              + "<font color='#FD9615'>" + youbiBalance
              + getStringRes("m4399_rec_unit_youbi")
              + "</font>" + getStringRes("m4399_rec_remaind_money_after")));
        }
      } else {
          /*除了有币支付方式，其他支付方式的剩余有币信息都要隐藏*/
        remainYoubiText.setVisibility(View.GONE);
      }
      // A true isAllDisabled() draws the row dimmed with the maintenance label; position -1 draws
      // it dimmed as unsupported for this amount.
      if (payIco.isAllDisabled()) { //维护中的通道
        itemArrow.setAlpha(0.5F);
        itemImage.setAlpha(0.5F);
        itemText.setAlpha(0.5F);
        itemText.setTextColor(getColorId("m4399_rec_color_gray_bbbbbb"));
        itemLabel.setText(getStringRes("m4399_rec_in_maintained"));
        itemLabel.setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
      } else if (payIco.getPosition() == -1) { //不支持当前充值金额的通道
        itemArrow.setAlpha(0.5F);
        itemImage.setAlpha(0.5F);
        itemText.setAlpha(0.5F);
        itemText.setTextColor(getColorId("m4399_rec_color_gray_bbbbbb"));
        itemLabel.setText(getStringRes("m4399_rec_unsupport_money_recharge"));
        itemLabel.setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
      } else { //支持的通道
        // The long 1L widens to the float 1.0, so a recycled row that was dimmed gets full opacity
        // back.
        itemArrow.setAlpha(1L);
        itemImage.setAlpha(1L);
        itemText.setAlpha(1L);
        itemText.setTextColor(getColorId("m4399_rec_color_black_333333"));

        // Coupon labels apply only when the order has coupons. After them comes the channel's own
        // intro if it has one; with no label at all, the label is hidden.
        if (couponEnabled && (payIco.getPosition() == 2)) {
          itemLabel.setText(getStringRes("m4399_rec_unsupport_coupon"));
          itemLabel.setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
        } else if (couponEnabled
            && payIco.getPosition() == 3) {
          itemLabel.setText(getStringRes("m4399_rec_transform_coupon"));
          itemLabel.setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
        } else if (!TextUtils.isEmpty(payIco.getIntro())) {
          itemLabel.setText(payIco.getIntro());
          itemLabel.setBackgroundResource(getDrawableId("m4399_rec_channel_label_bg"));
        } else {
          itemLabel.setVisibility(View.GONE);
        }
      }
      return convertView;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void finishIfNeeded() {
    // The dialog needs every condition to hold: no channel is selected (id -1), it is the first
    // launch, the low-priority flag is set, and an enabled channel exists at the low-priority
    // index with a position of 0 or more. The primary SMS setting must also not be -1. Failing any
    // one of these just finishes the activity.
    Boolean payFinished = PayChannelList.getSelectedId() == -1;
    Boolean firstLaunch = LaunchHistory.isFirstLaunch();
    Boolean lowPriorityState = PayChannelList.isLowPriority();
    Boolean priorityChannelState = false;
    if (PayChannelList.getEnabledChannels(). get(PayChannelList.getLowPriorityIndex()) != null) {
      priorityChannelState =
          PayChannelList.getEnabledChannels()
              .get(PayChannelList.getLowPriorityIndex())
              .getPosition() >= 0;
    }
    Boolean messageState = RechargeConfig.getInstance().getPrimarySms() == -1;

    if (payFinished && firstLaunch && lowPriorityState && priorityChannelState && !messageState) {
      showExitDialog();
    } else {
      getActivity().finish();
    }
  }
}
