/*
 * Profile-and-menu tab screen that fills its header from the shared login state, routes each menu
 * tap to a host navigation method, and handles logout. init() binds views and click listeners in
 * initView() before fillLoginInfo() writes into those same fields. When logged in, it loads the
 * avatar asynchronously and requests the monthly income amount from the server, and when logged
 * out it shows placeholders. On Android 13 and later it may also ask for the notification
 * permission through a launcher that is registered when the fragment is constructed. Logout clears
 * the saved credentials after the user confirms, then closes the activity.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.WebViewActivity;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.CircleImageView;

import java.util.Map;

public class MoreFragment extends BaseFragment {
    /**
     * Assigned at the end of initView() and relabelled by fillLoginInfo() as either a logout or a
     * login button, depending on login state.
     */
    private Button btn_logout;
    private TextView textname,textachivement;
    private CircleImageView avtImageView;
    @Override
    protected int layoutId() {
        return R.layout.fragment_more;
    }

    /**
     * Order matters here: fillLoginInfo() writes to textname, btn_logout and avtImageView, which
     * stay null until initView() has looked them up.
     */
    @Override
    protected void init() {
        setTitle("更多功能");
        initView();
        fillLoginInfo();
        // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU), so older devices
        // skip the request entirely. The launcher fires only when alertPermissionMessage returns
        // true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ClassFun.getInstance().alertPermissionMessage(context,1))
                notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Only delegates to super, so the header is not refreshed on resume; login info is filled
     * once, from init().
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the login flag, user name and user info JSON from StaticVariable and fills the header.
     * The logged-out branch resets all three views so no stale user data stays visible.
     */
    private void fillLoginInfo()
    {
        if (StaticVariable.getLoginState()) {
            textname.setText(StaticVariable.getUserName());
            btn_logout.setText("退出登录");
            //加载用户头像
            if(!Utility.isObjectNull(StaticVariable.getUserInfo().getString("avatarUrl"))) {
                AsyncImageLoader imageLoader=new AsyncImageLoader(context);
                // Index 0 is passed in and handed back as ImageIndex, which this callback ignores.
                // A null bitmap from a failed download falls back to the same placeholder as a
                // missing URL.
                imageLoader.downloadImage(StaticVariable.getUserInfo().getString("avatarUrl"), 0,false,new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap imageBitmap, int ImageIndex) {
                        if (imageBitmap != null) {
                            avtImageView.setImageBitmap(imageBitmap);
                        }else
                            avtImageView.setImageResource(R.mipmap.noperson);
                    }
                });
            }else
                avtImageView.setImageResource(R.mipmap.noperson);
            // The income request runs only for logged-in users, so textachivement keeps its layout
            // default when logged out.
            loadMyAchievement();
        }
        else {
            textname.setText("未登录");
            btn_logout.setText("登录系统");
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }
    /**
     * Uses getView(), so it must run after the fragment's view exists; every id looked up here
     * must be present in fragment_more or the chained call fails.
     */
    private void initView() {
        avtImageView=getView().findViewById(R.id.imageavt);
        textname=getView().findViewById(R.id.textname);
        textachivement=getView().findViewById(R.id.textachivement);
        Button btn_performance=getView().findViewById(R.id.btn_achievement);
        Button btn_incomimg=getView().findViewById(R.id.btn_incomimg);
        //点击个人名字跳转到我的收入
        getView().findViewById(R.id.linename).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCusOrderIncomeFragment();
            }
        });

        //跳转到方案管理
        getView().findViewById(R.id.btn_scheme).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopUserSchemeListFragment(null);
            }
        });

        //点击业绩跳转到业绩统计
        btn_performance.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCusAchivementFragment();
            }
        });
        //结算
        getView().findViewById(R.id.btn_settement).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCusSettementFragment();
            }
        });

        //跳转到个人收入
        btn_incomimg.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCusInComeFragment();
            }
        });

        //跳转到个人信息
        getView().findViewById(R.id.btn_userdetail).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A logged-in user goes straight to the user info screen. Otherwise
                // checkLoginStatus is asked first, and the screen opens only from its success
                // callback. A failure is silently dropped, so nothing opens.
                if(StaticVariable.getLoginState()) {
                    getMainActivity().openUserInfoFragment();
                }else {
                    getMainActivity().checkLoginStatus(new IMapCallBack() {
                        @Override
                        public void success(Map<String, Object> mapinfo) {
                            getMainActivity().openUserInfoFragment();
                        }
                        @Override
                        public void failure(String error) {

                        }
                    });
                }
            }
        });

        //调色数据
        getView().findViewById(R.id.btn_colordata).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openEquipmentFragment();
            }
        });

        //调色方案
        getView().findViewById(R.id.btn_palette).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openPaletteFragment(null);
            }
        });

        //跳转卡片库
        getView().findViewById(R.id.btn_cardlist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColourFeelingListFragment(0,"");
            }
        });

        //优惠促销
        getView().findViewById(R.id.btn_shoppromotion).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopPromotionFragment();
            }
        });

        //客户反馈
        getView().findViewById(R.id.btn_feedback).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopUserFeedbackListFragment(null);
            }
        });

        //点击系统分享
        getView().findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ShareQcCode();
            }
        });

        //点击选色历史记录
        getView().findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openHistoryFragment(null);
            }
        });

        //点击隐私政策
        ((Button)getView().findViewById(R.id.btn_privacy)).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Returns early when the fragment is detached, since the Intent needs context and
                // startActivity needs an attached fragment.
                if(!isAdded()) return;
                Intent intent = new Intent(context, WebViewActivity.class);
                // The "vrUrl" and "title" extras are the keys this intent hands to WebViewActivity
                // for the page to load and its heading.
                intent.putExtra("vrUrl","https://www.appvendor.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

        //填充版权信息
        ((TextView)getView().findViewById(R.id.textpower)).setText(String.format("Powered By %s",getString(R.string.corp_copyright)));
        //填充版本信息
        ((TextView)getView().findViewById(R.id.textversion)).setText(String.format("版本：%s",ClassFun.getInstance().getLocalVersionName(context)));

        //点击退出登录
        btn_logout=getView().findViewById(R.id.btn_logout);
        // The listener only opens a confirmation dialog; nothing is cleared until the user
        // confirms there.
        btn_logout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
               logoutAction();
            }
        });
    }

    /**
     * The positive button removes the stored mobile and password, marks the session logged out,
     * then closes the activity via MyApp. The negative button only dismisses the dialog.
     */
    private void logoutAction(){
        new MyAlertDialog(context).builder()
                .setTitle("退出登录")
                .setMsg("退出登录后，下次登录时需要需要重新输入帐号与密码，是否确定要退出登录？")
                .setPositiveButton("确定", view -> {
                    // The two keys are deleted before the login state is cleared and the activity
                    // is finished, so no saved credential survives the exit.
                    ClassFun.getInstance().deleteSharedPre(context,"userLoginMobile");
                    ClassFun.getInstance().deleteSharedPre(context,"userLoginPassword");
                    StaticVariable.setLoginState(false);
                    MyApp.getInstance().finishActivity();
                }).setNegativeButton("取消", view -> {

        }).show();
    }

    /**
     * Sends the current user number as "cusNum" in a POST to the "Gy_Customer" /
     * "CustomerMonthIncoming" endpoint. The body is built as an anonymous JSONObject subclass
     * whose initializer block does the put.
     */
    private void loadMyAchievement(){
        JSONObject param=new JSONObject(){{
            put("cusNum", StaticVariable.getUserNum());
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerMonthIncoming", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // apiResult.Data is parsed as a JSON string. getDoubleValue yields 0 when "money"
                // is absent, so the label then reads "¥0.00元".
                JSONObject jsonData= JSONObject.parseObject(apiResult.Data);
                // The amount is shown with two decimals, e.g. 1234.5 becomes "¥1234.50元". A failed
                // request leaves the previous text unchanged because failure() does nothing.
                textachivement.setText(String.format("¥%.2f元",Utility.myConvertDouble(jsonData.getDoubleValue("money"))));
            }

            @Override
            public void failure(ApiResult apiResult) {

            }
        });
    }

    /**
     * Shows ShareAsQcCodeFragment as a dialog on the inherited fragmentManager under the tag
     * "qccode", passing the download link, a title, a slogan, null for the fourth argument and a
     * hint line.
     */
    private void ShareQcCode(){
        ShareAsQcCodeFragment.newInstance("https://applink.example/download",
                "艺涂易客户",
                "生活有爱，因你更出色! 智能配色客户管理工具",
                null,
                "扫描二维码下载App，或直接微信分享").show(fragmentManager,"qccode");
    }

    /**
     * Registered as a field initializer so registration happens during construction, before the
     * fragment is created, as registerForActivityResult requires. A denial opens the app's
     * permissions dialog for push messages.
     */
    private final ActivityResultLauncher<String> notifyPermission=registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if(!granted){
                    ClassFun.getInstance().showPermissionsDialog(context, "推送消息", true);
                }
            }
    );
    /**
     * Declares the navigation entry points for the customer, client and shop screens. Several take
     * an int orderType or a JSONObject of parameters, and the calls in initView pass null, 0 or ""
     * for the ones they use.
     */
    public interface MoreFragmentDelegate{
        void openCusOrderIncomeFragment();//客户订单收益
        void openCusInComeFragment();//客户收益明细
        void openCusSettementFragment();//申请结算
        void openCusPayBillFragment(int orderType);//付款单
        void openCusOrderBillFragment(int orderType);//订单
        void openCusAchivementFragment();//业绩
        void openCusSettlementBillFragment(int orderType, boolean isFragmentType);//结算单
        void openClientSettementFragment(JSONObject Client_Parameters);
        void openClientPayBillFragment(int orderType);
        void openClientSettlementBillFragment(int orderType);//结算单
        void openClientOrderBillFragment(int orderType);//订单
        void openClientOrderIncomeFragment(JSONObject Client_Parameters);//我的收益
        void openClientInComeFragment(JSONObject Client_Parameters);//客户收益明细

        void openUserInfoFragment();//个人信息
        void openHistoryFragment(String cusKeyword);//点色历史

        void openShopUserFragment(int from);//客户管理
        void openShopUserFeedbackListFragment(JSONObject Customer_Parameters);//反馈列表
        void openPaletteFragment(String customerId);//调色方案
        void openShopOrderFragment(String keyword);//订单列表
        void openShopPromotionFragment();//优惠促销
        void openShopUserSchemeListFragment(JSONObject Customer_Parameters);//方案列表
        void openEquipmentFragment();//调色数据
        void openColourFeelingListFragment(int type,String keyword);

    }
}
