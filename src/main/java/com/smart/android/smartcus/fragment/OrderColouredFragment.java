/*
 * Lists the colour entries of one order in a grid. setArgs supplies the order id and remark before
 * init, which builds the progress HUD, shows the remark and fetches up to 100 detail rows for that
 * order, sorted by ID. Each row's stored L, a and b values pass through light compensation before
 * they become the hex label and the swatch colour. Tapping a row looks up the colour card by its
 * sample name. A stopped card opens a read-only scan view, and any other card opens the full
 * colour detail view. An empty or failed load closes the modal and reports no change.
 */
package com.smart.android.smartcus.fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.GridViewForScrollView;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;
import java.util.Map;

/**
 * 订单调色明细
 */

public class OrderColouredFragment extends BaseFragment {

    private int orderId;
    private String remark;
    private GridViewForScrollView gridview;
    /**
     * Filled by the load callback. The same list is handed to the grid adapter.
     */
    private List<JSONObject> colorsList;
    /**
     * Created once in init and shown while the detail rows load.
     */
    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_ordercoloured;
    }

    @Override
    protected void init() {
        setTitle("订单调色详情");
        enableLeftButton("返回", 0);
        // The HUD must exist before loadOrderColors, which shows it immediately.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        initView();
        loadOrderColors();
    }

    //设置订单ID和备注
    public void setArgs(int orderId, String remark){
        this.orderId = orderId;
        this.remark = remark;
    }

    private void initView(){
        TextView textremark = getView().findViewById(R.id.textremark);
        textremark.setText(remark);
        gridview = getView().findViewById(R.id.gridview);
    }

    //加载订单调色明细
    private void loadOrderColors(){
        hud.show();
        // For example, orderId 42 gives the filter "MainId=42".
        final String strWhere = "MainId=" + orderId;
        PagerFilter pager = new PagerFilter(){{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            // Only the first page is requested, so at most 100 colour rows appear for an order.
            setPageSize(100);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_ColouredOrderDetail", pager, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(result.Data);
                colorsList = obj.getJSONArray("recordList").toJavaList(JSONObject.class);

                // An empty result is treated as a deleted order, and the modal closes with false.
                if(colorsList == null || colorsList.size() <= 0) {
                    ToastUtility.showShort("该订单可能已被删除！");
                    getMainActivity().closeModalFragment(self, false);
                    return;
                }

                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("查询订单明细发生错误！");
                getMainActivity().closeModalFragment(self, false);
            }
        });
    }

    //绑定视图
    private void bindGridView(){
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                TextView textName = (TextView) holder.getView(R.id.textname);
                TextView textHex = (TextView) holder.getView(R.id.texthex);
                TextView textCardType = (TextView) holder.getView(R.id.textcardtype);
                textName.setText(Utility.myConvertToString(item.get("sampleName")));

                // The LAB value uses the shared illuminant and is then compensated. The
                // compensated value drives both the hex text and the swatch, so the two always
                // agree.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, item.getDoubleValue("l"), item.getDoubleValue("a"), item.getDoubleValue("b"));
                lab = ClassFun.getInstance().LightCompensate(lab,true);
                String hex = ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase();
                textCardType.setText(String.format("%s-%s", Utility.myConvertToString(item.get("brandName")), Utility.myConvertToString(item.get("cardTypeName"))));
                // "#" is added only when missing. For example, "A1B2C3" becomes "#A1B2C3".
                textHex.setText(hex.startsWith("#") ? hex: "#"+hex);
                LinearLayout color = (LinearLayout) holder.getView(R.id.imagecolor);
                color.setBackgroundColor(ColorSpaceHelper.getInstance().Lab2Color(lab));
            }
        };
        adapter.setData(colorsList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((vg, v, position, id) -> {
            KeyboardUtils.hideSoftInput(v);
            // The row is read back through the adapter as a Map, which works because fastjson's
            // JSONObject implements Map.
            Map item = (Map)vg.getAdapter().getItem(position);
            viewColorDetail(item);
        });
    }

    //查看颜色明细
    private void viewColorDetail(Map item){
        PagerFilter pager = new PagerFilter(){{
            // Looks up the card whose Name exactly matches the row's sampleName, requesting a
            // single record.
            setStrWhere("Name=#" + item.get("sampleName") + "#");
            setPageSize(1);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pager, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                // A nonzero Errno inside the success callback is handled as a failed lookup.
                if(res.Errno != 0) {
                    ToastUtility.showShort("查询色卡失败！");
                    return;
                }

                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(res.Data);
                List<ColorCard> list = obj.getJSONArray("recordList").toJavaList(ColorCard.class);
                if(list != null && list.size() != 0){
                    JSONObject info = new JSONObject();
                    info.put("number", list.get(0).getCardTypeNum());
                    info.put("name",list.get(0).getCardTypeName());
                    // info passes the card type number and name, and marks it as published.
                    info.put("isPublished", true);

                    // A stop flag of 1 shows a toast and opens only the scan view, not the detail
                    // view.
                    if(list.get(0).getStopFlag() == 1){
                        ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                        getMainActivity().openScanColorFragment(list.get(0));
                    }else{
                        getMainActivity().openColorDetail(info,list.get(0));
                    }

                }else{
                    ToastUtility.showShort("该色卡可能已被删除！");
                }
            }

            @Override
            public void failure(ApiResult res) {
                ToastUtility.showShort("查询色卡失败！");
            }
        });
    }
}
