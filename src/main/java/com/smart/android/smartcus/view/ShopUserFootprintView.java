/*
 * Shows one shop user's browsing footprint as a list grouped by the surf_time field. LoadData
 * stores the user JSON and posts its id to the Shop_footprint List endpoint while a spinner is
 * shown. On success, getBindData flattens the groups in the response's data field. bindDataView
 * then builds a CategoryAdapter with one header per group and a CommonAdapter of goods rows
 * beneath each header, and getSurfTime picks each header's rows back out of the flattened list.
 * Tapping a goods row opens its goods page through ClassFun, and tapping a header does nothing.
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

public class ShopUserFootprintView extends LinearLayout {
    /**
     * Used by the spinner, the adapters and the header inflater; headers cast it to Activity, so
     * the view must be created with an Activity context.
     */
    private Context context = null;
    private ListView listView;
    private JSONObject shopUser;

    public ShopUserFootprintView(Context context) {
        super(context);
        this.context = context;
        // inflate attaches layout_shopuser_footprint to this view so initView can find the list
        // inside it; every constructor keeps this order.
        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    /**
     * Can be called again for another user; each call sends a fresh request and replaces the list
     * adapter when the answer arrives.
     */
    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        LoadFootprintData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
    }

    /**
     * 加载脚印数据
     */
    private void LoadFootprintData() {
        final KProgressHUD hud = KProgressHUD.create(this.context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        hud.show();

        // The map is filled once at creation, so it captures the shopUser that LoadData stored
        // just before.
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("userId", Utility.myConvertInt(shopUser.getIntValue("id")));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_footprint", "List", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                // Data must hold JSON whose data field is a list of lists; the unchecked cast does
                // not verify the inner element types.
                JSONObject _object = JSONObject.parseObject(apiResult.Data);
                List<List<JSONObject>> footprintList = (List<List<JSONObject>>) _object.get("data");
                getBindData(footprintList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("获取用户调查表失败");
            }
        });
    }

    /**
     * 获取绑定数据
     * @param footprintList 详情记录
     */
    private void getBindData(List<List<JSONObject>> footprintList) {
        List<JSONObject> dateList = new ArrayList<>();
        List<JSONObject> categoryList = new ArrayList<>();

        // Each inner list is one group and must hold at least one record, because its first record
        // stands in as the group's header. Example: groups [[A,B],[C]] give headers [A,C] and rows
        // [A,B,C].
        for (List<JSONObject> item : footprintList) {
            dateList.add(item.get(0));

            for (JSONObject j : item) {
                categoryList.add(j);
            }
        }

        bindDataView(dateList, categoryList);
    }

    /**
     * 绑定界面元素
     * @param dateList 标题
     * @param categoryList 内容
     */
    private void bindDataView(List<JSONObject> dateList, List<JSONObject> categoryList) {
        // CategoryAdapter merges headers and their sub-adapters into one list; only the header
        // view is built here.
        CategoryAdapter adapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject object, int position, View convertView, ViewGroup parent) {
                // A recycled header view is reused and only its text is reset; a new one is
                // inflated only when none is given.
                if (convertView == null) {
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_view_header, null);
                }

                TextView title = ((TextView) convertView.findViewById(R.id.title));
                title.setText(object.getString("surf_time"));

                return convertView;
            }
        };

        // One sub-adapter per header, filled by filtering all rows on the header's surf_time.
        // Continuing the example, if A and B share surf_time t1 and C has t2, header A gets [A,B]
        // and header C gets [C]. Two groups with an equal surf_time would each receive the rows of
        // both.
        for (JSONObject item : dateList) {
            CommonAdapter<JSONObject> subAdapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject o, int pos) {
                    ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView, o.getString("list_pic_url"));
                    holder.setText(R.id.textname, o.getString("goods_name"));
                    holder.setText(R.id.textspec, o.getString("goods_brief"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", o.getDouble("retail_price")));
                    // The row layout also serves order lines; here the quantity cell is hidden and
                    // the browse count is shown instead.
                    holder.getView(R.id.textsum).setVisibility(GONE);
                    holder.getView(R.id.textfootcount).setVisibility(VISIBLE);
                    holder.setText(R.id.textfootcount, String.format("被浏览%d次", o.getIntValue("clicked_count")));
                }
            };

            subAdapter.setData(this.getSurfTime(item.getString("surf_time"), categoryList));
            adapter.addCategory(item, subAdapter);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Header positions return a Category object rather than a row, and are ignored.
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                return;
            }

            // The tapped row's goods_id and the user number from StaticVariable form the goods
            // page path passed to ClassFun.
            String params = String.format("/pages/goods/goods?id=%d&cusnum=%s", ((JSONObject)parent.getAdapter().getItem(position)).getInteger("goods_id"), StaticVariable.getUserNum());
            ClassFun.getInstance().LaunchWxMiniProgram(this.context,params , "gh_placeholder");
            view.setSelected(true);
        });
    }

    /**
     * 获取时间标签下的集合
     * @param surfTime 时间标签
     * @param categoryList 明细
     * @return 返回子集合
     */
    private List<JSONObject> getSurfTime(String surfTime, List<JSONObject> categoryList) {
        // Linear scan that keeps input order; rows without surf_time never match, and a null
        // surfTime would throw.
        List<JSONObject> dateList = new ArrayList<>();

        for (JSONObject item : categoryList) {
            if (surfTime.equals(item.getString("surf_time"))) {
                dateList.add(item);
            }
        }

        return dateList;
    }
}
