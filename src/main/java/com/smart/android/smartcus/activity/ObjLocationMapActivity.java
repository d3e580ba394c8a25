/*
 * Shows one object's position on a Baidu map and can hand it to an external navigation app.
 * onCreate converts the "obj" extra into a JSONObject and titles the screen with its name. Then
 * initView sets up the map and the navigation button, setUserMapCenter zooms to the point, and
 * setMarker drops a titled marker. Each of these does nothing when latitude or longitude is
 * exactly 0, which is what getDoubleValue returns for a missing key.
 */
package com.smart.android.smartcus.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.cretin.www.externalmaputilslibrary.OpenExternalMapAppUtils;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.ToastUtility;

public class ObjLocationMapActivity extends BaseActivity {
    private MapView mapView;
    private BaiduMap mBaiduMap;
    /**
     * Copy of the launch object. It is read for name, address, latitude and longitude.
     */
    private JSONObject obj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objlocationmap);
        showBackwardView("返回", true);
        if (getIntent().getExtras() == null || getIntent().getExtras().get("obj") == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        // Serialising and reparsing accepts whatever type the extra holds, as long as fastjson can
        // write it, and yields a plain JSONObject.
        obj = JSONObject.parseObject(JSON.toJSONString(getIntent().getExtras().get("obj")));
        setTitle(String.format("%s位置信息",obj.getString("name")));
        initView();
        setUserMapCenter();
        setMarker();
    }

    private void initView() {
        mapView = findViewById(R.id.bmapView);
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        findViewById(R.id.btn_navi).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Navigation is skipped silently when the object has no usable coordinates.
                if (obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0)
                    return;

                // Arguments go longitude first, then latitude, both as text, followed by the
                // destination name, its address and the app's name.
                OpenExternalMapAppUtils.openMapNavi(ObjLocationMapActivity.this, String.valueOf(obj.getDoubleValue("longitude")),
                        String.valueOf(obj.getDoubleValue("latitude")), obj.getString("name"),
                        obj.getString("address"), getString(R.string.app_name));
            }
        });
    }

    /**
     * 设置对象位置位于地图中央
     */
    private void setUserMapCenter() {
        if (obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0)
            return;
        LatLng cenpt = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));
        //定义地图状态
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(cenpt)
                .zoom(16)
                .build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        // The map jumps straight to the point at zoom 16.
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    private void setMarker() {
        if (obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0)
            return;
        LatLng latLng = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .title(obj.getString("name"))
                .icon(bitmap);
        mBaiduMap.addOverlay(option);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Baidu MapView must follow the activity's resume, pause and destroy calls so it can
        // restart and release its rendering.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
