/*
 * Lets the user pick one palette from a paged server list and returns it to the caller. onCreate
 * requires a serializable shopUser map in the extras, builds the progress dialog and adapter, then
 * requests the first page. Pull-to-refresh resets the list and page counter, while load-more
 * requests further pages until totalRecords is covered. Each successful response appends its
 * records to paletteList and advances pageIndex. A grid tap stores selectedPaletteIndex, which
 * confirm uses to return that JSONObject as the "palette" extra with RESULT_OK.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopUserPaleteHelperActivity extends BaseActivity {
    /**
     * Only promoter_id is read from this map, to filter the palette query.
     */
    private Map shopUser;
    private List<JSONObject> paletteList;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Full match count from the last successful response; load-more compares it with the records
     * already paged in.
     */
    private int totalRecords = 0;
    private final int pageSize = 15;
    /**
     * 1-based number of the next page to request; it advances only when a response actually
     * returns records.
     */
    private int pageIndex = 1;
    private GridView gridview;
    private KProgressHUD hud;
    /**
     * Position in paletteList of the tapped cell, with -1 meaning none; refresh and load-more both
     * reset it, so confirm then asks for a new choice.
     */
    private int selectedPaletteIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopuser_paletehelper);
        setTitle("选择调色板");

        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            ToastUtility.showShort("参数错误！");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        shopUser = (Map) bundle.getSerializable("shopUser");
        if (shopUser == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        showBackwardView("返回", true);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(this.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // initView must run before bindGridView, which sets the adapter on the gridview found
        // there; paletteList is created before bindGridView hands it to the adapter.
        initView();

        paletteList = new ArrayList<JSONObject>();
        bindGridView();
        loadPaletteList();
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gridview);

        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener((RefreshLayout refreshlayout) -> {
            //刷新
            paletteList.clear();
            pageIndex = 1;
            selectedPaletteIndex = -1;
            loadPaletteList();
            refreshlayout.finishRefresh(1500);
        });

        refreshLayout.setOnLoadMoreListener((RefreshLayout refreshlayout) -> {
            //加载更多
            selectedPaletteIndex = -1;
            // Pages fetched so far cover (pageIndex - 1) * pageSize records; e.g. with a total of
            // 40 and pageIndex 4, 3 * 15 = 45 >= 40, so no request is made and the footer shows no
            // more data.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                refreshlayout.finishLoadMore(1500);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                MyApp.getInstance().finishActivity(ShopUserPaleteHelperActivity.this);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (selectedPaletteIndex == -1) {
                    ToastUtility.showShort("请选择调色板");
                    return;
                }

                // Adapter positions match paletteList order, so the stored grid position indexes
                // straight into the list.
                JSONObject palette = paletteList.get(selectedPaletteIndex);
                Intent intent = new Intent();
                intent.putExtra("palette", palette);
                ShopUserPaleteHelperActivity.this.setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(ShopUserPaleteHelperActivity.this);
            }
        });
    }

    private void loadPaletteList() {
        hud.show();
        //枚举调色板列表
        String strWhere = "StopFlag=0 and subItemCount>0 and ";
        // Keeps palettes with StopFlag 0 and at least one sub item that either belong to the
        // user's promoter or are demos.
        strWhere += "(clinetId=#"+ shopUser.get("promoter_id") +"# " +
                " or isDemo=1)";

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        ApiUtils.getInstance().request("App_PaletteMain",
                "PaletteMainList",
                filter,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject jsonObject = JSONObject.parseObject(result.Data);
                        // This is the full match count, not the page length, and it drives the
                        // load-more check.
                        totalRecords = jsonObject.getIntValue("total");
                        List<JSONObject> list = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);

                        if (list != null && list.size() > 0) {
                            //从尾部加入
                            paletteList.addAll(paletteList.size(), list);
                            pageIndex++;
                        }
                        // The whole list is rebound on every success, including when the page came
                        // back empty.
                        adapter.setData(paletteList);
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // On failure only the dialog is dismissed; pageIndex and the list are
                        // unchanged, so the next load requests the same page again.
                        hud.dismiss();
                    }
                });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(ShopUserPaleteHelperActivity.this,
                R.layout.layout_shopuser_palettehelper_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                ImageView img = (ImageView) holder.getView(R.id.imageView);

                // The image is loaded only when Utility.isObjectNull reports a fileUrl; otherwise
                // the view's image is left untouched.
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    ClassFun.getInstance().imageFromUrl(img, Utility.myConvertToString(item.get("fileUrl")));
                }
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                // createTime is read as a long and formatted as a date for display.
                holder.setText(R.id.textcreatetime, Utility.myConvertLongToDate(Utility.myConvertToLong(item.get("createTime"))));
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            selectedPaletteIndex = position;
            // Clears the selected state on every visible child before marking the tapped one, so
            // only one cell appears selected.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);
        });
    }
}
