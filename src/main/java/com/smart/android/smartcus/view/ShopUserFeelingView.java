/*
 * Shows a shop user's palette items in a grid, page by page, with each item marked as published or
 * not. LoadData stores the user and resets paging; refresh and load-more then call
 * LoadFeelingData, which posts to a fixed URL keyed by the user's weixin_unionid. Each successful
 * response appends rows and rebuilds the grid adapter. Tapping a cell hands that item's JSON to
 * the delegate set with setDetegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
用户灵感列表
 */
public class ShopUserFeelingView extends LinearLayout {

    /**
     * Set by LoadData; its "weixin_unionid" is read on every request, so LoadData must come first.
     */
    private JSONObject shopUser;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> myFeelingList;
    private GridView gridview;
    /**
     * Server-reported row count, compared with requested rows to stop load-more.
     */
    private int totalRecords=0;
    private int pageSize=50;
    /**
     * Next 1-based page; advances only when a response has rows.
     */
    private int pageIndex=1;
    private Context context;
    /**
     * Receiver of tapped items; must be set before the grid can be tapped.
     */
    private onShopUserFeelingDetegate detegate;

    public ShopUserFeelingView(Context context) {
        super(context);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }
    public ShopUserFeelingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }
    public ShopUserFeelingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }
    public ShopUserFeelingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        inflate(context, R.layout.layout_shopuser_feeling, this);
        initView();
    }
    /**
     * Replaces the list with a new empty one, so an earlier user's items are dropped, then loads
     * page 1.
     */
    public void LoadData(JSONObject shopUser)
    {
        this.shopUser =shopUser;
        pageIndex=1;
        myFeelingList =new ArrayList<>();
        LoadFeelingData();
    }

    private void initView()
    {
        gridview = findViewById(R.id.gridview);
        RefreshLayout refreshLayout=(RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                pageIndex=1;
                myFeelingList.clear();
                LoadFeelingData();
                refreshlayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Requested rows are pageSize*(pageIndex-1). With total 70, after page 1 pageIndex
                // is 2 and 50 < 70, so page 2 loads; after it pageIndex is 3 and 100 >= 70, so
                // loading stops.
                if(totalRecords <=pageSize*(pageIndex-1))
                {
                    refreshlayout.setNoMoreData(true);
                    return;
                }
                LoadFeelingData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }
    private void LoadFeelingData(){
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The user is matched by unionId while app_userid stays 0. The keyword is empty and the
        // current user number goes as cusNum.
        Map<String, Object> params = new HashMap<String, Object>(){{
            put("app_userid", 0);
            put("unionId", shopUser.getString("weixin_unionid"));
            put("page", pageIndex);
            put("size", pageSize);
            put("keyword", "");
            put("needStopFlag", true);
            put("cusNum", StaticVariable.getUserNum());
        }};
        // This overload takes a full endpoint URL instead of a module name, so the grid's data
        // comes from a different service than the other lists.
        ApiUtils.getInstance().request("https://api.example/api/palette",ApiUtils.RequestMethod.POST, "PaletteList", params, new ApiUtils.ApiCallBack() {
            public void success(ApiResult result){
                hud.dismiss(); // 关闭提示框
                JSONObject jsObject= JSONObject.parseObject(result.Data);
                totalRecords=jsObject.getIntValue("total");
                List<JSONObject> feelings=jsObject.getJSONArray("data").toJavaList(JSONObject.class);
                // Only a non-empty page is appended and moves pageIndex forward.
                if(feelings!=null && feelings.size()>0)
                {
                    myFeelingList.addAll(myFeelingList.size(), feelings);
                    pageIndex +=1;
                }
                bindGridView();
            }

            public void failure(ApiResult result){
                hud.dismiss(); // 关闭提示框
                ToastUtility.showShort("获取灵感列表失败");
            }
        });
    }

    private void bindGridView(){
        adapter =  new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject _item, int position) {
                // Values go through Utility.myConvertToString because the fields are read as plain
                // objects.
                holder.setText(R.id.textname, Utility.myConvertToString(_item.get("name")));
                holder.setText(R.id.textnickname,Utility.myConvertToString(_item.get("nickname")));
                ImageView imgVw=(ImageView) holder.getView(R.id.imagefeeling);
                // A fixed style query is appended to the image URL before it is loaded.
                ClassFun.getInstance().imageFromUrl(imgVw,Utility.myConvertToString(_item.get("fileUrl"))+"?x-oss-process=style/wechat");
                TextView textsubCount=(TextView) holder.getView(R.id.textsubcount);
                // stopFlag true marks the item "未发布" in red; false or any other value shown as
                // "已发布" in gray.
                if(Utility.myConvertBool(_item.get("stopFlag")))
                {
                    textsubCount.setText("未发布");
                    textsubCount.setTextColor(Color.RED);
                }
                else{
                    textsubCount.setText("已发布");
                    textsubCount.setTextColor(ColorUtils.getColor(R.color.actionsheet_gray));
                }
            }
        };
        adapter.setData(myFeelingList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item=(JSONObject) parent.getAdapter().getItem(position);
                // The whole item JSON is passed on, not just an id, and the cell is then marked
                // selected.
                detegate.openFeeling(item);
                view.setSelected(true);
            }
        });
    }
    public interface onShopUserFeelingDetegate{
        public void openFeeling(JSONObject data);
    }
    public void setDetegate(onShopUserFeelingDetegate detegate) {
        this.detegate = detegate;
    }
}
