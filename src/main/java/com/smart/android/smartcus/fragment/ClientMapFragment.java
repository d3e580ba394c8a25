/*
 * Shows a caller-supplied list of clients as red markers on a Baidu map and lets the user page in
 * more clients or switch city. setArgs seeds the client list, the total count and the user's city
 * before init builds the view and calls loadData. loadData queries the server for the next page,
 * filtered by user number and city, appends the rows to clientList and advances pageIndex. LoadMap
 * then redraws every marker from the whole list, storing each client's list index in its marker so
 * a tap can open that client. Picking a city in the address picker empties the list, resets paging
 * and loads again.
 */
package com.smart.android.smartcus.fragment;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.util.ColorUtils;
import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientMapFragment extends BaseFragment {

    private TextView textcity;

    private MapView mMapView = null;
    private BaiduMap mBaiduMap;

    /**
     * Marker options are rebuilt from scratch on each LoadMap call, and the list is cleared first
     * so markers from earlier pages are not added twice.
     */
    private final List<OverlayOptions> overlayOptionses = new ArrayList<>();
    /**
     * Accumulates every page loaded so far; marker taps index into it, so its order must match the
     * order LoadMap walked it in.
     */
    private List<JSONObject> clientList;
    private KProgressHUD hud;


    private String cityCode,cityName;
    /**
     * Paging state: totalRecords is the server's count, and pageIndex is the next page to request,
     * advanced only when a page returns rows.
     */
    private int totalRecords = 0;
    private final int pageSize = 200;
    private int pageIndex = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_map;
    }

    @Override
    protected void init() {
        setTitle("顾问地图");
        enableLeftButton("返回",0);
        enableRightButton("更多",0);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();
        loadData();
    }

    /**
     * Must run before init, because initView shows cityName and loadData appends to clientList.
     * The list is copied into a new ArrayList, so appends from later pages do not change the
     * caller's list. The city comes from the logged-in user's info when it is present.
     */
    public void setArgs(List<JSONObject> clientList,int totalRecords){
        this.totalRecords = totalRecords;
        this.clientList = new ArrayList<>(clientList);
        if (StaticVariable.getUserInfo() != null) {
            this.cityCode = StaticVariable.getUserInfo().getString("cityCode");
            this.cityName = StaticVariable.getUserInfo().getString("cityName");
        }
    }

    @Override
    protected void navRightClicked() {
        // More pages remain while the rows already requested, (pageIndex - 1) × 200, are fewer
        // than the total. With 450 records, loads run at pageIndex 1, 2 and 3 (0, 200, 400 < 450);
        // at pageIndex 4, 600 is not below 450, so only the toast shows.
        if(totalRecords > (pageIndex - 1) * pageSize)loadData();
        else{
            ToastUtility.showShort("没有更多记录啦");
        }
    }

    private void initView(){
        textcity = getView().findViewById(R.id.textcity);
        textcity.setText(cityName);
        mMapView = (MapView) getView().findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        // The "pos" extra was set in LoadMap to the client's index in clientList; returning true
        // marks the tap as handled.
        mBaiduMap.setOnMarkerClickListener(marker -> {
            Bundle bundle = marker.getExtraInfo();
            int pos = bundle.getInt("pos");

            JSONObject client = clientList.get(pos);

            getMainActivity().openClientInfoFragment(client);
            return true;
        });

        getView().findViewById(R.id.textheader).setOnClickListener(v->showCityDialog());

    }



    private void loadData(){

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();

        // Only the current user's clients with a latitude above 1 are requested; a city filter is
        // added when a city code is known.
        String strWhere = "CusNum=#" + StaticVariable.getUserNum() + "# and latitude>1";

        if(!Utility.isObjectNull(cityCode))
            strWhere += String.format(" and cityCode= #%s#", cityCode);

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortField("ID");
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult rjo) {
                JSONObject obj = JSONObject.parseObject(rjo.Data);
                totalRecords = obj.getIntValue("total");
                List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);

                if (list != null && list.size() > 0) {
                    // Rows are appended rather than replacing the list, so the map shows all pages
                    // loaded so far.
                    clientList.addAll(clientList.size(), list);
                    pageIndex++;
                }

                // With nothing to show, the map is cleared and the spinner dismissed here, since
                // LoadMap, which would otherwise dismiss it, is skipped.
                if (clientList == null || clientList.size() == 0) {
                    hud.dismiss();
                    mBaiduMap.clear();
                    ToastUtility.showShort("没有相关记录");
                    return;
                }
                LoadMap();

            }

            @Override
            public void failure(ApiResult rjo) {
                hud.dismiss();
                ToastUtility.showShort("查询数据发生错误");
            }
        });


    }


    /**
     * Clears the map and redraws one marker per client whose coordinates are both above 1, then
     * centres the map at zoom 13 on the last plotted client and takes that client's city as the
     * current one.
     */
    private void LoadMap(){

        overlayOptionses.clear();
        mBaiduMap.clear();
        int i = 0;
        LatLng point = null;
        int lastIndex = 0;
        for (JSONObject client : clientList) {

            if (client.getDoubleValue("latitude") <= 1 || client.getDoubleValue("longitude") <= 1) {
                // i still advances for skipped clients so each marker's pos equals its client's
                // index in clientList; if client 0 has no coordinates, client 1's marker still
                // carries pos 1.
                i++;
                continue;
            }
            point = new LatLng(client.getDoubleValue("latitude"), client.getDoubleValue("longitude"));

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
            MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
            Bundle bundle = new Bundle();
            bundle.putInt("pos", i);

            option.extraInfo(bundle);
            overlayOptionses.add(option);
            lastIndex = i;
            i++;
        }

        MapStatus.Builder statusBuilder = new MapStatus.Builder();
        statusBuilder.zoom(13);
        if (point != null) {
            statusBuilder.target(point);
            // point is non-null only when at least one marker was plotted, so lastIndex then names
            // a plotted client rather than its initial 0.
            if (clientList.size() > 0) {
                this.cityCode = clientList.get(lastIndex).getString("cityCode");
                this.cityName = clientList.get(lastIndex).getString("cityName");
                textcity.setText(cityName);
            }
        }

        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
        mBaiduMap.addOverlays(overlayOptionses);

        hud.dismiss();
    }

    //region 城市选择dialog 显示
    private void showCityDialog(){
        // Province and city defaults are derived from the current city code: for a code "123456"
        // the province id is "120000" and the city id "123400". Without a city code, fixed
        // defaults are used.
        String defaultProvinceId = Utility.isObjectNull(cityCode) ? "110000" : cityCode.substring(0, 2) + "0000";
        String defaultCityId = Utility.isObjectNull(cityCode) ? "110100" : cityCode.substring(0, 4) + "00";

        AddressPicker picker = new AddressPicker((AppCompatActivity) context);
        picker.setTitle("省市选择");
        picker.setAddressMode(1);

        picker.setDefaultValue(defaultProvinceId, defaultCityId, "");
        // Choosing a city discards the loaded clients and restarts paging at page 1 before
        // querying again.
        picker.setOnAddressPickedListener((province, city, county) -> {
            cityName = city.getName();
            cityCode = city.getCode();
            textcity.setText(cityName);
            clientList.clear();
            pageIndex = 1;
            loadData();
        });

        // Keeps the picker title in step with the wheels by joining the text of the three selected
        // items.
        picker.getWheelLayout().setOnLinkageSelectedListener((index1, index2, index3) ->
                picker.getTitleView().setText(String.format("%s%s%s",
                (picker.getFirstWheelView()).formatItem(index1), (picker.getSecondWheelView()).formatItem(index2), (picker.getThirdWheelView()).formatItem(index3))));

        picker.show();


    }



    //endregion


    @Override
    public void onResume() {
        super.onResume();
        // The MapView's lifecycle calls follow the fragment's; the null checks cover a lifecycle
        // call before initView has found the map.
        if(mMapView !=null)mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView !=null)mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner is dismissed so it does not outlive the fragment.
        if(hud != null)hud.dismiss();
        if(mMapView != null)mMapView.onDestroy();
    }
}
