/*
 * onCreate wires the buttons and then loads the list. loadData fetches App_Space records through
 * the ListExtend action into spaceList, and bindGridView then shows them in the grid. Tapping a
 * cell records its position, and confirm returns that record as a Serializable map. The layout is
 * activity_palettecolorhelp, so it must contain the gridview, btn_cancel and btn_confirm ids.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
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

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a space template (App_Space) for the space image; returns it in the "space"
 * extra.
 */
public class SpaceHelperActivity extends BaseActivity {
    private KProgressHUD hud;
    private GridView gridview;
    /**
     * Null until the load succeeds. Confirm reads it only after a grid cell has been tapped, and
     * the grid exists only after the load.
     */
    private List<JSONObject> spaceList;
    /**
     * -1 until a cell is tapped; after that it holds the last position tapped.
     */
    private int selectedSpaceIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palettecolorhelp);
        setTitle("选择空间");
        showBackwardView("返回", true);
        initView();
        loadData();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                MyApp.getInstance().finishActivity(SpaceHelperActivity.this);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (selectedSpaceIndex == -1) {
                    ToastUtility.showShort("请选择空间");
                    return;
                }
                // spaceList holds fastjson JSONObjects, which are both Map and Serializable, so
                // the record goes into the extra as it is.
                Map map = spaceList.get(selectedSpaceIndex);
                Intent intent = new Intent();
                intent.putExtra("space", (Serializable) map);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(SpaceHelperActivity.this);
            }
        });
    }

    private void loadData() {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        PagerFilter pagerFilter = new PagerFilter() {
            {
                setStrWhere("StopFlag=0");
                setSortField("ID");
                setSortDirection(1);
                // StopFlag=0, sorted by ID with direction 1. Only the first page of 500 records is
                // fetched.
                setPageSize(500);
                setPageIndex(1);
            }
        };
        // The action form of request sends the filter as a POST body.
        ApiUtils.getInstance().request("App_Space", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(apiResult.Data);
                spaceList = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                bindGridView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showLong("查询空间发生错误！" + apiResult.Errmsg);
            }
        });
    }

    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_spacehelperlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject space, int position) {
                ImageView img = holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(img, Utility.myConvertToString(space.get("fileUrl")));
                holder.setText(R.id.textname, Utility.myConvertToString(space.get("name")));
                // Example: a styleName of 现代 shows as 现代风格.
                holder.setText(R.id.textstyle, String.format("%s风格", Utility.myConvertToString(space.get("styleName"))));
                holder.setText(R.id.textspace, Utility.myConvertToString(space.get("spaceTypeName")));
            }
        };
        adapter.setData(spaceList);
        gridview.setAdapter(adapter);
        // The index is what confirm reads. setSelected acts only on the tapped cell's view.
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            selectedSpaceIndex = position;
            view.setSelected(true);
        });
    }
}
