/*
 * Lists the favorite goods of a given shop user, page by page. LoadData stores that user and
 * resets paging and the list; pull-to-refresh and load-more then reuse the same fields. Each
 * successful response appends rows and rebuilds the adapter over the whole list. Tapping a row
 * builds a goods page path from the item's value_id and the current user number and passes it to
 * ClassFun.LaunchWxMiniProgram.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.smart.android.smartcus.R;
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
import java.util.Map;

/*
用户喜爱商品列表
 */
public class ShopUserFavoriesView extends LinearLayout {

    /**
     * Set only by LoadData; every request reads its "id", so LoadData must run before refresh or
     * load-more.
     */
    private JSONObject shopUser;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> favoriesList;
    private ListView listView;
    /**
     * Row count from the server's "total", used by load-more to stop once every page has been
     * requested.
     */
    private int totalRecords=0;
    private int pageSize=50;
    /**
     * Next 1-based page to request; advances only when a response contains rows.
     */
    private int pageIndex=1;
    private Context context;

    public ShopUserFavoriesView(Context context) {
        super(context);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }
    public ShopUserFavoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }
    public ShopUserFavoriesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }
    public ShopUserFavoriesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_favories, this);
        initView();
    }
    /**
     * Creates a new list instead of clearing the old one, so rows from a previously shown user are
     * dropped before page 1 of this user is fetched.
     */
    public void LoadData(JSONObject shopuser)
    {
        this.shopUser =shopuser;
        pageIndex=1;
        favoriesList =new ArrayList<>();
        LoadGoodsData();
    }



    private void initView()
    {
        listView = findViewById(R.id.listView);
        RefreshLayout refreshLayout=(RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                favoriesList.clear();
                pageIndex=1;
                LoadGoodsData();
                refreshlayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Stops when pageSize*(pageIndex-1) rows have been requested and that covers
                // total. With 30 rows, one page of 50 makes pageIndex 2, and 50 >= 30 sets
                // no-more-data.
                if(totalRecords <=pageSize*(pageIndex-1))
                {
                    refreshlayout.setNoMoreData(true);
                    return;
                }
                LoadGoodsData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }
    private void LoadGoodsData(){
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        Map<String, Object> params = new HashMap<String, Object>(){{
            // Favorites are filtered by this user's id, with typeId fixed at 0.
            put("userId", Utility.myConvertInt(shopUser.getIntValue("id")));
            put("typeId", 0);
            put("page", pageIndex);
            put("size", pageSize);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_collect", "List", params, new ApiUtils.ApiCallBack() {
            public void success(ApiResult result){
                hud.dismiss(); // 关闭提示框
                JSONObject jsObject= JSONObject.parseObject(result.Data);
                totalRecords=jsObject.getIntValue("total");
                List<JSONObject> goodsList=jsObject.getJSONArray("data").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex as it was, so the next load-more requests the
                // same page.
                if(goodsList!=null && goodsList.size()>0)
                {
                    favoriesList.addAll(favoriesList.size(), goodsList);
                    pageIndex +=1;
                }
                // The adapter is rebuilt after every successful page and bound to the full
                // accumulated list.
                bindListView();
            }

            public void failure(ApiResult result){
                hud.dismiss(); // 关闭提示框
                ToastUtility.showShort("获取用户调查表失败");
            }
        });
    }

    private void bindListView(){
        adapter =  new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, JSONObject _item, int position) {
                ImageView imageThumb=(ImageView)holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageThumb,_item.getString("list_pic_url"));
                holder.setText(R.id.textname,_item.getString("name"));
                holder.setText(R.id.textspec,_item.getString("goods_brief"));
                holder.setText(R.id.textmoney, String.format("￥%.2f", _item.getDouble("retail_price")));
                // The shared row layout carries count fields that favorites do not use, so they
                // are hidden.
                holder.getView(R.id.textsum).setVisibility(View.GONE);
                holder.getView(R.id.textfootcount).setVisibility(View.GONE);
            }
        };
        adapter.setData(favoriesList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item=(JSONObject) parent.getAdapter().getItem(position);
                // Path uses the item's value_id for the goods id and the logged-in user number as
                // cusnum.
                String url=String.format("/pages/goods/goods?id=%d&cusnum=%s",item.getInteger("value_id"),StaticVariable.getUserNum());
                ClassFun.getInstance().LaunchWxMiniProgram(ShopUserFavoriesView.this.context,url,"YOUR_MINI_PROGRAM_ID");
                view.setSelected(true);
            }
        });
    }



}
