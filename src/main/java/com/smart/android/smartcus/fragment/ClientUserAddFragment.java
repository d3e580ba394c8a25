/*
 * Form for adding a consultant with name, sex, mobile, password, WeChat, address, bank, account
 * and user type. Sex and user type come from wheel pickers that store the chosen text in fields
 * and echo it on their rows, while the rest are edit rows. The Save button hides the keyboard and
 * runs checkData, which stops at the first failing rule with a toast. saveShopUserInfo then posts
 * a JSON record to Gy_Client/AddClient while a spinner shows, and on success closes this modal.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientUserAddFragment extends BaseFragment {

    /**
     * Kept in a field so both API callbacks can dismiss the spinner that saveShopUserInfo shows.
     */
    private KProgressHUD hud;

    private MyOneLineView textname;
    private MyOneLineView textsex;
    private MyOneLineView textmobile;
    private MyOneLineView textusertype;
    private MyOneLineView textwechat;
    private MyOneLineView textaddress;
    private MyOneLineView textbank;
    private MyOneLineView textaccount;
    private MyOneLineView textpassword;

    /**
     * An empty string means nothing has been picked yet, which checkData rejects through
     * isObjectNull.
     */
    private String sex = "";
    private String usertype = "";

    @Override
    protected void init() {

        setTitle("新增顾问");
        enableLeftButton("返回", 0);
        enableRightButton("保存", 0);

        initView();

    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_add;
    }

    @Override
    protected void navLeftClicked() {

        // Close soft keyboard
        KeyboardUtils.hideSoftInput(getView());

        // The keyboard is hidden before the base class handles going back.
        super.navLeftClicked();

    }

    @Override
    protected void navRightClicked() {

        // Close soft keyboard
        KeyboardUtils.hideSoftInput(getView());

        // Validate and save
        checkData();

    }

    private void initView() {

        textname = getView().findViewById(R.id.textname);
        textmobile = getView().findViewById(R.id.textmobile);
        textpassword = getView().findViewById(R.id.textpassword);
        textwechat = getView().findViewById(R.id.textwechat);
        textaddress = getView().findViewById(R.id.textaddress);
        textusertype = getView().findViewById(R.id.textusettype);
        textsex = getView().findViewById(R.id.textsex);
        textbank = getView().findViewById(R.id.textbank);
        textaccount = getView().findViewById(R.id.textaccount);

        textname.initItemWidthEdit(R.mipmap.icon_name, "姓名", "请输入真实姓名");

        textsex.initMine(R.mipmap.btn_user, "性别", "请选择", true);
        textsex.setRightTextColor(R.color.material_blue);
        textsex.setOnRootClickListener(view -> {

            // Hides the keyboard first so it does not cover the picker.
            KeyboardUtils.hideSoftInput(view);

            showSexDialog();

        },0);

        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入手机号码");

        textpassword.initItemWidthEdit(R.mipmap.icon_name, "密码", "请输入登录密码");

        textwechat.initItemWidthEdit(R.mipmap.icon_wechat, "微信", "请输入微信号码");
        textaddress.initItemWidthEdit(R.mipmap.icon_address, "地址", "请输入地址");

        textbank.initItemWidthEdit(R.mipmap.icon_address, "银行", "请输入开户银行");
        textaccount.initItemWidthEdit(R.mipmap.icon_address, "帐号", "请输入银行帐号");

        textusertype.initMine(R.mipmap.btn_user, "用户类型", "请选择", true);
        textusertype.setRightTextColor(R.color.material_blue);
        textusertype.setOnRootClickListener(view -> {

            KeyboardUtils.hideSoftInput(view);

            showUserTypeDialog();
        },1);

    }

    private void showSexDialog() {

        List<Object> dataSource = new ArrayList<>();

        dataSource.add("男");
        dataSource.add("女");

        // The cast requires the fragment's context to be an AppCompatActivity.
        OptionPicker picker = new OptionPicker((AppCompatActivity) context);

        picker.setData(dataSource);
        picker.setTitle("请选择设备");
        picker.setHeight(900);
        // Position 0 is only pre-selected on the wheel; sex stays empty until the picked listener
        // fires.
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);

        picker.setOnOptionPickedListener((position, item) -> {

            // The displayed text itself is the value sent to the server, so the stored value is
            // exactly what the row shows.
            sex = Utility.myConvertToString(item);
            textsex.setRightText(sex);

        });

        picker.show();

    }

    private void showUserTypeDialog() {

        List<Object> dataSource = new ArrayList<>();

        // Each label here is sent verbatim as userType, so changing one changes the stored value.
        dataSource.add("品牌经销商");
        dataSource.add("承包商");
        dataSource.add("建筑师");
        dataSource.add("室内装潢师");
        dataSource.add("室内设计师");
        dataSource.add("业主");
        dataSource.add("经纪人");
        dataSource.add("其他");

        OptionPicker picker = new OptionPicker((AppCompatActivity) context);

        picker.setData(dataSource);
        picker.setTitle("请选择职业");
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);

        picker.setOnOptionPickedListener((position, item) -> {

            usertype = Utility.myConvertToString(item);
            textusertype.setRightText(usertype);

        });

        picker.show();

    }

    private void checkData() {

        // Checks run in a fixed order of name, sex, mobile present, mobile format, password, user
        // type, then address; WeChat, bank and account may be left empty.
        if (textname.getEditContent().length() == 0) {
            ToastUtility.showLong("真实姓名不能为空");
            return;
        }

        if (Utility.isObjectNull(sex)) {
            ToastUtility.showLong("请选择顾问性别");
            return;
        }

        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showLong("手机号码不能为空");
            return;
        }

        // The number must match the utility library's exact mobile pattern, not just be non-empty.
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showLong("手机号码格式不正确");
            return;
        }

        if (textpassword.getEditContent().length() == 0) {
            ToastUtility.showLong("登录密码不能为空");
            return;
        }

        if (Utility.isObjectNull(usertype)) {
            ToastUtility.showLong("请选择用户类型");
            return;
        }

        if (textaddress.getEditContent().length() == 0) {
            ToastUtility.showLong("地址不能为空");
            return;
        }

        saveShopUserInfo();

    }

    private void saveShopUserInfo() {

        // The city below comes from the stored user info, so nothing is sent while it is not loaded.
        if (StaticVariable.getUserInfo() == null) {
            ToastUtility.showLong("请先登录系统");
            return;
        }

        // The spinner is shown before the request and dismissed in both callbacks.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        JSONObject jObject = new JSONObject();

        jObject.put("name", textname.getEditContent());
        jObject.put("sex", sex);
        jObject.put("mobile", textmobile.getEditContent());
        jObject.put("password", textpassword.getEditContent());
        jObject.put("weChat", textwechat.getEditContent());
        jObject.put("address", textaddress.getEditContent());
        jObject.put("bank", textbank.getEditContent());
        jObject.put("account", textaccount.getEditContent());
        jObject.put("userType", usertype);
        // Creation time is the device clock in epoch milliseconds.
        jObject.put("createTime", System.currentTimeMillis());

        // These fields are constants sent with every record added from this form.
        jObject.put("remark", "服务中心手工添加");
        jObject.put("id", 0);
        jObject.put("number", "");
        jObject.put("orgNum", "01");
        // Ties the new consultant to the current user's number.
        jObject.put("cusNum", StaticVariable.getUserNum());
        jObject.put("lastLoginMethord", 1);
        // Safe to dereference here because the null check at the top of this method returned early
        // otherwise.
        jObject.put("cityCode", StaticVariable.getUserInfo().getString("cityCode"));
        jObject.put("cityName", StaticVariable.getUserInfo().getString("cityName"));

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "AddClient", jObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {

                hud.dismiss();

                ToastUtility.showShort("新增顾问成功！");

                // The form closes only on success; on failure it stays open so the user can
                // correct the input.
                getMainActivity().closeModalFragment(self, true);

            }

            @Override
            public void failure(ApiResult data) {

                hud.dismiss();

                // Error 50003 gets its own message saying the phone number is already used by
                // another consultant; any other error gets a generic one.
                if (data.Errno == 50003) {
                    ToastUtility.showShort("您输入的电话号码已被其他顾问占用！");
                } else {
                    ToastUtility.showShort("新增顾问信息时发生错误！");
                }

            }

        });

    }

}
