/*
 * Lets the user pick one colour sample from a palette and returns it to the caller. onCreate needs
 * an oldPaletteNum extra, builds the view and calls loadData, which queries App_PaletteMain for
 * that palette's rows. On success, bindGridView shows each row as a colour swatch with a name and
 * an optional remark. Tapping a cell records its position, and confirm sends the matching row back
 * as the "color" extra with RESULT_OK.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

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
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PaletteColorHelpActivity extends BaseActivity {
    private KProgressHUD hud;
    private GridView gridview;
    private List<JSONObject> paletteList;
    /**
     * Position in paletteList of the tapped cell. The value -1 means nothing has been chosen yet,
     * which confirm rejects.
     */
    private int selectedPaletteIndex = -1;
    /**
     * Palette number from the launch extras, inserted into the query's where clause.
     */
    private String oldPaletteNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palettecolorhelp);
        setTitle("选择色卡");
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        oldPaletteNum = bundle.getString("oldPaletteNum");
        showBackwardView("返回", true);
        initView();
        loadData();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (selectedPaletteIndex == -1) {
                    ToastUtility.showShort("请选择色卡");
                    return;
                }
                // The grid position indexes paletteList directly because the adapter was given
                // that same list.
                Map map = paletteList.get(selectedPaletteIndex);
                Intent intent = new Intent();
                // The row travels as a Serializable Map so the caller can read it back from the
                // result intent.
                intent.putExtra("color", (Serializable) map);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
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

        // Builds filter text with #-delimited values: a fixed OrgNum condition plus the requested
        // palette Number. For example, oldPaletteNum "P1" gives OrgNum=#01# and Number=#P1#.
        String strWhere = "OrgNum=#01# and Number=#" + oldPaletteNum + "#";
        // An anonymous subclass with an initializer block sorts by ID and asks for page 1 with a
        // page size of 500. Only the first 500 matching rows can arrive.
        PagerFilter pagerFilter = new PagerFilter() {
            {
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(1);
                setPageSize(500);
                setPageIndex(1);
            }
        };
        ApiUtils.getInstance().request("App_PaletteMain", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // The progress dialog is dismissed on both outcomes. On failure the grid stays
                // empty and paletteList stays null.
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(apiResult.Data);
                // Replaces paletteList with the recordList array parsed from the response's Data
                // JSON.
                paletteList = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                bindGridView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_palettecolorhelperlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject palette, int position) {
                LinearLayout layout = (LinearLayout) holder.getView(R.id.textcolor);
                // ColorSpaceHelper converts hexString into a colour for the swatch background.
                layout.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(palette.get("hexString"))));
                holder.setText(R.id.textname, Utility.myConvertToString(palette.get("sampleName")));
                // The remark line is hidden when Utility.isObjectNull reports subRemark as absent,
                // so such cells show no blank row.
                if (Utility.isObjectNull(palette.get("subRemark"))) {
                    holder.getView(R.id.textremark).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.textremark).setVisibility(View.VISIBLE);
                    holder.setText(R.id.textremark, Utility.myConvertToString(palette.get("subRemark")));
                }
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            selectedPaletteIndex = position;
            // Clears the selected state on every child view currently attached to the grid, then
            // marks the tapped one, so a single visible cell is highlighted.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);
        });
    }
}
