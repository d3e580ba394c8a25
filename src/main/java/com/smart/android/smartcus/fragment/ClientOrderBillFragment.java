/*
 * Loads one shop order by id and shows its header details and goods list. setArgs must supply the
 * order id before init, which hides the content area and calls loadData to request the order list
 * filtered by that id with a page size of 1. On a match, the first row becomes order, its
 * goodsList feeds the list adapter, the content area is revealed, and a right button to the
 * settlement bill appears only when settlementId is positive. Tapping a goods row passes a goods
 * page path to LaunchWxMiniProgram.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

public class ClientOrderBillFragment extends BaseFragment {

    private ListView listView;
    private KProgressHUD hud;
    private int order_id;
    /**
     * Null until the load succeeds; navRightClicked checks it so the right button does nothing
     * before an order is present.
     */
    private JSONObject order;
    private List<JSONObject> goodsList;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_order_bill;
    }

    public void setArgs(int order_id) {
        this.order_id = order_id;
    }

    @Override
    protected void init() {
        setTitle("超市订单详情");
        enableLeftButton("返回",0);
        initView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        if(this.order == null)return;
        getMainActivity().openClientSettlementBillFragment(order.getIntValue("settlementId"));
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        // The content stays hidden until an order has loaded, so its labels are not shown empty.
        getView().findViewById(R.id.linecontent).setVisibility(View.GONE);
    }

    //region 数据加载
    private void loadData() {

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();


        // Anonymous JSONObject subclass with an initializer block: the id filter plus page 1 and
        // size 1 returns at most the one order.
        JSONObject params = new JSONObject() {{
            put("order_status", -1);
            put("page", 1);
            put("size", 1);
            put("strWhere", "id=" + order_id);
        }};


        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_order", "List", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult rjo) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(rjo.Data);
                // An empty data array means no order matched the id, which is reported below with
                // a toast.
                List<JSONObject> orderlist = jsonObject.getJSONArray("data").toJavaList(JSONObject.class);
                if (orderlist != null && orderlist.size() > 0) {
                    order = orderlist.get(0);
                    goodsList = order.getJSONArray("goodsList").toJavaList(JSONObject.class);

                    fillOrderDetail();
                    bindDataView();
                    getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);
                    // The settlement button is added only for an order tied to a settlement, so it
                    // only appears when there is a settlement id to open.
                    if(order.getIntValue("settlementId") > 0) enableRightButton("结算单",0);

                } else {
                    ToastUtility.showShort("该订单可能已经被删除");
                }
            }

            @Override
            public void failure(ApiResult rjo) {
                hud.dismiss();
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    private void fillOrderDetail() {


        TextView textCreateTime = getView().findViewById(R.id.textcreatetime);
        TextView textTotal = getView().findViewById(R.id.texttotal);
        TextView textStatus = getView().findViewById(R.id.textstatus);
        TextView textOrderSn = getView().findViewById(R.id.textorder_sn);


        TextView textConsignee = getView().findViewById(R.id.textconsignee);
        TextView textAddress = getView().findViewById(R.id.textaddress);
        TextView textMobile = getView().findViewById(R.id.textmobile);
        TextView textClientName = getView().findViewById(R.id.textclientname);

        // add_time is turned into text by myConvertLongToDate with a full date-time pattern; the
        // price shows two decimals, so 12.5 becomes ￥12.50.
        textCreateTime.setText(Utility.myConvertLongToDate(order.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss"));
        textStatus.setText(getStatus(order.getIntValue("order_status")));
        textTotal.setText(String.format("￥%.2f", order.getDouble("actual_price")));
        textConsignee.setText(order.getString("consignee"));
        textOrderSn.setText(order.getString("order_sn"));
        textAddress.setText(order.getString("address"));
        textMobile.setText(order.getString("mobile"));
        textClientName.setText(order.getString("clientName"));
    }

    private void bindDataView(){
        // Each row shows the goods image, name, spec, unit price with two decimals and quantity
        // with none (3.0 shows as x3); the row's footer count view is hidden.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, JSONObject bean, int position) {
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageView, bean.getString("list_pic_url"));
                holder.setText(R.id.textname, bean.getString("goods_name"));
                holder.setText(R.id.textspec, bean.getString("goods_specifition_name_value"));
                holder.setText(R.id.textmoney, String.format("￥%.2f", bean.getDouble("retail_price")));
                holder.setText(R.id.textsum, String.format("x%.0f", bean.getDouble("number")));
                holder.getView(R.id.textfootcount).setVisibility(View.GONE);
            }
        };
        adapter.setData(goodsList);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener((parent, view, pos, id) -> {
            JSONObject goods = (JSONObject) parent.getAdapter().getItem(pos);
            // The path carries the goods id and the current user number as query parameters.
            String path = String.format("/pages/goods/goods?id=%d&cusnum=%s", goods.getInteger("goods_id"), StaticVariable.getUserNum());
            ClassFun.getInstance().LaunchWxMiniProgram(context,path,"gh_placeholder");
        });
    }

    //endregion

    private String getStatus(int order_status) {
        // Maps numeric order status codes to display labels; any code not listed falls through to
        // the unknown label.
        switch (order_status) {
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
