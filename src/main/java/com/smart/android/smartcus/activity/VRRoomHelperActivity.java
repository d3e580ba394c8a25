/*
 * Lets the user pick a VR room template from a paged, filterable grid and sends it back to the
 * caller with the palette entries that match it. onCreate needs a non-empty paletteList extra,
 * then builds the views and loads page one. The spinners, pull-to-refresh and load-more all change
 * the shared paging state (vrRoomList, pageIndex, totalRecords, selectedVRRoomIndex) before
 * calling loadVRRoomList. Once an item is selected, one button fetches that template's samples and
 * returns at once if every sample name matches a palette entry. The other button opens
 * VRRoomConfigActivity and passes its result on through the launcher; either way the result
 * carries room, isNeedShare and vrItems.
 */
package com.smart.android.smartcus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.angmarch.views.NiceSpinner;

public class VRRoomHelperActivity extends BaseActivity{
    private NiceSpinner spaceSpinner, styleSpinner;
    private GridView gridview;
    private KProgressHUD hud;
    private CommonAdapter<Map> adapter;
    /**
     * vrRoomList holds every loaded page in grid order, so selectedVRRoomIndex is a position in
     * it; paletteList is the caller's list and is only read here.
     */
    private List<Map> vrRoomList, paletteList;
    /**
     * pageIndex is the 1-based page to request next and advances only when a page returns records;
     * selectedVRRoomIndex is -1 while nothing is selected.
     */
    private int totalRecords = 0, pageSize = 15, pageIndex = 1, selectedVRRoomIndex = -1;
    /**
     * Both stay null until the matching spinner fires; while null, loadVRRoomList adds no clause
     * for that field.
     */
    private String selSpaceNum, selStyleNum;
    private boolean isNeedShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrroom_helper);
        setTitle("选择VR效果图");

        Bundle bundle = getIntent().getExtras();
        // A missing bundle or paletteList extra closes the screen before the views or the progress
        // dialog are built.
        if (bundle == null || bundle.get("paletteList") == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        // Unchecked cast: the caller must put a List of Maps under this key.
        paletteList = (List<Map>) bundle.get("paletteList");
        if (paletteList == null || paletteList.size() == 0) {
            ToastUtility.showShort("没有配置效果图的色卡");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        // isNeedShare is not used on this screen; it is only copied into every result intent.
        isNeedShare = bundle.getBoolean("isNeedShare", false);
        this.showBackwardView("返回", true);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(this.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // initView must run before bindGridView because it assigns gridview, which bindGridView
        // uses.
        initView();
        vrRoomList = new ArrayList<>();
        bindGridView();
        loadVRRoomList();
    }

    private void initView(){
        spaceSpinner =  (NiceSpinner)findViewById(R.id.SpaceSpinner);
        styleSpinner =  (NiceSpinner)findViewById(R.id.StyleSpinner);

        LinkedList<String> spaceNames = new LinkedList<>(Arrays.asList("不限", "会客厅", "餐厅", "卧室","小孩房","书房"));
        // Codes are matched to spaceNames by position, so both lists must keep the same length and
        // order.
        LinkedList<String> spaceNums = new LinkedList<>(Arrays.asList("", "01", "06", "02", "03", "04"));
        spaceSpinner.attachDataSource(spaceNames);
        spaceSpinner.setText("选择空间");
        // Any new choice drops the loaded pages and the selection and reloads from page one, so a
        // stale index cannot point at a row from another filter.
        spaceSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) ->
        {
            selSpaceNum = spaceNums.get(position);
            vrRoomList.clear();
            pageIndex = 1;
            selectedVRRoomIndex = -1;
            loadVRRoomList();
        });

        LinkedList<String> styleNames = new LinkedList<>(Arrays.asList("不限", "现代", "简欧", "中式","欧式","地中海","其他"));
        // Codes are matched to styleNames by position, so both lists must keep the same length and
        // order.
        LinkedList<String> styleNums = new LinkedList<>(Arrays.asList("", "02", "03", "06","04","08","15"));
        styleSpinner.attachDataSource(styleNames);
        styleSpinner.setText("选择风格");
        styleSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
            selStyleNum = styleNums.get(position);
            vrRoomList.clear();
            pageIndex = 1;
            selectedVRRoomIndex = -1;
            loadVRRoomList();
        });

        gridview = (GridView) findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            vrRoomList.clear();
            pageIndex = 1;
            selectedVRRoomIndex = -1;
            loadVRRoomList();
            // The indicator is closed after a fixed 1500 ms delay, not when the request actually
            // returns.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            selectedVRRoomIndex = -1;
            // Example with totalRecords 31 and pageSize 15: after pages 1 and 2, pageIndex is 3
            // and 30 < 31, so page 3 is loaded; then pageIndex is 4, 45 >= 31, and no more data is
            // reported.
            if (totalRecords <= (pageIndex-1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadVRRoomList();
                refreshlayout.finishLoadMore(1500);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (selectedVRRoomIndex == -1) {
                    ToastUtility.showShort("请选择VR模版");
                    return;
                }
                // The cancel button uses mode 0, which checks the samples and returns directly
                // without the config screen.
                saveVRData(0);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (selectedVRRoomIndex == -1) {
                    ToastUtility.showShort("请选择VR模版");
                    return;
                }
                saveVRData(1);
            }
        });
    }

    /**
     * intNo 0 checks the samples against the palette and finishes with a result; any other value
     * opens the config screen. Both paths first fetch up to 50 samples of the selected template by
     * its number.
     */
    private void saveVRData(int intNo) {
        // The room map is taken when the button is pressed, before the request is sent.
        Map vrroom = vrRoomList.get(selectedVRRoomIndex);
        String vrroomnum = Utility.myConvertToString(vrroom.get("number"));
        hud.show();
        String strWhere = "VRRoomNum=#"+vrroomnum+"#";
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(50);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_VRRoomSample", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // The response is expected to contain a recordList array.
                JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                List<JSONObject> recordList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);

                if (intNo == 0) {
                    if (checkVRdata(recordList)) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("room", (Serializable) vrroom);
                        returnIntent.putExtra("isNeedShare", isNeedShare);
                        returnIntent.putExtra("vrItems", (Serializable) getVrItems(recordList));
                        setResult(Activity.RESULT_OK, returnIntent);
                        MyApp.getInstance().finishActivity(VRRoomHelperActivity.this);
                    }
                } else {
                    Intent intent = new Intent(VRRoomHelperActivity.this,VRRoomConfigActivity.class);
                    intent.putExtra("paletteList", (Serializable) paletteList); //色卡集合
                    intent.putExtra("sampleList", (Serializable) recordList);   //VR模板中枚举
                    // Unlike the direct path, this reads the selected row again when the response
                    // arrives.
                    intent.putExtra("vrroom", (Serializable) vrRoomList.get(selectedVRRoomIndex)); //VR模板

                    intent.putExtra("isFinishedConfig", false);
                    intent.putExtra("isNeedShare", isNeedShare);
                    // The config screen's answer comes back in launcher, defined below.
                    launcher.launch(intent);
                }
            }
            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showLong("查询VR数据发生错误！"+apiResult.Errmsg);
            }
        });
    }

    /**
     * For each sample, adds the first palette entry whose subRemark is a substring of the sample
     * name. A sample with no match adds nothing, and two samples named "X1" and "X2" both add the
     * same entry with subRemark "X".
     */
    private List<Map> getVrItems(List<JSONObject> recordList) {
        List<Map> vrItems = new ArrayList<>();
        for (JSONObject item:recordList) {
            for(Map palette:paletteList) {
                if (item.getString("name").contains(Utility.myConvertToString(palette.get("subRemark")))) {
                    vrItems.add(palette);
                    break;
                }
            }
        }
        return vrItems;
    }

    /**
     * Stops at the first sample that no palette entry matches and shows that sample's name; an
     * empty recordList passes.
     */
    private boolean checkVRdata(List<JSONObject> recordList) {
        boolean result = true;
        String strName = "";
        for (JSONObject item:recordList) {
            if (!hasColor(item.getString("name"))) {
                result = false;
                strName = item.getString("name");
                break;
            }
        }
        if (!result) {
            ToastUtility.showLong("调色板中没有适合 "+strName+" 的色卡");
        }
        return result;
    }

    /**
     * The test is a plain substring check of subRemark within the material name.
     */
    private boolean hasColor(String matNam) {
        for(Map palette:paletteList) {
            if (matNam.contains(Utility.myConvertToString(palette.get("subRemark")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: space "01" and style "02" give "StopFlag=0 and SpaceTypeNum=#01# and
     * StyleNum=#02#", sorted by ID with direction 1.
     */
    private void loadVRRoomList() {
        hud.show();
        String strWhere = "StopFlag=0";
        if (!Utility.isObjectNull(selSpaceNum)) strWhere = String.format("%s and SpaceTypeNum=#%s#",strWhere, selSpaceNum);
        if (!Utility.isObjectNull(selStyleNum)) strWhere = String.format("%s and StyleNum=#%s#",strWhere, selStyleNum);
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);

        ApiUtils.getInstance().request("App_VRRoom", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                totalRecords = jsonObject.getIntValue("total");
                List<JSONObject> recordList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex as it is, so the next load-more asks for the same
                // page again.
                if (recordList != null && recordList.size() > 0) {
                    // New records are appended after the ones already loaded, keeping earlier
                    // positions valid.
                    vrRoomList.addAll(vrRoomList.size(), recordList);
                    pageIndex++;
                }
                // The adapter is given the same list object again after every load so that it
                // redraws.
                adapter.setData(vrRoomList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                // On failure the list and pageIndex stay as they were, and no message is shown. The
                // grid is shown the list again, which a new filter or a refresh has emptied.
                hud.dismiss();
                adapter.setData(vrRoomList);
            }
        });
    }

    private void bindGridView() {
        (adapter = new CommonAdapter<Map>(this, R.layout.layout_spacehelperlist_item) {
            @Override
            public void convert(ViewHolder holder, Map map, int position) {
                ImageView img = (ImageView) holder.getView(R.id.imageView);
                // The thumbnail URL is built from a fixed host, the segment "02" and the template
                // number.
                String url = String.format("%s/VRRoom/%s/%s/LOGO.PNG?x-oss-process=style/logo", "https://vr.example","02",Utility.myConvertToString(map.get("number")));
                ClassFun.getInstance().imageFromUrl(img,url);
                holder.setText(R.id.textname, Utility.myConvertToString(map.get("name")));
                holder.setText(R.id.textstyle, String.format("%s风格",map.get("styleName")));
                holder.setText(R.id.textspace, String.format("%s",map.get("spaceTypeName")));
            }
        }).setData(vrRoomList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // Only the position is stored; the buttons use it to index vrRoomList.
            selectedVRRoomIndex = position;
            view.setSelected(true);
        });
    }

    /**
     * The launcher is registered as a field initializer, so registration happens during
     * construction, before the activity is started, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled or empty result leaves this screen open so the user can pick
                    // again.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Bundle bundle = result.getData().getExtras();
                        if (bundle != null) {
                            // vrItems and the room come from the config screen, which was given
                            // the room selected in this list.
                            List<Map> vrItems = (List<Map>)bundle.get("vrItems");
                            Map vrRoom = (Map)bundle.get("room");

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("room", (Serializable) vrRoom);
                            returnIntent.putExtra("isNeedShare", isNeedShare);
                            returnIntent.putExtra("vrItems", (Serializable) vrItems);
                            setResult(Activity.RESULT_OK, returnIntent);
                            MyApp.getInstance().finishActivity(VRRoomHelperActivity.this);
                        }
                    }
                }
            }
    );

}
