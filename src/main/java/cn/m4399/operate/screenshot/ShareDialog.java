/*
 * Shows the share panel for the saved screenshot. It has a preview of the image at
 * ScreenshotSaver's path and a grid of share targets: the game-centre entry always, plus one entry
 * per installed app among three checked packages. Picking a target builds an ACTION_SEND intent
 * for the image, or, for the game centre, an intent with account extras, with a download prompt
 * when that app is absent. In mask mode the grid stays covered until the user picks a gallery
 * image from the preview and the host passes it to loadImage.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.IndexEntry;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.PopupDialogs;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for showing the share dialog to the users. While the screenshot is
 * saved in the sd card successfully by the ScreenshotSaver.
 */

public class ShareDialog extends Dialog {

    /**
     * Always the dialog built by the last showDialog call, even when that one was not shown.
     */
    public static ShareDialog current;
    /**
     * Set by showDialog and cleared by dismiss, so a second showDialog while one is open builds a
     * dialog but does not show it.
     */
    public static boolean isShowing = false;

    private List<IndexEntry> shareItems = new ArrayList<>();
    private Activity activity;
    private GridView channelGrid;
    private View contentView;
    private ShareItemAdapter adapter;
    private ImageView previewImage;
    private TextView warnText;
    private View maskView;
    private RelativeLayout closeLayout;
    /**
     * Uri of the gallery image passed to loadImage; createShareIntent shares it when no file path
     * is recorded.
     */
    private Uri pickedImage;
    /**
     * Static so showDialog can set it before the constructor reads it.
     */
    private static boolean showMask = false;


    public ShareDialog(@NonNull Context context) {
        // The style is looked up by name through ResourceHelper, as are the layout, view ids,
        // strings and drawables below.
        super(context, ResourceHelper.getStyleId("m4399ActivityTheme"));
        activity = (Activity) context;

        // Touching outside does not close the dialog; the close button calls dismiss.
        setCanceledOnTouchOutside(false);

        contentView = LayoutInflater.from(context)
                .inflate(ResourceHelper.getLayoutId("m4399_ope_share_dialog"), null, false);
        setContentView(contentView);

        channelGrid = (GridView) contentView
                .findViewById(ResourceHelper.getIdId("share_channel_gv"));
        previewImage = (ImageView) contentView.findViewById(ResourceHelper.getIdId("share_img"));
        closeLayout = (RelativeLayout) contentView.findViewById(ResourceHelper.getIdId("share_close"));
        warnText = (TextView) contentView.findViewById(ResourceHelper.getIdId("share_warn"));

        // Empty before any save, in which case the preview keeps its layout default.
        if (!TextUtils.isEmpty(ScreenshotSaver.getSavedPath())) {
            previewImage.setImageURI(Uri.fromFile(new File(ScreenshotSaver.getSavedPath())));
        }

        if (showMask) {
            warnText.setVisibility(View.VISIBLE);

            // The mask is 75 dp high, aligned to the bottom of share_la and lifted by a 15 dp
            // margin, so it sits over the share area.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ResourceHelper.dpToPx(75.0f)
            );
            params.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceHelper.getIdId("share_la"));
            params.setMargins(0, 0, 0, ResourceHelper.dpToPx(15.0f));

            maskView = new View(activity);
            maskView.setLayoutParams(params);
            maskView.setBackgroundColor(
                    getContext().getResources().getColor(
                            ResourceHelper.getColorId("m4399_ope_mask_white"))
            );
            // Clickable, so it takes taps itself and they do not reach the share grid under it.
            maskView.setClickable(true);
            ((ViewGroup) contentView).addView(maskView);

            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The picked image comes back through the host's onActivityResult with request
                    // code 8888 and reaches this dialog through loadImage, which removes the mask.
                    activity.startActivityForResult(intent, 8888);
                }
            });
        } else {
            warnText.setVisibility(View.GONE);
        }

        // The game-centre entry is added first, so its position never depends on which apps are
        // installed.
        shareItems.add(new IndexEntry("m4399_ope_game_store", "m4399_ope_share_gamebox_icon"));

        if (DeviceHelper.isAppInstalled(activity, "com.tencent.mobileqq")) {
            shareItems.add(new IndexEntry("m4399_ope_share_qq", "m4399_ope_share_qq_icon"));
        }
        if (DeviceHelper.isAppInstalled(activity, "com.sina.weibo")) {
            shareItems.add(new IndexEntry("m4399_ope_share_weibo", "m4399_ope_share_weibo_icon"));
        }
        if (DeviceHelper.isAppInstalled(activity, "com.tencent.mm")) {
            shareItems.add(new IndexEntry("m4399_ope_share_wechat", "m4399_ope_share_weixin"));
        }

        // One column per entry, so all targets sit in a single row whatever their number.
        channelGrid.setNumColumns(shareItems.size());
        adapter = new ShareItemAdapter();
        channelGrid.setAdapter(adapter);

        // Listeners are set last, once shareItems is complete, because clicks index into it.
        setListeners();
    }

    public static void showDialog(Context context, boolean showMask) {
        ShareDialog.showMask = showMask;
        current = new ShareDialog(context);
        // A fresh dialog replaces current even when another is showing; in that case the new one
        // is not shown.
        if (!isShowing) {
            current.show();
            isShowing = true;
        }
    }

    private void setListeners() {
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position, long id) {
                // Entries are matched by their string resource name, the same key used when the
                // list was built.
                IndexEntry item = shareItems.get(position);
                Intent intent;
                if (item.getName().equals("m4399_ope_game_store")) {
                    shareToGameZone();
                } else if (item.getName().equals("m4399_ope_share_qq")) {
                    try {
                        intent = createShareIntent(ShareDialog.this.activity);
                        // An explicit component sends the image to one activity of that package;
                        // if it cannot be started, ActivityNotFoundException leads to a toast
                        // asking to install the app.
                        intent.setComponent(new ComponentName("com.tencent.mobileqq",
                                "com.tencent.mobileqq.activity.JumpActivity"));
                        ShareDialog.this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.show(ShareDialog.this.activity,
                                ResourceHelper.getString("m4399_ope_install_qq_worn"));
                        Logger.logError("Share gamebox share exception:" + e);
                    }
                } else if (item.getName().equals("m4399_ope_share_weibo")) {
                    try {
                        intent = createShareIntent(ShareDialog.this.activity);
                        // Only the package is fixed here, so the system picks the matching send
                        // activity inside it.
                        intent.setPackage("com.sina.weibo");
                        ShareDialog.this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.show(ShareDialog.this.activity,
                                ResourceHelper.getString("m4399_ope_install_sina_worn"));
                        Logger.logError("Share sina share exception:" + e);
                    }
                } else if (item.getName().equals("m4399_ope_share_wechat")) {
                    try {
                        intent = createShareIntent(ShareDialog.this.activity);
                        intent.setComponent(new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                        ShareDialog.this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.show(ShareDialog.this.activity,
                                ResourceHelper.getString("m4399_ope_install_wechat_worn"));
                        Logger.logError("Share wechat circle share exception:" + e);
                    }
                }
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Builds an image ACTION_SEND intent; the read grant lets the receiving app open a content Uri
     * of this app, such as the FileProvider one.
     */
    private Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // A picked image that has no file path is shared by its own Uri.
        intent.putExtra(Intent.EXTRA_STREAM, TextUtils.isEmpty(ScreenshotSaver.getSavedPath()) ? pickedImage
                : getMediaUri(activity, new File(ScreenshotSaver.getSavedPath())));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Turns the file into a content Uri for sharing, first through its MediaStore row found by
     * absolute path, then through FileProvider.
     */
    private Uri getMediaUri(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        Uri uri = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            // Closed whether or not a row matched.
            cursor.close();
        }

        // The authority is the package name plus a fixed suffix, so the app must declare a
        // FileProvider with that authority and a path that covers the file.
        if (uri == null) {
            // MediaStore refuses a new row that names its _data file: it goes by the SDK's file provider.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".m4399.fileprovider", imageFile);
        }

        return uri;
    }

    /**
     * Start the game zone publish page, and the screenshot saved path will be sent through the
     * intent.
     */
    private void shareToGameZone() {
        // Checks first that some app answers the action, so the intent is built only when it may
        // succeed.
        if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ZONE_PUBLISH")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.ZONE_PUBLISH");
            // The token goes to the game centre app alone.
            intent.setPackage("com.m4399.gamecenter");
            DeviceManager deviceManager = DeviceManager.getInstance();

            intent.putExtra("uid", deviceManager.getUserInfo().getUid());
            // The game id string is turned into an int, with 0 given as the default when it does
            // not parse.
            intent.putExtra("game_id", StringUtils.toInt(deviceManager.getGameInfo().getGameId(), 0));
            intent.putExtra("client_id", deviceManager.getGameInfo().getClientId());

            intent.putExtra("uid", deviceManager.getUserInfo().getUid());
            intent.putExtra("access_token", deviceManager.getUserInfo().getAccessToken());
            intent.putExtra("device_id", DeviceManager.getInstance().getDeviceInfo().getDeviceId());

            // The receiver gets the raw file path, not a content Uri; after loadImage this is the
            // picked image's path, or null if its row had none.
            intent.putExtra("share_img_path", ScreenshotSaver.getSavedPath());

            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Another app answers the action, but the game centre app is absent.
                showDownloadGameboxDialog();
            }
        } else {
            showDownloadGameboxDialog();
        }
    }

    /**
     * When the user has not install the gamebox, show the popup with hint to download the gamebox
     * application.
     */
    private void showDownloadGameboxDialog() {
        // No action is taken when the prompt closes.
        OnDismissListener listener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // no-op
            }
        };
        PopupDialogs.showPictureDialog(activity,
                ResourceHelper.getString("m4399_ope_pop_title_download_gbox"),
                true,
                ResourceHelper.getDrawableId("m4399_ope_dialog_without_gamebox"),
                ResourceHelper.getString("m4399_ope_pop_quit_without_gamebox_msg"),
                ResourceHelper.getString("m4399_ope_to_download"),
                ResourceHelper.getString("m4399_ope_cancel"),

                new PopupDialogs.ConfirmCallback() {
                    @Override
                    public void onResult(boolean isConfirm) {
                        if (isConfirm) {
                            // Opens the download page in CustomWebActivity with the URL from
                            // ApiConfig.
                            Intent intent = new Intent(getContext(), CustomWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("custom.web.url", ApiConfig.gameBoxDownloadUrl);
                            activity.startActivity(intent);
                        }
                    }
                },
                listener);
    }

    /**
     * Get the path of the given image uri.
     */
    private String getDataPath(Uri uri, String selection) {
        // Returns the DATA column of the first row for the Uri, or null when the query gives no
        // cursor or no rows.
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared so the next showDialog call shows its dialog.
        isShowing = false;
        // When the dialog is hosted by an AuthActivity, closing it also finishes that activity.
        if (activity != null && activity instanceof AuthActivity) {
            activity.finish();
        }
    }

    /**
     * Image loader for the image picked by user.
     */
    public void loadImage(Uri data) {
        // Decodes the picked image twice, first only its bounds and then a scaled-down bitmap for
        // the preview. It then records the image's path and Uri for sharing and removes the mask.
        InputStream in = null;
        InputStream inScale = null;
        Bitmap resizedBitmap;
        BitmapFactory.Options options;

        try {
            in = activity.getContentResolver().openInputStream(data);
            options = new BitmapFactory.Options();
            // The bounds-only pass reads outWidth without allocating pixels but consumes this
            // stream, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);

            // The larger of image and screen width divided by the smaller: e.g. 4000 px on a 1080
            // px screen gives 3, and 500 px gives 2.
            int scale = options.outWidth > activity.getResources().getDisplayMetrics().widthPixels ?
                    options.outWidth / activity.getResources().getDisplayMetrics().widthPixels :
                    activity.getResources().getDisplayMetrics().widthPixels / options.outWidth;

            BitmapFactory.Options resizedOptions = new BitmapFactory.Options();
            resizedOptions.inJustDecodeBounds = false;
            // Quadrupled for the small preview. With scale 3 the size is 12, which BitmapFactory
            // rounds down to the power of two 8, so a 4000 px wide image decodes at 500 px.
            resizedOptions.inSampleSize = scale * 4;
            inScale = activity.getContentResolver().openInputStream(data);
            resizedBitmap = BitmapFactory.decodeStream(
                    inScale,
                    null, resizedOptions
            );

            previewImage.setImageBitmap(resizedBitmap);
            // If the picked row has no DATA path, this stores null and createShareIntent then
            // falls back to pickedImage.
            ScreenshotSaver.setSavedPath(getDataPath(data, null));
            pickedImage = data;
            ((ViewGroup) contentView).removeView(maskView);

        } catch (FileNotFoundException e) {
            // A Uri that cannot be opened leaves the preview, the recorded path and the mask
            // unchanged.
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether or not decoding succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inScale != null) {
                try {
                    inScale.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the grid from shareItems, inflating a fresh view for every position.
     */
    private class ShareItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click listener reads shareItems directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IndexEntry item = shareItems.get(position);
            convertView = LayoutInflater.from(ShareDialog.this.getContext())
                    .inflate(ResourceHelper.getLayoutId("m4399_ope_share_item"), null);

            TextView name = (TextView) convertView.findViewById(
                    ResourceHelper.getIdId("share_txt"));
            TextView label = (TextView) convertView.findViewById(
                    ResourceHelper.getIdId("share_label"));
            ImageView icon = (ImageView) convertView.findViewById(
                    ResourceHelper.getIdId("share_icon"));

            name.setText(ResourceHelper.getString(item.getName()));
            icon.setImageResource(ResourceHelper.getDrawableId(item.getIcon()));

            // Only the game-centre entry shows the extra label.
            if (item.getName().equals("m4399_ope_game_store")) {
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
