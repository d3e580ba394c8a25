/*
 * Shows the goods tied to one shop user as a paged list with pull-to-refresh and load-more.
 * LoadData resets the paging state and fetches page 1 from Shop_user_goods through a PagerFilter.
 * Each successful response appends its recordList to goodsList, advances pageIndex and rebinds the
 * list. totalRecords from the last response, pageSize and pageIndex together decide whether
 * load-more fetches another page. Tapping a row opens its goods page through ClassFun.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserGoodsView extends LinearLayout {
    private Context context = null;
    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    private int totalRecords = 0;            //总记录数
    private int pageSize = 50;               //每页条数
    private int pageIndex = 1;               //当前页面
    /**
     * Holds every page loaded so far; it is created by LoadData, so LoadData must run before
     * either refresh gesture touches it.
     */
    private List<JSONObject> goodsList;
    private JSONObject shopUser;

    public ShopUserGoodsView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        this.pageIndex = 1;
        // A new list replaces the old one; bindListView hands goodsList to the adapter on every
        // response, so an existing adapter switches to it.
        this.goodsList = new ArrayList<>();
        LoadGoodsData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);

        //下拉刷新和上滑动加载
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Pull-to-refresh empties the list and restarts from page 1; the indicator closes after
        // 1500 ms whenever the response arrives.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            goodsList.clear();
            pageIndex = 1;
            LoadGoodsData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // pageIndex is the next page to fetch, so pageSize * (pageIndex - 1) is the count
            // already loaded. Example: with 120 total and 50 per page, after pages 1 and 2
            // pageIndex is 3 and 100 < 120, so page 3 loads; then pageIndex is 4 and 150 >= 120
            // stops further loads.
            if (totalRecords <= pageSize * (pageIndex - 1)) {
                refreshlayout.setNoMoreData(true);
            } else {
                LoadGoodsData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    /**
     * 加载商品数据
     */
    private void LoadGoodsData() {
        final KProgressHUD hud = KProgressHUD.create(this.context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        hud.show();

        // The where string is built from the user's id; a missing id field reads as 0 through
        // getIntValue.
        String where = "user_id=" + this.shopUser.getIntValue("id");

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(where);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);

        ApiUtils.getInstance().request("Shop_user_goods", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                //关闭进度显示
                hud.dismiss();

                //获取查询结果集
                JSONObject _object = JSONObject.parseObject(apiResult.Data);
                //数据总记录数
                totalRecords =  _object.getIntValue("total");
                // recordList must be present; toJavaList turns each array element into a
                // JSONObject.
                List<JSONObject> _listGoods = _object.getJSONArray("recordList").toJavaList(JSONObject.class);

                // pageIndex advances only on a non-empty page, so an empty page or a failure
                // leaves it unchanged and the next load-more asks for the same page again.
                if (_listGoods != null && _listGoods.size() > 0) {
                    goodsList.addAll(goodsList.size(), _listGoods);
                    pageIndex++;
                }

                bindListView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("获取用户调查表失败");
            }
        });
    }

    /**
     * 绑定数据集合
     */
    private void bindListView() {
        // The adapter is built once over goodsList; later responses only hand it the list again, so
        // the list shows every page loaded so far and keeps its scroll position.
        if (adapter != null) {
            adapter.setData(this.goodsList);
            return;
        }
        adapter = new CommonAdapter<JSONObject>(this.context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, JSONObject o, int pos) {
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageView, o.getString("primary_pic_url"));
                holder.setText(R.id.textname, o.getString("name"));
                holder.setText(R.id.textspec, o.getString("goods_brief"));
                // retail_price is shown with two decimals, e.g. 12.5 becomes ￥12.50; both the
                // quantity and browse-count cells are then hidden.
                holder.setText(R.id.textmoney, String.format("￥%.2f", o.getDouble("retail_price")));
                holder.getView(R.id.textsum).setVisibility(GONE);
                holder.getView(R.id.textfootcount).setVisibility(GONE);
            }
        };

        //绑定数据
        adapter.setData(this.goodsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // This list has no headers, so every position maps straight to a goods JSON object.
            String params = String.format("/pages/goods/goods?id=%d&cusnum=%s", ((JSONObject)parent.getAdapter().getItem(position)).getInteger("goods_id"), StaticVariable.getUserNum());
            ClassFun.getInstance().LaunchWxMiniProgram(this.context,params , "gh_placeholder");
            view.setSelected(true);
        });
    }
}
