/*
 * Posts the request's URL and params with an async HTTP client and routes the JSON reply by its
 * stat field to the ResultCallback, a captcha dialog or an anti-addiction dialog. Flags stored by
 * submitWithFlags decide whether a progress dialog shows and whether a request_unusual reply fails
 * at once or prompts for a captcha. Both captcha calls share one persistent cookie store, so the
 * image served by refreshCaptcha and the code sent by checkCaptcha belong to the same session. A
 * passed check runs submitOrder again with the same flags and order id. For the idcard states, the
 * anti-addiction dialog can open a post detail page or start the name authentication flow, which
 * keeps its dialog in nameAuthDialog.
 */
package app.core.pay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import app.recharge.query.BaseRequest;

import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.auth.AuthFlow;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.recharge.model.AntiAddictionTip;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 请求网路处理部分
 * 向服务器提交订单请求，通过flag控制请求过程，比如是否显示等待框，请求异常时是否直接返回错误等
 *
 * Note:
 *      请求的url和参数由创建时传入的request提供
 *      调用submitWithFlags方法执行请求，构造flag，并提交网路
 */
public class OrderSubmitter<Type> {
	/**
	 * 请求成功时回调的状态码。
	 */
	public static int SUCCESS_CODE = 0;

	/**
	 * 用于设定传递给接口的flag值：请求时不显示等待进度条
	 */
	public static int FLAG_NO_PROGRESS = 0x02;

	/**
	 * 用于设定传递给接口的flag值：请求异常（request_unusual）时直接返回错误，不弹出验证码框
	 */
	public static int FLAG_SILENT_ERROR = 0x04;
	/**
	 * Supplies the URL, the params and the parse of a success payload, and is told each failure
	 * code through onResult.
	 */
	private BaseRequest<Type> request;
	/**
	 * Set only on the two captcha clients, so the server can match the typed code to the image it
	 * served; the order client in submitOrder gets no cookie store.
	 */
	private PersistentCookieStore cookieStore;
	private ResultCallback<Type> callback;
	/**
	 * Package-private so NameAuthDialogListener can build its dialog with it.
	 */
	Context context;
	/**
	 * Written by NameAuthDialogListener and read there again, so a second dialog is not opened
	 * while one is showing.
	 */
	NameAuthenticationDialog nameAuthDialog;
	/**
	 * Created on the first request_unusual prompt and reused for later ones.
	 */
	private FtnnIDCodeDialog idCodeDialog;
	/**
	 * Replaced on each idcard reply; an old one that is still showing is dismissed first.
	 */
	private PreventAddictionDialog preventAddictionDialog;
	/**
	 * Bit set of FLAG_ constants, kept from the last submitWithFlags; a value of 0 means a
	 * progress dialog is shown and request_unusual leads to a captcha.
	 */
	private int flags;
	private String orderId;
	private FtnnProgressDialog progressDialog;

	/**
	 * success is true only for stat success, where code is SUCCESS_CODE, msg is null and data is
	 * request.parse's result; every failure passes null data.
	 */
	public interface ResultCallback<Type> {
		void onResult(boolean success, int code, String msg, Type data);
	}

	public OrderSubmitter(Context context, BaseRequest<Type> request, ResultCallback<Type> callback) {
		this.context = context;
		this.request = request;
		this.callback = callback;
		this.cookieStore = new PersistentCookieStore(context);
	}

	/**
	 * Branches on stat in this order: success, error, request_unusual, mark_repeat, then any stat
	 * other than the four idcard_ values. Only those idcard values reach the anti-addiction
	 * dialog, and that path calls neither the callback nor request.onResult.
	 */
	private void handleResponse(JSONObject response) {
		String stat = response.optString("stat");

		/// 正常状态
		if ("success".equals(stat)) {
			callback.onResult(true, SUCCESS_CODE, null, request.parse(response));
			return;
		}

		/// 错误信息
		String msg = (response.isNull("msg") ? "" : response.optString("msg", ""))
				+ (response.isNull("error_msg") ? "" : response.optString("error_msg", ""));
		// At this point msg is the msg value followed by error_msg, each left out when absent or
		// JSON null, so a reply with msg "a" and a null error_msg gives "a".
		Logger.logDebug("onRequestSuccess, but order error: " + msg);

		/// 有错误，根据错误信息的不同来区分处理
		if ("error".equals(stat)) {
			// A plain error is reported at once, with no dialog.
			notifyResult(false, 3009, msg);
			return;
		}
		if ("request_unusual".equals(stat)) {
			// With FLAG_SILENT_ERROR the captcha prompt is replaced by an immediate 3009 failure;
			// without it the callback is not called here and only hears from the resubmitted order
			// after a passed check.
			if (hasSilentErrorFlag(flags)) {
				notifyResult(false, 3009, msg);
			} else {
				showIdCodeDialog();
			}
			return;
		}
		if ("mark_repeat".equals(stat)) {
			notifyResult(false, 4002, msg);
			return;
		}
		// Any stat outside the handled set ends with the same 3009 failure as error.
		if (!"idcard_none".equals(stat) && !"idcard_less_8".equals(stat) && !"idcard_less_16".equals(stat)
				&& !"idcard_less_18".equals(stat)) {
			notifyResult(false, 3009, msg);
			return;
		}

    // 从data中解析防沉迷弹窗信息
    AntiAddictionTip tip = new AntiAddictionTip();
    // The tip's content, button type, texts, post link and forum id all come from the reply's data
    // object.
    tip.parse(response.optJSONObject("data"));

    // Dismissing before the field is overwritten avoids losing the only reference to a dialog that
    // is still on screen.
    if (null != preventAddictionDialog && preventAddictionDialog.isShowing()) {
      preventAddictionDialog.dismiss();
    }

    // The localized text is passed only when isShowDetail() is true or getPostUrl() is non-empty,
    // and getPositiveText() only when getButtonType() is 2; otherwise an empty string is passed.
    preventAddictionDialog = new PreventAddictionDialog(context,
        ResourceHelper.getStyleId("m4399ActivityTheme"),
        new PreventAddictionDialog.PreventAddictionBuilder().setTitle(msg)
            .setSubContent(tip.getContent())
            .setDetail((tip.isShowDetail() || !TextUtils.isEmpty(tip.getPostUrl()))
                ? localize("m4399_ope_remain_time_check_detail") : "")
            .setPositiveText((2 == tip.getButtonType())
                ? tip.getPositiveText() : "")
            .setNegativeText(tip.getNegativeText())
            .setDetailClick(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Uses the tip captured when this dialog was built, so each dialog opens its own
                // post.
                openPostDetail(tip.getPostUrl(), tip.getForumId());
              }
            }).setPositiveClick(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Hands the dialog to the auth flow so NameAuthResultListener can dismiss it after
                // a successful authentication.
                showNameAuthentication(preventAddictionDialog);
              }
            }).setNegativeClick(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                preventAddictionDialog.dismiss();
              }
            }));
    preventAddictionDialog.show();

  }

  /**
   * 触发打开帖子详情
   *
   * @param postUrl URL
   * @param forumId 分区id
   */
  private void openPostDetail(String postUrl, int forumId) {
    // A missing context or an empty link is only logged. If some app handles the router action,
    // the post opens there; otherwise the link opens in a WapDialog.
    if (null == context) {
      Logger.logError("WARNING:  error for context is null");
      return;
    } else if (TextUtils.isEmpty(postUrl)) {
      Logger.logError("WARNING:  error for url isEmpty");
      return;
    } else if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ROUTER")) {
      // The thread id is the text after the last hyphen, so a link ending in "-12345" gives 12345;
      // a non-numeric tail or a link with no hyphen leaves 0.
      int threadId = 0;
      if (postUrl.contains("-")) {
        String str = postUrl.substring(postUrl.lastIndexOf("-") + 1);
        try {
          threadId = Integer.parseInt(str);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      Intent intent = buildPostIntent(threadId, forumId);
      // NEW_TASK is needed because context need not be an Activity, and Android refuses to start
      // an activity from a non-Activity context without it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
    } else {
      WapDialog dialog = new WapDialog(context, postUrl);
      dialog.show();
    }
  }

  /**
   * Targets the gamehub/post_detail route and passes the thread and forum ids as intent extras.
   */
  private Intent buildPostIntent(int threadId, int forumId) {
    Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
    intent.putExtra("routerUrl", "gamehub/post_detail");
    intent.putExtra("intent.extra.gamehub.post.id", threadId);
    intent.putExtra("intent.extra.gamehub.forums.id", forumId);
    intent.putExtra("intent.exta.gamehub.publish", "extra_channel");
    return intent;
  }

  /**
   * 触发打开实名认证界面
   */
  private void showNameAuthentication(PreventAddictionDialog dialog) {
    // Without a context nothing opens. Otherwise AuthFlow.fetch reports to NameAuthDialogListener,
    // which builds the dialog from context.
    if (null != context) {
      AuthFlow.fetch(null, new NameAuthDialogListener(this, dialog));
    }
  }

  /**
   * Each failed order outcome passes through here, so the request learns the code before the
   * callback does.
   */
  private void notifyResult(boolean success, int code, String msg) {
    request.onResult(success, code);
    callback.onResult(success, code, msg, null);
  }

	//// ID Code

	private void showIdCodeDialog() {
		if (context == null) {
			return;
		}
		// The dialog is reused across prompts, and its listeners are set again on every prompt.
		if (idCodeDialog == null) {
			idCodeDialog = new FtnnIDCodeDialog(context);
		}
		idCodeDialog.setCodeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the image clears the typed code and loads a new image.
				idCodeDialog.clearCode();
				refreshCaptcha();
			}
		});
		idCodeDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCaptcha(idCodeDialog.getCode());
			}
		});
		idCodeDialog.show();
		// Every prompt loads a fresh captcha image into the now visible dialog.
		refreshCaptcha();
	}

	/**
	 * 向服务器请求产生一个验证码
	 */
	private void refreshCaptcha() {
		// A new client is made per call; attaching the shared cookie store ties the image to the
		// same session that checkCaptcha posts with.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		// The binary handler accepts only PNG or JPEG bodies; any other content type goes to
		// onFailure.
		client.post(ApiConfig.PAY_NOTIFY_URL + "?ac=captcha", new BinaryHttpResponseHandler(new String[]{"image/png", "image/jpeg"}) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				Bitmap bmp = null;
				// A null body or bytes that fail to decode leave bmp null, and null is still
				// passed to the dialog.
				if (binaryData != null) {
					bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
				}
				if (idCodeDialog != null) {
					idCodeDialog.showCodeImage(bmp);
					// Hides the wrong-code message left by an earlier rejection.
					idCodeDialog.setMessageVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				showToast(localize("m4399_rec_id_refresh_no_network"));
			}
		});
	}

	/**
	 * 校验验证码是否是正确的
     */
	private void checkCaptcha(String captcha) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The order's own params go along with the typed code.
		RequestParams params = request.getParams();
		params.put("captcha", captcha);
		Logger.logVerbose("checkIdCode params: " + params);
		client.setCookieStore(cookieStore);
		client.post(ApiConfig.PAY_NOTIFY_URL + "?ac=checkcap", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.logVerbose("checkIdCode, onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + response + "]");
				// stat success resubmits the order. Any other stat shows the wrong-code message
				// and keeps the dialog open, and a null body is treated as a network failure.
				if (response != null) {
					if (response.optString("stat").equals("success")) {
						onIdCodeVerified();
					} else {
						onIdCodeRejected();
					}
				} else {
					showToast(localize("m4399_rec_id_fail_no_network"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showToast(localize("m4399_rec_id_fail_no_network"));
				Logger.logVerbose("checkIdCode, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showToast(localize("m4399_rec_id_fail_no_network"));
				Logger.logVerbose("checkIdCode, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
			}
		});
	}

	/**
	 * 验证通过，重新提交订单。
     */
	private void onIdCodeVerified() {
		// Resubmits with the unchanged flags and orderId, so the same progress and silent-error
		// rules apply to the retry.
		idCodeDialog.dismiss();
		submitOrder();
	}

	private void onIdCodeRejected() {
		idCodeDialog.setMessageVisibility(View.VISIBLE);
	}

	private void showToast(String message) {
		ToastUtil.show(DeviceManager.getInstance().getContext(), message, 2000);
	}

	//// Underlying

	private String localize(String name) {
		return ResourceHelper.getString(name);
	}

	/**
	 * Bit test on the flag value: with flags 0x06 both helpers return true, with 0x02 only this
	 * one does.
	 */
	private boolean hasNoProgressFlag(int flags) {
		return (flags & OrderSubmitter.FLAG_NO_PROGRESS) == OrderSubmitter.FLAG_NO_PROGRESS;
	}

	private boolean hasSilentErrorFlag(int flags) {
		return (flags & OrderSubmitter.FLAG_SILENT_ERROR) == OrderSubmitter.FLAG_SILENT_ERROR;
	}

	/**
	 * 以当前的flag值提交请求
	 */
	public void submitWithOrderId(String orderId) {
		// flags keep the last value set by submitWithFlags, or 0 if it was never called.
		this.orderId = orderId;
		submitOrder();
	}

	/**
	 * 通过此函数设定请求时的flag值
	 *
	 * @param flags 请求时使用的flag值，必须使用 OrderSubmitter.FLAG_XXX 的方式组合
	 */
	public void submitWithFlags(int flags, String orderId) {
		// Flags are stored before submitting because the handler reads the field when its
		// callbacks run; for example, FLAG_NO_PROGRESS | FLAG_SILENT_ERROR gives 0x06.
		this.orderId = orderId;
		this.flags = flags;
		submitOrder();
	}

	/**
	 * 向服务器提交订单请求
	 */
	protected void submitOrder() {
		// Also reached from onIdCodeVerified, so it takes everything it needs from the fields
		// rather than from arguments.
		AsyncHttpClient client = new AsyncHttpClient();
		Logger.logVerboseFormat("requestImpl params: { %s; %s }", new Object[]{request.getUrl(), request.getParams().toString()});
		client.post(request.getUrl(), request.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// flags is read when each callback runs, so a submitWithFlags call made while a
				// request is in flight changes how that request's dialog is handled.
				if (!hasNoProgressFlag(flags)) {
					if (context != null) {
						progressDialog = FtnnProgressDialog.show(context, orderId);
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (!hasNoProgressFlag(flags)) {
					// Null when context was null at start.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.logVerbose("requestImp, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
				// A null JSON body is reported like a network failure with code 3002, but with an
				// empty message.
				if (response != null) {
					handleResponse(response);
				} else {
					notifyResult(false, 3002, "");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.logVerbose("requestImp, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
				// Both failure overloads report 3002 with the localized no-network text, whatever
				// the HTTP status.
				notifyResult(false, 3002, ResourceHelper.getString("m4399_rec_result_no_network"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Logger.logVerbose("requestImp, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
				notifyResult(false, 3002, ResourceHelper.getString("m4399_rec_result_no_network"));
			}
		});
	}
}
