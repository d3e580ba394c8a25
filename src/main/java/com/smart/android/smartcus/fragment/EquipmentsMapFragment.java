/*
 * Shows the organisation's devices as markers on a Baidu map, fetched page by page and optionally
 * narrowed to one city. init builds the views and loads the first page. Each successful load
 * appends to devicesList and redraws every marker from the whole list, so the map grows as the
 * right button pulls further pages. Tapping a marker opens the detail screen for the record whose
 * list index was stored in that marker. Picking a city from the header clears the list and map,
 * resets the page counter and starts over, while pageIndex and totalRecords are shared by the
 * loader and the paging check.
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
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class EquipmentsMapFragment extends BaseFragment {
    private KProgressHUD hud;

    /**
     * An empty cityCode means no city filter and the wide default camera view; only the city
     * picker sets it.
     */
    private String cityCode, cityName; /*城市编码*/
    /**
     * Holds every loaded page in server order; marker "pos" values index into this list, so it
     * must not be reordered between drawing and a marker tap.
     */
    private List<JSONObject> devicesList;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView textcity;
    private final List<OverlayOptions> overlayOptionses = new ArrayList<>();
    private int totalRecords = 0;
    private final int pageSize = 200;
    /**
     * One-based number of the next page to request; it advances only when a page returns records.
     */
    private int pageIndex = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_map;
    }

    @Override
    protected void init() {
        setTitle("设备地图");
        enableLeftButton("返回", 0);
        enableRightButton("更多", 0);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        devicesList = new ArrayList<>();

        initView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        // Pages remain while the total exceeds the records already requested: with 450 total and
        // 200 per page, presses load at pageIndex 2 (450 > 200) and 3 (450 > 400), then at 4 (450
        // > 600 fails) only the toast appears.
        if (totalRecords > (pageIndex - 1) * pageSize) {
            loadData();
        } else {
            ToastUtility.showShort("没有更多记录啦");
        }
    }

    private void initView() {
        textcity = getView().findViewById(R.id.textcity);
        mMapView = getView().findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        // Returning true marks the tap as handled; pos is the Bundle value attached in LoadMap.
        mBaiduMap.setOnMarkerClickListener(marker -> {
            Bundle bundle = marker.getExtraInfo();
            int pos = bundle.getInt("pos");
            JSONObject item = devicesList.get(pos);
            getMainActivity().openEquipmentDetail(item);
            return true;
        });

        getView().findViewById(R.id.textheader).setOnClickListener(view ->
                showCityDialog());
    }

    private void loadData() {
        // A fresh progress dialog is built on every load, replacing the one from init, and the
        // latest one is what success, failure and onDestroy dismiss.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Values in this server-side where string are wrapped in # marks, and the coordinate
        // bounds keep rows without a position out of the result.
        String condition = "OrgNum=#01# and latitude>1 and longitude>1";
        if (!Utility.isObjectNull(cityCode)) {
            condition = String.format("%s and cityCode=#%s#", condition, cityCode);
        }

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(condition);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_CustomerDevice", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                List<JSONObject> list = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex unchanged, so the next request asks for the same
                // page again.
                if (list != null && list.size() > 0) {
                    devicesList.addAll(devicesList.size(), list);
                    pageIndex++;
                }

                // The toast appears only when nothing has been loaded at all; otherwise LoadMap
                // redraws the map and dismisses the dialog.
                if (devicesList == null || devicesList.size() == 0) {
                    hud.dismiss();
                    ToastUtility.showShort("没有相关记录");
                } else {
                    LoadMap();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询数据发生错误");
            }
        });
    }

    private void LoadMap() {
        // Markers are rebuilt from the whole accumulated list on each load, so the pending options
        // and the map are cleared first to avoid duplicates.
        overlayOptionses.clear();
        mBaiduMap.clear();
        int i = 0;
        LatLng ll = null;
        for (JSONObject item : devicesList) {
            // Keeps points more than 1.1 away from 1 on both axes; for example, latitude 1.5 gives
            // 0.5 and is skipped, while 30 gives 29 and is drawn.
            if (Math.abs(item.getDoubleValue("latitude") - 1) > 1.1
                    && Math.abs(item.getDoubleValue("longitude") - 1) > 1.1) {
                ll = new LatLng(item.getDoubleValue("latitude"), item.getDoubleValue("longitude"));

                //构建Marker图标
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
                //构建MarkerOption，用于在地图上添加Marker
                MarkerOptions option = new MarkerOptions().position(ll).icon(bitmap);
                Bundle bundle = new Bundle();
                bundle.putInt("pos", i);
                option.extraInfo(bundle);
                overlayOptionses.add(option);
            }
            // The counter also advances for skipped rows, so pos always equals the row's index in
            // devicesList.
            i++;
        }


        MapStatus.Builder builder = new MapStatus.Builder();
        // With a city chosen, the camera centres on the last drawn marker at zoom 13, or keeps its
        // position if no marker was drawn; without a city it uses a fixed centre at zoom 6.
        if (!Utility.isObjectNull(cityCode)) { //根据城市加载
            builder.zoom(13);
        } else {
            ll = new LatLng(32.2700, 108.5525);
            builder.zoom(6);
        }
        if (ll != null) {
            builder.target(ll);
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.addOverlays(overlayOptionses);

        hud.dismiss();
    }

    private void showCityDialog() {
        // Province and city defaults are cut from the six-digit code, so 510104 gives 510000 and
        // 510100; with no city chosen, fixed codes are used.
        String defProvince = Utility.isObjectNull(cityCode) ? "110000" : cityCode.substring(0, 2) + "0000";
        String defCity = Utility.isObjectNull(cityCode) ? "110100" : cityCode.substring(0, 4) + "00";

        AddressPicker picker = new AddressPicker((AppCompatActivity) context);
        picker.setTitle("省市选择");
        picker.setAddressMode(1);
        picker.setDefaultValue(defProvince, defCity, "");
        // Choosing a city discards the loaded devices and markers and restarts paging at page 1
        // under the new cityCode filter.
        picker.setOnAddressPickedListener((province, city, county) -> {
            cityName = city.getName();
            cityCode = city.getCode();
            textcity.setText(cityName);

            devicesList.clear();
            mBaiduMap.clear(); //标注随记录一起清除
            pageIndex = 1;
            loadData();
        });
        // While the wheels scroll, the title shows the current selection of the three wheels
        // joined in order.
        picker.getWheelLayout().setOnLinkageSelectedListener((firstIndex, secondIndex, thirdIndex) -> {
            String text = String.format("%s%s%s", picker.getFirstWheelView().formatItem(firstIndex), picker.getSecondWheelView().formatItem(secondIndex), picker.getThirdWheelView().formatItem(thirdIndex));
            picker.getTitleView().setText(text);
        });
        picker.show();
    }


    /**
     * MapView needs the fragment's resume, pause and destroy calls forwarded to it; the null
     * checks cover callbacks that arrive before initView has assigned it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hud != null) {
            hud.dismiss();
        }

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
