package com.smart.android.smartcus.wxapi;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.modules.StaticVariable;

import java.util.List;

/**
 * Logs the service centre (Gy_Customer) in by its mobile and password.
 */
public class WXLogin {

    private static final WXLogin instance = new WXLogin();

    public enum loginByMobileAction {
        login
    }

    public static WXLogin getInstance() {
        return instance;
    }

    /**
     * Asks the backend for the Gy_Customer with this mobile and password. On success the user's
     * record, number, name and id are in StaticVariable and the callback gets the record; the
     * login state is left to the caller.
     */
    public void getUserInfoByMobile(loginByMobileAction action, String mobile, String password, final IMapCallBack callBack) {
        // A # would end the filter's string literal.
        if (mobile == null || password == null || mobile.contains("#") || password.contains("#")) {
            callBack.failure("手机号码或密码不能包含#");
            return;
        }
        String strWhere = String.format("Mobile=#%s# and Password=#%s#", mobile, password);
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("Gy_Customer", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                List<JSONObject> users = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (users == null || users.size() == 0) {
                    callBack.failure("没有匹配的用户");
                    return;
                }
                JSONObject user = users.get(0);
                StaticVariable.setUserInfo(user);
                StaticVariable.setUserNum(user.getString("number"));
                StaticVariable.setUserName(user.getString("name"));
                StaticVariable.setUserId(user.getIntValue("id"));
                callBack.success(user);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }
}
