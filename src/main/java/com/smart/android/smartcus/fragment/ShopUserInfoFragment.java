/*
 * Shows one shop owner's record on a detail screen and lets the user change it through the server.
 * setArgs must run before init, because init and initView read shopUser without null checks.
 * initView fills the views and wires taps that lead to saveShopUserProject, updatePromoter,
 * lockShopUser and updateStopFlag. Each of these sends the record as a PUT to Shop_user and, after
 * the server answers, either replaces the shared shopUser object or keeps its in-place change and
 * updates the affected views. The project, archive and stop changes set isModi, which
 * navLeftClicked passes to the host when the screen closes.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.activity.ClientHelperActivity;
import com.smart.android.smartcus.activity.ObjLocationMapActivity;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.GPS;
import com.smart.android.smartcus.modules.GPSConverterUtils;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;
import java.util.Map;

public class ShopUserInfoFragment extends BaseFragment {

    /**
     * The record being shown and edited. It is read directly in init and initView, so setArgs must
     * supply it first. saveShopUserProject and updatePromoter replace it with a new object, while
     * lockShopUser and updateStopFlag change it in place before sending.
     */
    private JSONObject shopUser;
    /**
     * Optional extra address. The order-address row is shown only when this is non-empty.
     */
    private String orderAddress;
    private TextView textproject;
    private TextView textarea;
    private TextView textaddress;
    private CheckBox checkstopflag;
    private CheckBox checkislocked;
    private Button btn_lockscheme;
    private TextView linelock;
    private TextView linestop;
    private TextView linemore;
    private Button btn_stop;
    private Button btn_scheme;
    /**
     * Set to true after a successful project, archive or stop change and handed to
     * closeModalFragment on leaving, so the host can tell whether the record was saved.
     */
    private boolean isModi = false;
    private Button btn_detail;
    /**
     * Shared by the address, project and area fields. Tapping any of them opens the same dialog,
     * which edits all three together and hands its result to saveShopUserProject.
     */
    private final NoDoubleClickListener listener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // newInstance receives the current shopUser, so the dialog starts from the values
            // shown now.
            ShopUserProjectFragment fragment = ShopUserProjectFragment.newInstance(shopUser);
            // The method reference makes the dialog's result go straight to the PUT request in
            // saveShopUserProject.
            fragment.setOnProjectSetListener(ShopUserInfoFragment.this::saveShopUserProject);
            // Not cancelable, so back or an outside tap won't dismiss it; it has to close through
            // its own buttons.
            fragment.setCancelable(false);
            fragment.show(fragmentManager, "ShopUserProjectFragment");
        }
    };
    private TextView textpromotioner;

    /**
     * Registering in a field initializer satisfies the rule that launchers be registered before
     * the fragment is created. The picker returns the chosen client as a serializable map under
     * the client key. A cancel or a missing intent leaves the record untouched.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Map client = (Map) result.getData().getSerializableExtra("client");
            updatePromoter(client);
        }
    });

    /**
     * Navigation callbacks that a host implements for this owner screen.
     */
    public static interface ShopUserInfoFragmentDelegate {

        void openShopUserSchemeFragment(JSONObject shopUser);

        /**
         * isModi tells the host whether anything was saved while the screen was open.
         */
        void closeModalFragment(Fragment fragment, boolean isModi);

        void openShopUserGoodSumFragment(JSONObject shopUser);

        void openShopUserFavFragment(JSONObject shopUser);

        void ShopUserDetailFragment(JSONObject shopUser);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_info;
    }

    /**
     * Must be called before init, which dereferences shopUser.
     */
    public void setArgs(JSONObject shopUser, String orderAddress) {
        this.shopUser = shopUser;
        this.orderAddress = orderAddress;
    }

    @Override
    protected void init() {
        setTitle("业主详情");
        enableLeftButton("返回", 0);
        // An empty promotioner marks an owner with no adviser. The right button then offers
        // assignment instead of the more screen, and navRightClicked repeats the same test when
        // tapped.
        if (Utility.isObjectNull(shopUser.getString("promotioner"))) {
            enableRightButton("指派", 0);
        } else {
            enableRightButton("更多", 0);
        }
        initView();
    }

    @Override
    protected void navLeftClicked() {
        // Hands isModi to the host before the base class handles the back action.
        getMainActivity().closeModalFragment(self, isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // Tests the field again at tap time instead of relying on the choice made in init.
        if (Utility.isObjectNull(shopUser.getString("promotioner"))) {
            Intent intent = new Intent(context, ClientHelperActivity.class);
            // The result comes back through the launcher field's callback, which passes the chosen
            // client to updatePromoter.
            launcher.launch(intent);
        } else {
            getMainActivity().openShopUserFavFragment(shopUser);
        }
    }

    private void initView() {
        TextView textprovince = getView().findViewById(R.id.textprovince);
        linelock = getView().findViewById(R.id.linelock);
        linestop = getView().findViewById(R.id.linestop);
        linemore = getView().findViewById(R.id.linemore);
        btn_stop = getView().findViewById(R.id.btn_stop);
        btn_scheme = getView().findViewById(R.id.btn_scheme);
        btn_lockscheme = getView().findViewById(R.id.btn_lockscheme);
        btn_detail = getView().findViewById(R.id.btn_detail);
        // A stopped owner hides every action except the stop button, which then offers
        // re-enabling. The success branch of updateStopFlag builds the same two layouts, so the
        // two places must be kept in step.
        if (shopUser.getBooleanValue("stopFlag")) {
            btn_stop.setText("启用业主");
            btn_detail.setVisibility(View.GONE);
            btn_scheme.setVisibility(View.GONE);
            btn_lockscheme.setVisibility(View.GONE);
            linelock.setVisibility(View.GONE);
            linemore.setVisibility(View.GONE);
            linestop.setVisibility(View.GONE);
        } else {
            btn_stop.setText("停用业主");
            btn_detail.setVisibility(View.VISIBLE);
            btn_scheme.setVisibility(View.VISIBLE);
            btn_lockscheme.setVisibility(View.VISIBLE);
            linelock.setVisibility(View.VISIBLE);
            linemore.setVisibility(View.VISIBLE);
            linestop.setVisibility(View.VISIBLE);
        }
        // The archive button text follows islock_scheme: an unarchived owner is offered archiving
        // and an archived one unarchiving.
        if (!shopUser.getBooleanValue("islock_scheme"))
            btn_lockscheme.setText("归档业主");
        else
            btn_lockscheme.setText("解档业主");

        TextView textcity = getView().findViewById(R.id.textcity);
        TextView textbirthday = getView().findViewById(R.id.textbirthday);
        TextView textreal_name = getView().findViewById(R.id.textreal_name);
        TextView textsex = getView().findViewById(R.id.textsex);
        textpromotioner = getView().findViewById(R.id.textpromotioner);
        TextView textmobile = getView().findViewById(R.id.textmobile);
        TextView textlast_login_ip = getView().findViewById(R.id.textlast_login_ip);
        TextView textlast_login_time = getView().findViewById(R.id.textlast_login_time);
        TextView textnickname = getView().findViewById(R.id.textnickname);
        TextView textcreatetime = getView().findViewById(R.id.textCreateTime);
        TextView textsource = getView().findViewById(R.id.textsource);
        TextView textpushmessage = getView().findViewById(R.id.textpushmessage);
        TextView textorderaddress = getView().findViewById(R.id.textorderaddress);
        TextView textcityname = getView().findViewById(R.id.textcityname);
        TextView textcitycode = getView().findViewById(R.id.textcitycode);
        TextView textlong = getView().findViewById(R.id.textlong);
        TextView textlat = getView().findViewById(R.id.textlat);
        TextView textpassword = getView().findViewById(R.id.textpassword);
        TextView textwechat = getView().findViewById(R.id.textwechat);
        textproject = getView().findViewById(R.id.textproject);
        textarea = getView().findViewById(R.id.textarea);
        textaddress = getView().findViewById(R.id.textaddress);
        checkstopflag = getView().findViewById(R.id.checkstopflag);
        checkislocked = getView().findViewById(R.id.checkislocked);

        textprovince.setText(shopUser.getString("province"));
        textcity.setText(shopUser.getString("city"));
        textpassword.setText(shopUser.getString("password"));
        textwechat.setText(shopUser.getString("wechat"));
        textcityname.setText(shopUser.getString("cityName"));
        textcitycode.setText(shopUser.getString("cityCode"));
        // Printed with ten decimal places. A missing coordinate reads as 0 from getDoubleValue and
        // shows as 0.0000000000.
        textlong.setText(String.format("%.10f", shopUser.getDoubleValue("longitude")));
        textlat.setText(String.format("%.10f", shopUser.getDoubleValue("latitude")));
        if (!Utility.isObjectNull(shopUser.getString("address")))
            textaddress.setText(shopUser.getString("address"));
        else
            textaddress.setText("未设置");
        textaddress.setOnClickListener(listener);

        if (!Utility.isObjectNull(shopUser.getString("project")))
            textproject.setText(shopUser.getString("project"));
        else
            textproject.setText("未设置");
        textproject.setOnClickListener(listener);

        // Zero, negative or absent area counts as unset. For example, 120 is shown as 120 m².
        if (shopUser.getIntValue("area") > 0)
            textarea.setText(String.format("%s m\u00B2", shopUser.getIntValue("area")));
        else
            textarea.setText("未设置");
        textarea.setOnClickListener(listener);

        checkstopflag.setChecked(shopUser.getBooleanValue("stopFlag"));
        checkislocked.setChecked(shopUser.getBooleanValue("islock_scheme"));
        // Birthday uses the default pattern of myConvertLongToDate, while the login and register
        // times below pass an explicit date-time pattern.
        textbirthday.setText(Utility.myConvertLongToDate(shopUser.getLongValue("birthday")));
        textreal_name.setText(shopUser.getString("real_name"));
        if (Utility.isObjectNull(shopUser.getString("promotioner"))) {
            textpromotioner.setText("未指派");
            textpromotioner.setTextColor(Color.RED);
        } else
            textpromotioner.setText(shopUser.getString("promotioner"));
        textsex.setText(shopUser.getString("gender"));
        textlast_login_ip.setText(shopUser.getString("last_login_ip"));
        textmobile.setText(shopUser.getString("mobile"));
        // Only a positive last_login_time is formatted. Zero or an absent value means the owner
        // has never logged in.
        if (shopUser.getLongValue("last_login_time") > 0)
            textlast_login_time.setText(Utility.myConvertLongToDate(shopUser.getLongValue("last_login_time"),"yyyy-MM-dd HH:mm:ss"));
        else
            textlast_login_time.setText("未登录过");
        textnickname.setText(shopUser.getString("nickname"));
        textcreatetime.setText(Utility.myConvertLongToDate(shopUser.getLongValue("register_time"), "yyyy-MM-dd HH:mm:ss"));
        // The order-address and push-message rows stay hidden unless there is text to put in them.
        if (!Utility.isObjectNull(orderAddress)) {
            textorderaddress.setText(orderAddress);
            getView().findViewById(R.id.lineorderaddr).setVisibility(View.VISIBLE);
        }
        if (!Utility.isObjectNull(shopUser.getString("pushmessage"))) {
            textpushmessage.setText(shopUser.getString("pushmessage"));
            getView().findViewById(R.id.linepushmsg).setVisibility(View.VISIBLE);
        }
        textsource.setText(shopUser.getString("source"));

        textpromotioner.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Finds the adviser by promoter_id. openClientDetails returns at once when
                // promoter_id is 0, so this tap does nothing for an unassigned owner.
                String strWhere = String.format("id=%s", Utility.myConvertInt(shopUser.get("promoter_id")));
                openClientDetails(strWhere);
            }
        });

        btn_detail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().ShopUserDetailFragment(shopUser);
            }
        });

        btn_scheme.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Scheme planning opens only when promoter_id is nonzero. Otherwise a toast says
                // no adviser has been assigned.
                if (Utility.myConvertInt(shopUser.get("promoter_id")) != 0 && !Utility.isObjectNull("clientNum"))
                    getMainActivity().openShopUserSchemeFragment(shopUser);
                else
                    ToastUtility.showShort("该业主没有指派顾问，不能制订方案");
            }
        });


        btn_stop.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                stopShoper();
            }
        });

        btn_lockscheme.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String title, message;
                // The dialog text is chosen from the current flag. Confirming calls lockShopUser,
                // which flips that flag.
                if (shopUser.getBooleanValue("islock_scheme")) {
                    title = "解档业主";
                    message = "解档业主后，方案将可以进行任何修改，原有的业主信息可能被更改，并且不可恢复，是否继续解档业主";
                } else {
                    title = "归档业主";
                    message = "归档业主后，方案将不允许进行任何修改，这样可以减少由于不当修改而产生的纠纷，是否继续归档业主";
                }
                new MyAlertDialog(context).builder().setTitle(title).setMsg(message).
                        setPositiveButton("确定", view -> lockShopUser()).
                        setNegativeButton("取消", view -> {
                        }).show();
            }
        });

        //如果业主实名，则加载实名系列字段
        if (shopUser.getBooleanValue("is_real")) {
            // The real-name row appears only for verified owners. Its link queries clients by
            // shopuser_id instead of by id, but it still goes through openClientDetails, so it
            // does nothing without a nonzero promoter_id.
            getView().findViewById(R.id.linereal).setVisibility(View.VISIBLE);
            TextView textisreal = getView().findViewById(R.id.textisreal);
            textisreal.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    String strWhere = String.format("shopuser_id=%s", Utility.myConvertInt(shopUser.get("id")));
                    openClientDetails(strWhere);
                }
            });
        }

        getView().findViewById(R.id.lineLogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A coordinate below 1.0 on either axis counts as no location. This also covers
                // the 0 that an absent value reads as.
                if (shopUser == null || shopUser.getDoubleValue("latitude") < 1.0 || shopUser.getDoubleValue("longitude") < 1.0) {
                    ToastUtility.showShort("暂时没有该业主的位置信息");
                    return;
                }

                JSONObject obj = new JSONObject();
                // The stored latitude and longitude go through gcj02_To_Bd09, and only the
                // converted pair is put into the object sent to the map screen.
                GPS loc = GPSConverterUtils.gcj02_To_Bd09(shopUser.getDoubleValue("latitude"), shopUser.getDoubleValue("longitude"));
                // Uses real_name when it is set and falls back to nickname otherwise.
                obj.put("name", Utility.isObjectNull(shopUser.getString("real_name")) ? shopUser.getString("nickname") : shopUser.getString("real_name"));
                obj.put("latitude", loc.getLat());
                obj.put("longitude", loc.getLon());
                obj.put("address", shopUser.getString("address"));
                Intent intent = new Intent(context, ObjLocationMapActivity.class);
                intent.putExtra("obj", obj);
                startActivity(intent);
            }
        });
    }

    /**
     * The dialog's object replaces shopUser only after the server accepts it, so a failed save
     * leaves both the record and the screen unchanged.
     */
    private void saveShopUserProject(JSONObject project) {
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", project, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
                shopUser = project;
                textproject.setText(shopUser.getString("project"));
                textaddress.setText(shopUser.getString("address"));
                // Unlike initView, this always prints the area with its unit, so an area of 0
                // shows as 0 m² instead of the unset text.
                textarea.setText(String.format("%s m\u00B2",shopUser.getIntValue("area")));
                ToastUtility.showShort("设置业主项目成功！");
                isModi = true;
            }

            @Override
            public void failure(ApiResult ar) {
                ToastUtility.showShort("设置业主项目发生错误！" + ar.Errmsg);
            }
        });
    }

    /**
     * A null map means the picker returned no client, so nothing is sent.
     */
    private void updatePromoter(Map client) {
        if (client == null) {
            ToastUtility.showLong("请选择顾问");
            return;
        }
        // Parsing the serialized record gives a separate object. The PUT carries the new adviser
        // while shopUser keeps its old values until success.
        JSONObject data = JSON.parseObject(shopUser.toJSONString());
        // Both adviser fields come from the picked client map. A missing id goes through
        // myConvertInt the same way a present one does.
        data.put("promoter_id", Utility.myConvertInt(client.get("id")));
        data.put("promoter_name", Utility.myConvertToString(client.get("name")));

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", data, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult ar) {
                        // Local changes and both notifications happen only when Errno is 0.
                        if (ar.Errno == 0) {
                            ToastUtility.showLong("指派顾问给业主成功");
                            // From here on the copy with the new adviser is the shared record that
                            // later requests send.
                            shopUser = data;
                            textpromotioner.setText(Utility.myConvertToString(client.get("name")));
                            textpromotioner.setTextColor(ColorUtils.getColor(R.color.material_blue));
                            // The owner is notified only when a weixin_formid is stored. The
                            // adviser is pushed a notice by sendMsgToClient either way.
                            if (!Utility.isObjectNull(shopUser.getString("weixin_formid"))) {
                                String title = "电话：" + Utility.myConvertToString(client.get("mobile"));
                                // The page path carries the adviser's cusNum as a query parameter,
                                // and the adviser's phone becomes the message body.
                                String page = "page/index/index?cusnum=" + client.get("cusNum");
                                sendReplyToShopUser(Utility.myConvertToString(client.get("name")), "已为您分配专属装修顾问", title, page);
                            } else
                                ToastUtility.showShort("该业主没有订阅信息, 通知业主失败");
                            sendMsgToClient(client);
                        }
                    }

                    @Override
                    public void failure(ApiResult ar) {
                        ToastUtility.showLong("指派顾问给业主发生错误");
                    }
                }
        );
    }

    /**
     * Packs the whole owner record together with the sender, title, message and page into a single
     * POST to the ReplyWxMsgToClient action of Shop_user. Both callbacks are empty, so the outcome
     * is neither shown nor acted on.
     */
    private void sendReplyToShopUser(String sender, String title, String content, String page) {
        // The anonymous subclass's initializer block fills the object as it is created. It reads
        // shopUser at call time, so the record sent is the one just saved.
        JSONObject data = new JSONObject() {
            {
                put("userInfo", shopUser);

                put("sender", sender);

                put("title", title);

                put("message", content);

                put("page", page);
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ReplyWxMsgToClient", data, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
            }

            @Override
            public void failure(ApiResult ar) {
            }
        });
    }

    /**
     * Does nothing unless the owner has a nonzero promoter_id, whatever strWhere asks for. It
     * requests page 1 with a page size of 1, so only the first matching Gy_Client record can be
     * opened.
     */
    private void openClientDetails(String strWhere) {
        if (shopUser != null && Utility.myConvertInt(shopUser.get("promoter_id")) != 0) {
            PagerFilter filter = new PagerFilter();
            filter.setStrWhere(strWhere);
            filter.setPageSize(1);
            filter.setPageIndex(1);
            ApiUtils.getInstance().request("Gy_Client", filter, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult ar) {
                    JSONObject obj = JSONObject.parseObject(ar.Data);
                    // recordList is read from the parsed Data string. An empty list leads to a
                    // toast instead of navigation.
                    List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                    if (list != null && list.size() > 0) {
                        getMainActivity().openClientInfoFragment(list.get(0));
                    } else
                        ToastUtility.showShort("没有相关顾问的信息");
                }

                @Override
                public void failure(ApiResult ar) {
                    ToastUtility.showShort("相关顾问信息时发生错误");
                }
            });
        }
    }

    private void sendMsgToClient(Map client) {
        // The notice text names the owner by nickname and gender. The push goes to the client's
        // number under Gy_Client and is passed false as its last argument.
        String notice = String.format("业主名称：%s, 性别：%s。请尽快与其联系，并为其制订相应的装修方案。", shopUser.get("nickname"), shopUser.get("gender"));
        ClassFun.getInstance().PushNoticeToUser("Gy_Client", Utility.myConvertToString(client.get("number")), "公司为您分配了一个潜在业主", notice, false);
    }

    private void stopShoper() {
        // Stopping asks for confirmation first. Re-enabling an owner who is already stopped goes
        // straight to updateStopFlag.
        if (!shopUser.getBooleanValue("stopFlag")) {
            new MyAlertDialog(context).builder().setTitle("停用业主").setMsg("停用业主后，将不能对该业主进行任何操作。是否继续停用？").
                    setPositiveButton("确认", view -> {
                        updateStopFlag();
                    }).
                    setNegativeButton("取消", view -> {
                    }).show();
        } else {
            updateStopFlag();
        }
    }

    private void lockShopUser() {
        // The progress indicator is shown before the request and dismissed in both the success and
        // failure callbacks.
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The flag is flipped on the shared record before sending, because the PUT sends shopUser
        // itself. The success branch reads the new value, and the failure branch flips it back.
        shopUser.put("islock_scheme", !shopUser.getBooleanValue("islock_scheme"));
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
                hud.dismiss();
                // Here the flag already holds its new value. True means archiving just succeeded,
                // and false means unarchiving did.
                if (shopUser.getBooleanValue("islock_scheme")) {
                    ToastUtility.showShort("归档业主成功");
                    btn_lockscheme.setText("业主解档");
                } else {
                    ToastUtility.showShort("业主解档成功");
                    btn_lockscheme.setText("归档业主");
                }
                // Keeps the read-only checkbox in line with the saved flag, as initView does on
                // first display.
                checkislocked.setChecked(shopUser.getBooleanValue("islock_scheme"));
                isModi = true;
            }

            @Override
            public void failure(ApiResult ar) {
                // revert the local toggle
                shopUser.put("islock_scheme", !shopUser.getBooleanValue("islock_scheme"));
                hud.dismiss();
                ToastUtility.showShort("归档业主发生错误");
            }
        });
    }

    private void updateStopFlag() {
        // Saves the archive flag first, because stopping forces it to true and a failed request
        // must restore its earlier value, not just negate it. For example, stopping an unarchived
        // owner sends stopFlag true and islock_scheme true; on failure both go back to false.
        boolean isLockScheme = shopUser.getBooleanValue("islock_scheme");
        shopUser.put("stopFlag", !shopUser.getBooleanValue("stopFlag"));
        // stopping an owner also archives it
        if (shopUser.getBooleanValue("stopFlag"))
            shopUser.put("islock_scheme", true);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {

                // Mirrors initView's stopped layout and also ticks checkislocked, since stopping
                // set islock_scheme. Re-enabling leaves islock_scheme as it is, so an owner
                // stopped and then re-enabled stays archived.
                if (shopUser.getBooleanValue("stopFlag")) {
                    ToastUtility.showShort("停用业主成功！");
                    btn_detail.setVisibility(View.GONE);
                    btn_scheme.setVisibility(View.GONE);
                    btn_lockscheme.setVisibility(View.GONE);
                    checkislocked.setChecked(true);
                    linelock.setVisibility(View.GONE);
                    linemore.setVisibility(View.GONE);
                    linestop.setVisibility(View.GONE);
                    btn_stop.setText("启用业主");
                } else {
                    ToastUtility.showShort("启用业主成功！");
                    btn_detail.setVisibility(View.VISIBLE);
                    btn_scheme.setVisibility(View.VISIBLE);
                    btn_lockscheme.setVisibility(View.VISIBLE);
                    linelock.setVisibility(View.VISIBLE);
                    linemore.setVisibility(View.VISIBLE);
                    linestop.setVisibility(View.VISIBLE);
                    btn_stop.setText("停用业主");

                }
                // The stop checkbox is updated in both branches from the value that was just
                // saved.
                checkstopflag.setChecked(shopUser.getBooleanValue("stopFlag"));
                isModi = true;
            }

            @Override
            public void failure(ApiResult ar) {
                // restore both flags to their previous values
                shopUser.put("stopFlag", !shopUser.getBooleanValue("stopFlag"));
                shopUser.put("islock_scheme", isLockScheme);
                ToastUtility.showShort("停用业主时发生错误！");
            }
        });
    }

}
