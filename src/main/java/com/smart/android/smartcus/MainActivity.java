/*
 * Hosts the bottom-tab screen: five root fragments, each with its own stack of fragments, handled
 * through members inherited from MainFragmeneDelegate. onCreate handles the first-run consent
 * screen, registers a push receiver on Huawei/Honor devices, builds the tabs, and then runs
 * checkLoginStatus. That check tries auto-login first and falls back to the LoginFragment dialog.
 * Only after login succeeds does it select tab 0 and schedule the app-open trace and in-app
 * messages. LoginFragment's forgot-password broadcast reaches PasswordReceiver, which opens
 * ForgotPasswordFragment. Once isDealloActivity is set by saving or restoring state, most entry
 * points relaunch the app instead of continuing.
 */
package com.smart.android.smartcus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.huawei.agconnect.appmessaging.model.PictureMessage;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.smart.android.smartcus.activity.InfoProtectActivity;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.fragment.ClientFragment;
import com.smart.android.smartcus.fragment.MoreFragment;
import com.smart.android.smartcus.fragment.OrderFragment;
import com.smart.android.smartcus.fragment.ShopOrderFragment;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.NSTimer;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class MainActivity extends  MainFragmeneDelegate implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{

	public HiAnalyticsInstance hiAnalyticsService;
    private PasswordReceiver forgotReceiver;
    private HuaweiPushReceiver huaweiPushReceiver;

	/**
	 * Action that HuaweiPushReceiver filters on.
	 */
	private static final String CODELABS_ACTION = "com.smartcus.apppush.action";
    /**
     * Must equal the string LoginFragment broadcasts, or the forgot-password dialog never opens.
     */
    private static final String FORGOTPASSWORD_ACTION = "com.smart.smartcus.forgotpws.action";
    // Muting time interval
    private static final long CLICK_INTERVAL_TIME = 300;
    /**
     * Static, so it is shared by every instance and starts at 0.
     */
    private static long lastClickTime ;

    /**
     * Registered as a field initializer because registration must happen before the activity
     * starts. Only RESULT_OK records consent and clears firstLogin; any other result leaves
     * firstLogin true, so the next onCreate shows the consent screen again.
     */
    private final ActivityResultLauncher<Intent> consentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    ClassFun.getInstance().saveSharedPre(this, "agreeContact", "yes");
                    ((MyApp) MyApp.getInstance()).firstLogin = false;
                }
            });

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // After a save or restore of state, the app is relaunched instead of rebuilding this
        // screen.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

		//初始化第三方SDK
        if (((MyApp)MyApp.getInstance()).firstLogin) {
            ((MyApp)MyApp.getInstance()).launchThirdSDK();
            //未同意隐私政策时先显示隐私保护说明
            consentLauncher.launch(new Intent(this, InfoProtectActivity.class));
        }

		//获取HMS的日志服务
		hiAnalyticsService = HiAnalytics.getInstance(this);

        ((MyApp)MyApp.getInstance()).setMainActivity(this);

		//本Activity隐藏标题栏,窗口布局占满整个屏幕
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.hide();
		}
		setContentView(R.layout.activity_main);
        
		initView();

		// The brand match ignores case. The receiver exists only on these brands, which is why
		// onDestroy checks it for null.
		if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
		    //注册华为推送接收器
            huaweiPushReceiver = new HuaweiPushReceiver();
            IntentFilter huaweiFilter = new IntentFilter();
            huaweiFilter.addAction(CODELABS_ACTION);
            registerReceiver(huaweiPushReceiver, huaweiFilter);
        }

        //初始每个Tab对应的fragment列表
        tabFragments = new ArrayList<>(5);

        for (int i =0; i< 5; i++) {
            tabFragments.add(new ArrayList<Fragment>());
        }

        tabsInstance = new Fragment[5];

        // The slot order must match the index each radio button sets in onCheckedChanged.
        tabsInstance[0] = new ShopUserFragment();
        tabsInstance[1] = new ClientFragment();
        tabsInstance[2] = new ShopOrderFragment();
        tabsInstance[3] = new OrderFragment();
        tabsInstance[4] = new MoreFragment();

        //用于检查用户是否处于登录状态,如果未登录则显示登录界面进行登录。
        //在用户未登录的情况下无法使用其他操作和功能
        checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                // Checked again because the callback also fires when the user is still logged out.
                if (StaticVariable.getLoginState()) {

                    //通过定时器记录打开App并启动应用内消息
                    NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                        @Override
                        public void run() {
                            ClassFun.getInstance().appPagesTrace("打开App");
                            startAppMessage();
                        }
                    });



                    //设置底部Tab菜单的初始选中项目
                    setSelectedTab(0);
                }
            }

            // Nothing to do here, because checkLoginStatus has already shown the login dialog on
            // failure.
            @Override
            public void failure(String error) {

            }
        });
	}

    private void initView() {
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        mRadioGroup.setOnCheckedChangeListener(this);

        // These buttons feed onClick's double-tap detection.
        findViewById(R.id.shopuser_rb).setOnClickListener(this);
        findViewById(R.id.client_rb).setOnClickListener(this);
        findViewById(R.id.equipment_rb).setOnClickListener(this);
        findViewById(R.id.more_rb).setOnClickListener(this);

    }


    /**
     * Enables fetching and display, then fires the "AppLaunch" trigger. The click listener only
     * handles picture messages and logs their action URL.
     */
    private void startAppMessage() {
        AGConnectAppMessaging appMessaging = AGConnectAppMessaging.getInstance();

        appMessaging.setFetchMessageEnable(true);

        appMessaging.setDisplayEnable(true);

        appMessaging.trigger("AppLaunch");

        appMessaging.addOnClickListener((AppMessage appMessage, Action action) -> {

            if (!(appMessage instanceof PictureMessage)) return;
            PictureMessage pictureMessage = (PictureMessage) appMessage;
            LogUtils.eTag("hhhh",pictureMessage.getPicture().getActionUrl());
        });
    }

    /**
     * 检查登录状态,如果没有登录则显示登录界面
     * @param callBack 登录检查结果回调
     */
    public void checkLoginStatus(IMapCallBack callBack) {

        // Three outcomes: already logged in posts success; auto-login success sets the state and
        // posts success; auto-login failure shows the login dialog and also posts failure.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        if (!StaticVariable.getLoginState()) {
            ClassFun.getInstance().userAutoLogin(MainActivity.this, new IMapCallBack() {
                @Override
                public void success(Map map) {

                    Handler handler = new Handler(Looper.getMainLooper());

                    // Posting to the main looper means the state change and the callback run on
                    // the UI thread, whatever thread auto-login used.
                    handler.post(() -> {

                        StaticVariable.setLoginState(true);

                        if (callBack!= null)
                            callBack.success(null);
                    });
                }

                @Override
                public void failure(String error) {
                    StaticVariable.setLoginState(false);

                    //如果Activity已被销毁,则不处理。
                    if (isDealloActivity) {
                        AppUtils.relaunchApp();
                        return;
                    }

                    if(isFinishing()){
                        return;
                    }

                    // If the dialog login later succeeds, the same callBack also receives success,
                    // after the failure posted below.
                    showLoignFramgent(new IMapCallBack() {
                        @Override
                        public void success(Map map) {
                            if (callBack!= null)
                                callBack.success(null);

                        }

                        @Override
                        public void failure(String error) {

                            if (callBack!= null)
                                callBack.failure("登录系统失败");

                        }
                    });

                    // Posted right away, so callBack sees failure("请先登录系统") before the user has
                    // had a chance to log in through the dialog.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        StaticVariable.setLoginState(false);

                        if (callBack!=null)
                            callBack.failure("请先登录系统");
                    });
                }
            });
        }else {
            // Posted even when logged in, so callers always get the result asynchronously on the
            // main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (callBack!=null)
                    callBack.success(null);
            });
        }
    }

    /**
     * Returns without calling back when the activity is being torn down, when the fragment manager
     * is destroyed, or when a dialog tagged "loginfragment" already exists. A second call
     * therefore never opens a second dialog.
     */
    public void showLoignFramgent(IMapCallBack back) {
        if (isDealloActivity) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.isDestroyed()) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag("loginfragment");

        if (fragment != null){
            return;
        }

        LoginFragment loginFragment = LoginFragment.newInstance();
        loginFragment.show(fragmentManager,"loginfragment");

        // Blocks dismissal by back press or outside touch, so the dialog's own buttons are the
        // only way out.
        loginFragment.setCancelable(false);

        loginFragment.setLoginStatusListener(new LoginFragment.onLoginStatusListener() {

            @Override
            public void loginStatus(Boolean loginSuccess) {
                Handler handler = new Handler(Looper.getMainLooper());

                // Stores the reported result as the login state and routes it to success or
                // failure on the main thread.
                handler.post(() -> {
                    StaticVariable.setLoginState(loginSuccess);

                    if (loginSuccess) {

                        if (back != null)
                            back.success(null);

                    } else {
                        if (back != null)
                            back.failure(null);
                    }
                });
            }
        });
    }



    /**
     * @description 显示密码处理结果
     */
    private void  forgetPasswordResult() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.isDestroyed()) {
            return;
        }
        // A true result marks the user logged in and opens tab 0 without another login. A false
        // result brings the login dialog back.
        ForgotPasswordFragment fragment = ForgotPasswordFragment.newInstance();
        fragment.show(fragmentManager,"passwordfragment");

        fragment.setCancelable(false);
        fragment.setGetPassworListener(new ForgotPasswordFragment.onGetPassworListener() {
            @Override
            public void getPasswordResult(Boolean getResult) {
                if (getResult) {
                    //如果用户修改密码成功则直接进行登录

                    ToastUtility.showShort("找回密码成功");

                    StaticVariable.setLoginState(true);
                    setSelectedTab(0);

                }else {
                    showLoignFramgent(new IMapCallBack() {
                        @Override
                        public void success(Map map) {
                            setSelectedTab(0);
                        }

                        @Override
                        public void failure(String error) {
                            ToastUtility.showShort("登录系统失败");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Two clicks within 300 ms clear the current tab's stack and show its root again. For
        // example, clicks at 1000 and 1200 differ by 200, which counts as a double tap. That path
        // returns before updating lastClickTime, so a click at 1250 also counts, because 250 is
        // still under 300.
        long curClickTime = SystemClock.uptimeMillis();
        if (curClickTime - lastClickTime < CLICK_INTERVAL_TIME) {

            clearTabFragment();

            setFragment(tabsInstance[selectedTabIndex]);

            return;
        }

        lastClickTime = curClickTime;
    }

    //底部菜单按钮选择事件
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        // Skips exactly one change event and then resets the flag.
        if (isStartClearRadio){
            isStartClearRadio = false;
            return;
        }

        // If no case matches, the label stays "未知" and the previous selectedTabIndex is reused.
        String curFunction = "未知";

        switch (checkedId) {
            case R.id.shopuser_rb: 	//业主
                selectedTabIndex = 0;
                curFunction = "业主";
                break;
            case R.id.client_rb: 	//客户
                selectedTabIndex = 1;
                curFunction = "顾客";
                break;
            case R.id.equipment_rb: //订单
                selectedTabIndex = 2;
                curFunction = "超市订单";
                break;
            case R.id.order_rb: 	//订单
                selectedTabIndex = 3;
                curFunction = "调色订单";
                break;

            case R.id.more_rb: 		//更多
                selectedTabIndex = 4;
                curFunction = "更多";
                break;
        }

        // Shows the top of the tab's stack if it has fragments, otherwise the tab's root fragment.
        List<Fragment> fragments = tabFragments.get(selectedTabIndex);

        if (fragments.size() > 0)
            showModalFragment(fragments.get(fragments.size()-1));
        else
            setFragment(tabsInstance[selectedTabIndex]);

        ClassFun.getInstance().appMenuTrace("首页菜单",curFunction);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an empty stack calls exit(); otherwise it closes the top fragment. Both paths
        // return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            List<Fragment> fragments = tabFragments.get(selectedTabIndex);
            if (fragments.size() < 1) {

                exit();

                return false;
            }

            Fragment fragment = fragments.get(fragments.size() - 1);
            closeModalFragment(fragment, false);

            return false;
        }else
            return super.onKeyDown(keyCode, event);

    }


	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		// From here on, resumes, tab changes and login checks relaunch the app.
		isDealloActivity = true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isDealloActivity = true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The relaunch does not return early, so the receiver below is still registered.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
        }

        //注册找回密码的动态广播接收器
        if (forgotReceiver == null) {
            forgotReceiver = new PasswordReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(FORGOTPASSWORD_ACTION);
            registerReceiver(forgotReceiver, intentFilter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (huaweiPushReceiver != null) {
            unregisterReceiver(huaweiPushReceiver);
        }
        // Unregisters and nulls the field so it is released only once.
        if (forgotReceiver != null) {
            unregisterReceiver(forgotReceiver);
            forgotReceiver = null;
        }
    }

    /**
     * Non-static so it can call forgetPasswordResult on this activity.
     */
    public class PasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isDealloActivity) {
                AppUtils.relaunchApp();
                return;

            }

            if(intent.getAction().equals(FORGOTPASSWORD_ACTION)){
                forgetPasswordResult();
            }
        }
    }

    /**
     * 接收华为推送消息的广播接收者
     */
    public static class HuaweiPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("msg");
                if (message != null) {
                    Log.i("hhhh", "Receive msg:" + bundle.getString("msg"));
                    ((MyApp) MyApp.getInstance()).setConsoleText(context.getString(R.string.app_name), message);
                }

            }
        }
    }

}
