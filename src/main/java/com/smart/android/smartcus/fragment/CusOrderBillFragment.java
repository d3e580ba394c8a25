/*
 * Shows one supermarket order with its goods list, looked up by the id passed to setArgs. A single
 * request fetches the order, then fills the header fields and a list adapter. The content area
 * stays hidden until an order arrives. Once loaded, the right nav button opens the order's
 * settlement bill when it has one. Tapping a goods row launches a WeChat mini program page for
 * that goods item.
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

public class CusOrderBillFragment extends BaseFragment {
    //订单ID
    private int order_id;
    private ListView listView;
    private KProgressHUD hud;
    private JSONObject order;
    private List<JSONObject> goodsList;

    /**
     * Must be called before the fragment is shown; if it is not, order_id stays 0 and the query
     * asks for id=0.
     */
    public void setArgs(int order_id) {
        this.order_id = order_id;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_cus_orderbill;
    }

    @Override
    protected void init() {
        setTitle("超市订单详情");
        enableLeftButton("返回", 0);
        initView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        // The right button is enabled only after loading, but this guard covers a click before
        // order is set.
        if (order==null) {
            return;
        }
        getMainActivity().openCusSettlementBillFragment(order.getIntValue("settlementId"),true);
    }

    private void initView() {
        listView = (ListView) getView().findViewById(R.id.listview);
        // Hidden so empty fields are not shown before the request returns; success makes it
        // visible again.
        getView().findViewById(R.id.linecontent).setVisibility(View.GONE);
    }




    private void loadData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();


        JSONObject param=new JSONObject(){
            {
                // Asks for one record on page 1, filtered by id; -1 for order_status is sent as
                // is, with the filtering done by strWhere. For order_id 57 the filter is "id=57".
                put("order_status",-1);
                put("page",1);
                put("size",1);
                put("strWhere","id="+order_id);
            }

        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_order", "List", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The spinner is dismissed first so it closes even if the fragment's view is
                // already gone, in which case nothing else is touched.
                hud.dismiss();
                if (getView() == null) return;
                // Expects Data to hold an object with a "data" array; only its first element is
                // used.
                List<JSONObject> resultObjectList = JSONObject.parseObject(result.Data).getJSONArray("data").toJavaList(JSONObject.class);
                if (resultObjectList != null && resultObjectList.size() > 0) {
                    order = resultObjectList.get(0);
                    // The goods list comes nested inside the order object, so no second request is
                    // needed.
                    goodsList=order.getJSONArray("goodsList").toJavaList(JSONObject.class);
                    fillOrderDetail();
                    bindDataView();
                    getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);
                    // A settlementId of 0 or less means the order is not settled, and no right
                    // button appears.
                    if (order.getIntValue("settlementId")>0) {
                        enableRightButton("结算单",0);
                    }
                } else {
                    ToastUtility.showShort("该订单可能已经被删除");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    private void fillOrderDetail(){
        TextView textcreatetime=getView().findViewById(R.id.textcreatetime);
        TextView texttotal= getView().findViewById(R.id.texttotal);
        TextView textstatus=getView().findViewById(R.id.textstatus);
        TextView textorder_sn=getView().findViewById(R.id.textorder_sn);
        TextView textconsignee=getView().findViewById(R.id.textconsignee);
        TextView textaddress=getView().findViewById(R.id.textaddress);
        TextView textmobile=getView().findViewById(R.id.textmobile);
        textcreatetime.setText(Utility.myConvertLongToDate(order.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss"));
        textstatus.setText(getStatus(order.getIntValue("order_status")));
        // Formats to two decimals, for example 88.5 shows as ￥88.50.
        texttotal.setText(String.format("￥%.2f", order.getDouble("actual_price")));
        textconsignee.setText(order.getString("consignee"));
        textorder_sn.setText(order.getString("order_sn"));
        textaddress.setText(order.getString("address"));
        textmobile.setText(order.getString("mobile"));
    }

    //绑定订单商品列表明细
    private void bindDataView() {
        final CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, final JSONObject item, int position) {
                //图片
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                // Each row shows the goods image, name, spec text, retail price and quantity; the
                // quantity uses %.0f, so 3.0 shows as x3. The footer count view is hidden in every
                // row.
                ClassFun.getInstance().imageFromUrl(imageView, item.getString("list_pic_url"));
                //商品名称
                holder.setText(R.id.textname, item.getString("goods_name"));
                //商品规格
                holder.setText(R.id.textspec, item.getString("goods_specifition_name_value"));
                //商品价格
                holder.setText(R.id.textmoney, String.format("￥%.2f", item.getDouble("retail_price")));
                //采购数量
                holder.setText(R.id.textsum, String.format("x%.0f",item.getDouble("number")));
                //查询数量
                holder.getView(R.id.textfootcount).setVisibility(View.GONE);
            }
        };
        // goodsList must already be set, which is why this runs only after the order arrives.
        adapter.setData(goodsList);
        listView.setAdapter(adapter);
        //商品点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = ((JSONObject) parent.getAdapter().getItem(position));
            Integer goodId=item.getInteger("goods_id");
            String cusNum= StaticVariable.getUserNum();
            // Builds the mini program path from the row's goods id and the current user number;
            // goods id 12 and user number C001 give /pages/goods/goods?id=12&cusnum=C001.
            String page=String.format("/pages/goods/goods?id=%d&cusnum=%s",goodId,cusNum);
            ClassFun.getInstance().LaunchWxMiniProgram(context,page,"YOUR_MINIPROGRAM_ID");
        });
    }


    /**
     * Maps the numeric order status to a label, for example 201 gives 等待发货; any code not listed
     * gives 未知.
     */
    private String getStatus(int order_status) {
        String status = "";
        switch (order_status) {
            case 0:
                status = "待付款";
                break;
            case 101:
                status = "已取消";
                break;
            case 102:
                status = "已删除";
                break;
            case 201:
                status ="等待发货";
                break;
            case 300:
                status = "已发货";
                break;
            case 301:
                status = "已收货";
                break;
            case 401:
                status ="没有发货退款";
                break;
            case 402:
                status = "已收货退款退货";
                break;
            default:
                status = "未知";
        }
        return status;
    }
}
