/*
 * Holds process-wide Android state for the payment code: the application context, a device info
 * string, image-loading setup and a JSON string of extra request params. init must run first. It
 * stores the application context, initializes the resource, launch-history and device helpers, and
 * configures the shared image loader and display options that RechargeConfig uses to preload
 * channel icons. setParams stores the extra params, and getExtraParams and setPhone then rewrite
 * fields inside that JSON. All fields are static, so the singleton only gives access to the
 * instance methods.
 */
package app.core.pay;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkContext {

    private static SdkContext instance;
    private static String extraParams;
    private static String deviceInfo;
    private static Context appContext;// 持有应用的上下文
    private static DisplayImageOptions displayOptions;
    private static ImageLoader imageLoader;

    private SdkContext() {
    }

    public synchronized static SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static void initUtils() {
        DeviceHelper.init(appContext);
    }

    private void initDisplayOptions() {
        // Duration in milliseconds for the fade-in of loaded images.
        int duration = 300; // 图片载入的渐显动画设置为0.3s
        FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(duration);
        // The same placeholder drawable is shown for empty URIs and for failed loads; RGB_565
        // stores two bytes per pixel and no alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ResourceHelper.getDrawableId("m4399_rec_ftnnyb"))
                .showImageOnFail(ResourceHelper.getDrawableId("m4399_rec_ftnnyb"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(displayer)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Config Universal Image Loader.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Loader threads run two steps below normal priority, newest requests are served first
        // (LIFO), disk cache files are named by the MD5 of the URI and capped at 16, and only one
        // size of each image is kept in memory.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(appContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(16)
                .writeDebugLogs()
                .build();
        imageLoader.init(configuration);
    }

    /**
     * 初始化应用的上下文配置项。
     */
    public void init(Context context) {
        // Hold application context.
        appContext = context.getApplicationContext();
        // Read into a local variable here and not used further in this method.
        String pkgName = appContext.getPackageName();

        // Must come before initDisplayOptions, which looks up the placeholder drawable through
        // ResourceHelper.
        ResourceHelper.init(appContext);
        LaunchHistory.init(appContext);
        deviceInfo = DeviceHelper.getDeviceInfo(appContext);

        initDisplayOptions();
        initImageLoader();
        // Init common utils.
        initUtils();
    }

    /**
     * 当更改手机号时，调用此方法以更新 device_info。
     *
     * @param mob 更改的手机号码
     */
    public void setPhone(String mob) {
        // deviceInfo becomes the bare number, replacing the value read at init. If the extra
        // params are not a JSON object, or not set yet, they are left unchanged without notice.
        String device_info = mob;
        deviceInfo = mob;
        String ex_params = getExtraParams();
        if (ex_params == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject(ex_params);
            // Overwrites any existing PHONE value with the new number and stores the re-serialized
            // JSON.
            params.put("PHONE", device_info);
            extraParams = params.toString();
        } catch (JSONException e) {

        }
    }

    /**
     * 返回保存的参数 json 字符串，并写入当前网络类型。
     *
     * @return json字符串。
     */
    public String getExtraParams() {
        // Each call rewrites the stored params with the current NETWORK_TYPE. A value that is not
        // a JSON object, or null before setParams, is returned exactly as stored.
        if (extraParams == null) {
            return null;
        }
        try {
            JSONObject params = new JSONObject(extraParams);
            // The stored string itself is replaced, so the network type in it is always the one
            // from the latest call.
            params.put("NETWORK_TYPE", DeviceHelper.getNetworkType(appContext));
            extraParams = params.toString();
        } catch (JSONException e) {
        }
        return extraParams;
    }

    public void setParams(String params) {
        this.extraParams = params;
    }
}
