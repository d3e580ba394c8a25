/*
 * Runs app-wide startup and holds state shared across the app, gating most third-party setup on
 * whether the user has agreed to the privacy policy. onCreate always installs the crash handler
 * and isolates WebView data per process. It then either calls launchThirdSDK at once (consent
 * stored as "yes") or turns APM collection off and marks firstLogin. launchThirdSDK configures
 * dialogs, Huawei AGConnect/APM, image loading, WeChat and push. It also starts a delayed initOss
 * and a repeating timer that pushes device and location details into the shared user info on the
 * server.
 */
package com.smart.android.smartcus;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.Utils;
import com.github.gzuliyujiang.dialog.DialogColor;
import com.github.gzuliyujiang.dialog.DialogConfig;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.apms.APMS;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.BackendImageDownloader;
import com.smart.android.smartcus.base.BaseApplication;
import com.smart.android.smartcus.base.CrashHandler;
import com.smart.android.smartcus.modules.BadgeUtils;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.NSTimer;
import com.smart.android.smartcus.modules.PushNotification;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.Utility;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.TimerTask;

public class MyApp extends BaseApplication {

    /**
     * WeChat API handle, static so other code can reach it; stays null until registToWX runs
     * inside launchThirdSDK.
     */
    public static IWXAPI mWxApi;

    /**
     * Holds whichever MainActivity last registered itself; it is null until setMainActivity is
     * called.
     */
    public MainActivity mainActivity = null;
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }
    public MainActivity getMainActivity() {return mainActivity;}

    /**
     * Set to true only when onCreate finds no stored consent; nothing in this class resets it.
     */
    public boolean firstLogin;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init(this);

        // From API 28 a WebView data directory cannot be shared between processes, so every
        // process except the main one, whose name equals the package name, gets its own suffix;
        // this must run before any WebView is created in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Only the exact stored string "yes" counts as consent; a missing or any other value
        // leaves the SDKs unstarted.
        if ("yes".equals(
                ClassFun.getInstance().readSharedPre(this, "agreeContact"))) {

            launchThirdSDK();
        } else {
            //未同意隐私政策前，关闭APM采集
            APMS.getInstance().enableCollection(false);
            firstLogin = true;
        }
    }

    public void launchThirdSDK() {
        DialogConfig.setDialogStyle(0);
        DialogColor dialogColor = new DialogColor()
                .cancelTextColor(0xFF999999)
                .okTextColor(0xFF0099CC);
        DialogConfig.setDialogColor(dialogColor);

        // Initializes AGConnect only when no instance exists yet, so a second call to
        // launchThirdSDK does not re-initialize it.
        if (AGConnectInstance.getInstance() == null) {
            AGConnectInstance.initialize(getApplicationContext());
        }

        //仅限同意隐私条款后，激活APM SDK
        APMS.getInstance().enableCollection(true);

        AccessNetworkManager.getInstance().setAccessNetwork(true);

        Utils.init(this);
        initImageLoader(getApplicationContext());
        initSetting();
        registToWX();

        //获取设备网络的IP
        ClassFun.getInstance().GetNetIp();

        // Huawei and Honor devices (brand matched case-insensitively) get a token through
        // getToken; every other brand uses initCloudChannel instead.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            getToken();
        } else {
            initCloudChannel(getApplicationContext());
        }

        initBaiDuLocation();

        // Handler() binds to the looper of the calling thread, so initOss runs about 500 ms later
        // on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            initOss();
        },500);

        //定时上传用户信息
        NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
            @Override
            public void run() {
                // NSTimer is given an interval of 10, and each tick calls updateUserInfo, which
                // does nothing until the user is logged in.
                updateUserInfo();
            }
        });

    }


    private void registToWX() {
        mWxApi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",false);
        //将应用的appId注册到微信
        mWxApi.registerApp("YOUR_WX_APP_ID");
    }

    private void initSetting() {
        //保存当前APP版本号
        String versionName = ClassFun.getInstance().getLocalVersionName(this);
        StaticVariable.setAppVersion(versionName);
    }


    /**
     * Builds the global ImageLoader configuration; static so it can be called with any Context,
     * and it must run before ImageLoader is used elsewhere.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 gives loader threads priority 3, below normal, so decoding competes
        // less with the UI.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();

        //文件名加密规则
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());

        //缓存文件最大为500M
        config.diskCacheSize(500 * 1024 * 1024);

        // LIFO serves the most recently requested image first, which favours rows that have just
        // scrolled into view.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // All downloads go through BackendImageDownloader rather than the library's default
        // downloader.
        config.imageDownloader(new BackendImageDownloader(context));
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Fills the shared user info object with IP, device id, app version and device details, then
     * sends it with a PUT to "Gy_Customer" with no callback. It runs only when logged in and user
     * info exists.
     */
    private void updateUserInfo() {
        JSONObject userInfo = StaticVariable.getUserInfo();

        if (StaticVariable.getLoginState() && userInfo != null) {

            // Coordinates are sent only when |lat − 0.2| > 0.2, i.e. lat above 0.4 or below 0; for
            // example lat 0 gives d = 0.2 and is skipped, while lat 31.2 gives 31.0 and is sent.
            Double d = Math.abs(StaticVariable.getLatitude() - 0.2);
            if (d > 0.2D) {
                userInfo.put("latitude", StaticVariable.getLatitude());
                userInfo.put("longitude", StaticVariable.getLongitude());
            }

            userInfo.put("lastLoginIp",StaticVariable.getLocalIp());
            userInfo.put("androidDeviceId", StaticVariable.getDeviceId());
            //保存当前APP版本号
            String versionName = ClassFun.getInstance().getLocalVersionName(this.getApplicationContext());
            userInfo.put("appVersion", versionName);

            userInfo.put("mobileType","Android");
            userInfo.put("mobileVersionName", DeviceUtils.getSDKVersionName());
            userInfo.put("mobileModel",DeviceUtils.getModel());
            userInfo.put("mobileManufacturer", DeviceUtils.getManufacturer());

            //将用户数据更新到服务器
            ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Customer",userInfo,null);

        }
    }

    /**
     * Posts a local notification on channel "app" only when Utility.isObjectNull rejects neither
     * title nor content.
     */
    public void setConsoleText(String sTitle, String sContent) {
        if (!Utility.isObjectNull(sTitle) &&  !Utility.isObjectNull(sContent)) {

            PushNotification notification = new PushNotification(this.getApplicationContext());
            notification.sendNotification(sTitle, sContent, "app");

            // On Huawei/Honor devices the launcher badge is set to 1, not incremented, so repeated
            // messages still show 1.
            if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
                BadgeUtils.setCount(1, this.getApplicationContext());
            }
        }
    }

    /**
     * 得到进程名字
     * @param context
     * @return 进程名字
     */
    private String getProcessName(Context context) {

        if (context == null) return null;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans running processes for the current pid; if none matches, the method returns null,
        // and onCreate then treats the process as not the main one.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {

            if (processInfo.pid == android.os.Process.myPid()) {

                return processInfo.processName;
            }
        }
        return null;
    }

}
