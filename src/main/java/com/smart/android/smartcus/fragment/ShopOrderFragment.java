/*
 * Lists the current user's shop orders page by page, filtered by a status chosen from six
 * segmented buttons, and shows each order as a header row followed by rows for its goods. init
 * looks up the views, selects the status-0 segment and calls loadData. Pull-to-refresh, load-more
 * and segment clicks each reset or advance pageIndex and then call loadData. On success, loadData
 * appends the page to orderList and calls bindDataView, which rebuilds the whole CategoryAdapter
 * from orderList. pageIndex, totalRecords, order_status and orderList are shared by all these
 * paths, and setArgs must run before init for clientNum to take effect.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.Category;
import com.smart.android.smartcus.adapters.CategoryAdapter;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopOrderFragment extends BaseFragment {

    /**
     * Comes from the server's "total", not from orderList.size(); it drives the load-more stop
     * check and the summary text.
     */
    private int totalRecords = 0;   //总记录数
    private final int pageSize = 10;    //每页记录数
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page, so after n
     * non-empty pages it equals n+1.
     */
    private int pageIndex = 1;
    /**
     * When null or empty, no back button is shown; it is also sent as the clientNum request
     * parameter.
     */
    private String clientNum; //跟单num

    /**
     * Must be called before init, which reads clientNum to decide on the back button; every
     * loadData call also reads it.
     */
    public void setArgs(String clientNum) {
        this.clientNum = clientNum;
    }

    private KProgressHUD hud;
    /**
     * Sent as the order_status filter: -1 for the All segment, otherwise one of the codes that
     * getStatus gives a label.
     */
    private int order_status;
    private ListView listView;
    private List<JSONObject> orderList;
    private TextView textOrderSum;
    private Button toggleButtonAll;
    private Button toggleButtonPrepay;
    private Button toggleButtonPreConsign;
    private Button toggleButtonPreRecieve;
    private Button toggleButtonFinish;
    private Button toggleButtonCancel;

    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_order;
    }

    @Override
    protected void init() {
        setTitle("超市订单");
        // The back button appears only when the fragment was opened for a specific clientNum.
        if (!StringUtils.isEmpty(clientNum)) {
            enableLeftButton("返回", 0);
        }
        // initView must run before setupSegmentedControl because it assigns the button fields that
        // setupSegmentedControl colours and wires.
        initView();
        // Status 0 matches the Prepay button that setupSegmentedControl highlights, so the first
        // filter and the highlighted segment agree.
        order_status = 0;
        pageIndex = 1;
        orderList = new ArrayList<>();
        setupSegmentedControl();
        loadData();
    }

    private void initView() {
        textOrderSum = getView().findViewById(R.id.textOrderSum);
        listView = (ListView) getView().findViewById(R.id.listView);

        RefreshLayout refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        // Resets to page 1 and clears the list first, so the new first page replaces the rows
        // instead of being appended to them; finishRefresh(1500) stops the spinner after a delay
        // whether or not the request has finished.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            orderList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example with pageSize 10 and total 25: after three pages pageIndex is 4 and 3*10=30
            // >= 25, so no more data is loaded; after two pages 20 < 25, so another page is
            // requested.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        toggleButtonAll = getView().findViewById(R.id.toggleButtonAll);
        toggleButtonPrepay = getView().findViewById(R.id.toggleButtonPrepay);
        toggleButtonPreConsign = getView().findViewById(R.id.toggleButtonPreConsign);
        toggleButtonPreRecieve = getView().findViewById(R.id.toggleButtonPreRecieve);
        toggleButtonFinish = getView().findViewById(R.id.toggleButtonFinish);
        toggleButtonCancel = getView().findViewById(R.id.toggleButtonCancel);
    }

    /**
     * Marks only Prepay as active at first. In each listener branch exactly one button is made
     * active and its status code is stored, then loading restarts from page 1.
     */
    private void setupSegmentedControl(){
        refreshSegmentedButtonColors(toggleButtonAll, false);
        refreshSegmentedButtonColors(toggleButtonPrepay, true);
        refreshSegmentedButtonColors(toggleButtonPreConsign, false);
        refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
        refreshSegmentedButtonColors(toggleButtonFinish, false);
        refreshSegmentedButtonColors(toggleButtonCancel, false);

        View.OnClickListener onClick = v ->{
            if (v == toggleButtonAll) {
                order_status = -1;
                refreshSegmentedButtonColors(toggleButtonAll, true);
                refreshSegmentedButtonColors(toggleButtonPrepay, false);
                refreshSegmentedButtonColors(toggleButtonPreConsign, false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
                refreshSegmentedButtonColors(toggleButtonFinish, false);
                refreshSegmentedButtonColors(toggleButtonCancel, false);

            }else if (v == toggleButtonPrepay) {
                order_status = 0;
                refreshSegmentedButtonColors(toggleButtonAll, false);
                refreshSegmentedButtonColors(toggleButtonPrepay, true);
                refreshSegmentedButtonColors(toggleButtonPreConsign, false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
                refreshSegmentedButtonColors(toggleButtonFinish, false);
                refreshSegmentedButtonColors(toggleButtonCancel, false);

            }else if (v == toggleButtonPreConsign) {
                order_status = 201;
                refreshSegmentedButtonColors(toggleButtonAll, false);
                refreshSegmentedButtonColors(toggleButtonPrepay, false);
                refreshSegmentedButtonColors(toggleButtonPreConsign, true);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
                refreshSegmentedButtonColors(toggleButtonFinish, false);
                refreshSegmentedButtonColors(toggleButtonCancel, false);

            }else if (v == toggleButtonPreRecieve) {
                order_status = 300;
                refreshSegmentedButtonColors(toggleButtonAll, false);
                refreshSegmentedButtonColors(toggleButtonPrepay, false);
                refreshSegmentedButtonColors(toggleButtonPreConsign, false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, true);
                refreshSegmentedButtonColors(toggleButtonFinish, false);
                refreshSegmentedButtonColors(toggleButtonCancel, false);

            }else if (v == toggleButtonFinish) {
                order_status = 301;
                refreshSegmentedButtonColors(toggleButtonAll, false);
                refreshSegmentedButtonColors(toggleButtonPrepay, false);
                refreshSegmentedButtonColors(toggleButtonPreConsign, false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
                refreshSegmentedButtonColors(toggleButtonFinish, true);
                refreshSegmentedButtonColors(toggleButtonCancel, false);

            }else if (v == toggleButtonCancel) {
                order_status = 101;
                refreshSegmentedButtonColors(toggleButtonAll, false);
                refreshSegmentedButtonColors(toggleButtonPrepay, false);
                refreshSegmentedButtonColors(toggleButtonPreConsign, false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve, false);
                refreshSegmentedButtonColors(toggleButtonFinish, false);
                refreshSegmentedButtonColors(toggleButtonCancel, true);

            }
            //重新加载
            orderList.clear();
            pageIndex = 1;
            loadData();
        };
        toggleButtonAll.setOnClickListener(onClick);
        toggleButtonPrepay.setOnClickListener(onClick);
        toggleButtonPreConsign.setOnClickListener(onClick);
        toggleButtonPreRecieve.setOnClickListener(onClick);
        toggleButtonFinish.setOnClickListener(onClick);
        toggleButtonCancel.setOnClickListener(onClick);
    }

    /**
     * An active button gets white text on blue; an inactive one gets the reverse.
     */
    private void refreshSegmentedButtonColors(Button btn, boolean isActive){
        if (isActive) {
            btn.setTextColor(context.getColor(R.color.white));
            btn.setBackgroundColor(context.getColor(R.color.material_blue));
        }else{
            btn.setTextColor(context.getColor(R.color.material_blue));
            btn.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * Returns without a spinner or request when not logged in, so the list is not rebound.
     * Otherwise it posts the page request to Shop_order/List, appends the results and rebinds.
     */
    private void loadData() {
        if (!StaticVariable.getLoginState()) {
            return;
        }
        // A new HUD is created on each call and stored in hud; the callbacks dismiss whatever hud
        // holds when they run.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Double-brace initialization: an anonymous JSONObject subclass fills params in its
        // instance initializer. ShopOrderFragment.this.pageIndex names the outer field explicitly,
        // and user_id is always 0.
        JSONObject params = new JSONObject() {{
            put("user_id", 0);
            put("page", ShopOrderFragment.this.pageIndex);
            put("size", pageSize);
            put("order_status", order_status);
            put("cusNum", StaticVariable.getUserNum());
            put("clientNum", Utility.myConvertToString(clientNum));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_order", "List", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject json = JSONObject.parseObject(result.Data);
                // total is stored even when the page is empty, so the summary and the load-more
                // check use the latest server count.
                totalRecords = json.getIntValue("total");  //重新设置总记录数
                //json array --> List<Object>
                List<JSONObject> list = json.getJSONArray("data").toJavaList(JSONObject.class);
                // pageIndex advances only when rows arrived; after an empty page the next
                // load-more asks for the same page again.
                if (list != null && list.size() > 0){
                    orderList.addAll(orderList.size(), list);
                    pageIndex++;
                }
                textOrderSum.setText(String.format("共有 %s 份订单", totalRecords));
                // The list is rebound after every successful response, including an empty page.
                bindDataView();
                hud.dismiss();
            }

            @Override
            public void failure(ApiResult result) {
                // Only the spinner is dismissed and a toast shown; orderList, pageIndex and
                // totalRecords stay as they were.
                hud.dismiss();
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    /**
     * Builds a fresh CategoryAdapter from all of orderList on each call. Each order becomes a
     * category whose header comes from getTitleView and whose rows come from its goodsList. It
     * then restores the scroll position and sets the click handling.
     */
    private void bindDataView(){
        //1.设置CategoryAdapter作为总适配器
        CategoryAdapter categoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject item, int position, View convertView, ViewGroup parent) {
                // convertView is reused when given; every field is set again on each call, so a
                // reused view does not keep the previous order's text.
                if (convertView == null) {
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_shopuser_order_main, null);
                }
                TextView textCreateTime = convertView.findViewById(R.id.textcreatetime);
                textCreateTime.setText(String.format("下单:%s", TimeUtil.getTimeStr(item.getLongValue("add_time"))));
                TextView textstatus = convertView.findViewById(R.id.textstatus);
                textstatus.setText(getStatus(item.getIntValue("order_status")));
                TextView texttotal = convertView.findViewById(R.id.texttotal);
                texttotal.setText(String.format("合计:￥%.2f", item.getDouble("actual_price")));
                TextView textuser = convertView.findViewById(R.id.textuser);
                textuser.setText(String.format("收货人：%s", item.getString("consignee")));
                TextView textclientname = convertView.findViewById(R.id.textclientname);
                textclientname.setText(String.format("跟单顾问：%s", item.getString("clientName")));
                TextView textsettlement = convertView.findViewById(R.id.textsettlement);
                // settlementId > 0 counts as settled and is shown in blue; 0, including a missing
                // key (fastjson's getIntValue returns 0), counts as unsettled and is shown in red.
                if (item.getIntValue("settlementId") > 0){
                    textsettlement.setText("已结算");
                    textsettlement.setTextColor(ColorUtils.getColor(R.color.material_blue));
                }else{
                    textsettlement.setText("未结算");
                    textsettlement.setTextColor(ColorUtils.getColor(R.color.material_red));
                }
                return convertView;
            }
        };

        //2.为每个订单添加各自的商品数据适配器
        for (JSONObject order : orderList){
            CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub){
                @Override
                public void convert(ViewHolder holder, JSONObject item, int position) {
                    ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView, item.getString("list_pic_url"));
                    holder.setText(R.id.textname, item.getString("goods_name"));
                    holder.setText(R.id.textspec, item.getString("goods_specifition_name_value"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", item.getDouble("retail_price")));
                    // The quantity is shown with no decimals, e.g. 3.0 shows as "x3".
                    holder.setText(R.id.textsum, String.format("x%.0f", item.getDouble("number")));
                    holder.getView(R.id.textfootcount).setVisibility(View.GONE);
                }
            };
            // Each order must carry a goodsList array; its entries become that order's rows.
            adapter.setData(order.getJSONArray("goodsList").toJavaList(JSONObject.class));

            //3.添加数据适配器
            categoryAdapter.addCategory(order, adapter);
        }

        //4.设置适配器，加载更多后停在原来的位置
        int first = listView.getFirstVisiblePosition();
        listView.setAdapter(categoryAdapter);
        // pageIndex > 2 means at least two pages have loaded: after page 1 it is 2 and the list
        // starts at the top; after page 2 it is 3 and the user's place is kept.
        if (pageIndex > 2) listView.setSelection(first);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject info = null;
            // Header rows are Category items: order_id is read from item 0 of that category's
            // adapter and opens the order bill. Other rows are goods entries and open the
            // mini-program goods page with goods_id and the current user number.
            if(parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                info = ((JSONObject)((Category)parent.getAdapter().getItem(position)).getAdapter().getItem(0));
                getMainActivity().openClientOrderBillFragment(info.getIntValue("order_id"));
            }else {
                info = ((JSONObject)parent.getAdapter().getItem(position));
                String path = String.format("/pages/goods/goods?id=%d&cusnum=%s", info.getInteger("goods_id"), StaticVariable.getUserNum());
                ClassFun.getInstance().LaunchWxMiniProgram(context, path, "MINI_PROGRAM_ID");
            }
        });
    }

    /**
     * Codes with no case, including the -1 used by the All segment, fall to the default label.
     * Codes 102, 401 and 402 get labels but have no segment button.
     */
    private String getStatus(int code){
        switch (code) {
            case 0:
                return "待付款";
            case 101:
                return "已取消";
            case 102:
                return "已删除";
            case 201:
                return "等待发货";
            case 300:
                return "已发货";
            case 301:
                return "已收货";
            case 401:
                return "没有发货退款";
            case 402:
                return "已收货退款退货";
            default:
                return "未知";
        }
    }
}
