/*
 * Shows a shop user's orders, each as a header followed by its goods lines. LoadData posts the
 * user id to the Shop_user OrderList endpoint, whose response holds a main array of orders and a
 * sub array of order goods. bindDataView builds one header per order, and getOrderId supplies that
 * header's sub-adapter with the goods whose order_id equals the order's id. Tapping a header
 * passes an order id to the delegate set through setDetegate, and tapping a goods line opens its
 * goods page through ClassFun. getStatus turns each order's status code into the header's status
 * text.
 */
package com.smart.android.smartcus.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.Category;
import com.smart.android.smartcus.adapters.CategoryAdapter;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopUserOrderView extends LinearLayout {
    /**
     * Must be set through setDetegate before a header is tapped, since the click handler calls it
     * directly.
     */
    private onShopUserOrderDetegate detegate;

    /**
     * Used by the spinner, the adapters and the header inflater; headers cast it to Activity, so
     * an Activity context is required.
     */
    private Context context = null;
    private ListView listView;
    private JSONObject shopUser;

    public ShopUserOrderView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    /**
     * Each call sends a new request and replaces the list adapter once the answer arrives.
     */
    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        LoadOrderData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
    }

    /**
     * 查询订单
     */
    private void LoadOrderData() {
        final KProgressHUD hud = KProgressHUD.create(this.context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        hud.show();

        HashMap<String, Object> params = new HashMap<String, Object>() {{
            // The map captures shopUser at creation, right after LoadData stored it.
            put("user_id", Utility.myConvertInt(shopUser.getIntValue("id")));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "OrderList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                // Both the main and sub arrays must be present in Data; toJavaList turns each
                // element into a JSONObject.
                JSONObject _object = JSONObject.parseObject(apiResult.Data);
                List<JSONObject> _listMain = _object.getJSONArray("main").toJavaList(JSONObject.class);
                List<JSONObject> _listSub = _object.getJSONArray("sub").toJavaList(JSONObject.class);
                bindDataView(_listMain, _listSub);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    /**
     * 绑定界面元素
     * @param shopUserOrderList 订单集合
     * @param shopOrderGoodsList 订单明细
     */
    private void bindDataView(List<JSONObject> shopUserOrderList, List<JSONObject> shopOrderGoodsList) {
        CategoryAdapter adapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject o, int position, View convertView, ViewGroup parent) {
                // Every field below is rewritten on each call, so a recycled header shows the
                // current order's values.
                if (convertView == null) {
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_shopuser_order_main, null);
                }
                TextView textCreateTime = (TextView) convertView.findViewById(R.id.textcreatetime);
                // add_time is read as a long and formatted by Utility with the given date-time
                // pattern; a missing field reads as 0.
                textCreateTime.setText((String.format("下单:%s", Utility.myConvertLongToDate(o.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss"))));

                TextView textStatus = (TextView) convertView.findViewById(R.id.textstatus);
                textStatus.setText(getStatus(o.getIntValue("order_status")));

                TextView textTotal = (TextView) convertView.findViewById(R.id.texttotal);
                // actual_price is shown with two decimals, e.g. 99.9 gives 合计:￥99.90.
                textTotal.setText((String.format("合计:￥%.2f", o.getDouble("actual_price"))));

                TextView textClientName = (TextView) convertView.findViewById(R.id.textclientname);
                textClientName.setText(String.format("%s", o.getString("clientName")));

                convertView.findViewById(R.id.textuser).setVisibility(GONE);
                convertView.findViewById(R.id.lineclient).setVisibility(GONE);

                return convertView;
            }
        };

        // Orders keep the server's order, and each gets its own sub-adapter, so lines appear under
        // the order they belong to.
        for (JSONObject item : shopUserOrderList) {
            CommonAdapter<JSONObject> subAdapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject o, int pos) {
                    ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView, o.getString("list_pic_url"));
                    holder.setText(R.id.textname, o.getString("goods_name"));
                    holder.setText(R.id.textspec, o.getString("goods_specifition_name_value"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", o.getDouble("retail_price")));
                    // number is read as a double and printed with no decimals, e.g. 2.0 gives x2.
                    holder.setText(R.id.textsum, String.format("x%.0f", o.getDouble("number")));
                    holder.getView(R.id.textfootcount).setVisibility(GONE);
                }
            };

            subAdapter.setData(this.getOrderId(item.getIntValue("id"), shopOrderGoodsList));
            adapter.addCategory(item, subAdapter);
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A header position yields the Category itself; its first goods line supplies the
            // order_id passed to the delegate, so this relies on each order having at least one
            // line.
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                Category category = (Category) parent.getAdapter().getItem(position);
                JSONObject _object = (JSONObject) category.getAdapter().getItem(0);
                detegate.openShopOrderDetail(_object.getIntValue("order_id"));
            } else {
                // Other positions are goods lines; their goods_id and the user number from
                // StaticVariable form the goods page path.
                JSONObject o = (JSONObject)parent.getAdapter().getItem(position);
                String params = String.format("/pages/goods/goods?id=%d&cusnum=%s", o.getInteger("goods_id"), StaticVariable.getUserNum());
                ClassFun.getInstance().LaunchWxMiniProgram(this.context,params , "gh_placeholder");
            }
        });
    }

    /**
     * 获取商品订单集合
     * @param orderId 订单号
     * @param shopOrderGoodsList 商品集合
     * @return 返回明细条目
     */
    private List<JSONObject> getOrderId(int orderId, List<JSONObject> shopOrderGoodsList) {
        // Scans every line once per order, keeping input order; an order with no matching lines
        // gets an empty list.
        List<JSONObject> goodsList = new ArrayList<>();

        for (JSONObject item : shopOrderGoodsList) {
            if (orderId == item.getIntValue("order_id")) {
                goodsList.add(item);
            }
        }

        return goodsList;
    }

    /**
     * Implemented by the host to handle a header tap; it receives the order_id taken from the
     * tapped order's first goods line.
     */
    public interface onShopUserOrderDetegate {
        void openShopOrderDetail(int shopOrderId);
    }

    public void setDetegate(onShopUserOrderDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * 获取订单状态
     * @param orderStatus 状态码
     * @return 返回状态
     */
    private String getStatus(int orderStatus) {
        // Maps seven fixed status codes to labels; any other code, e.g. 200, or a missing field
        // read as 0, falls to the default label.
        switch (orderStatus) {
            case 101:
                return "订单已取消";
            case 102:
                return "订单已删除";
            case 201:
                return "订单已付款";
            case 300:
                return "订单已发货";
            case 301:
                return "用户确认收货";
            case 401:
                return "没有发货退款";
            case 402:
                return "已收货退款退货";
            default:
                return "未知";
        }
    }
}
