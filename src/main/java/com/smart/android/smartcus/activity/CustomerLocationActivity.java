/*
 * Lets a logged-in user pick their company's location on a Baidu map and returns it to the caller.
 * onCreate seeds lat and lng from the stored corpLatitude and corpLongitude, and initView centres
 * the map and installs the tap and save handlers. On each tap, setMarker moves the marker and
 * reverse-geocodes the point to refresh the address text and citycode. Save returns a copy of the
 * user info with the new coordinates as RESULT_OK, but only when lat, lng and citycode pass its
 * checks.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

public class CustomerLocationActivity extends BaseActivity {
    //地图相关
    private MapView mapView;
    private BaiduMap mBaiduMap;
    private JSONObject userInfo;
    /**
     * Currently chosen point. A value below 1 on either axis counts as "not chosen", which covers
     * the 0 that getDoubleValue yields for a missing key.
     */
    private double lat, lng;//操作变量
    private TextView textmapaddress;
    /**
     * Region code of the chosen point, compared with the user's cityCode on save. It stays null
     * until a stored location or a successful reverse geocode sets it.
     */
    private String citycode;
    private GeoCoder mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_location);
        setTitle("位置信息");
        showBackwardView("返回", true);
        // Without a login there is no user info to read, so the screen closes before initView and
        // the map fields stay null. That is why the lifecycle methods check mapView.
        if (StaticVariable.getLoginState()) {
            userInfo = StaticVariable.getUserInfo();
            lat = userInfo.getDoubleValue("corpLatitude");
            lng = userInfo.getDoubleValue("corpLongitude");
            initView();
        } else {
            ToastUtility.showShort("请先登录系统");
            MyApp.getInstance().finishActivity(this);
        }
    }

    private void initView() {
        textmapaddress = findViewById(R.id.textmapaddress);
        mapView = findViewById(R.id.bmapView);
        ((TextView) findViewById(R.id.textcityname)).setText(userInfo.getString("cityName"));
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        //点击地图返回经纬度信息
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                double latitude = latLng.latitude;
                double longitude = latLng.longitude;
                setMarker(latitude, longitude);
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                setMarker(mapPoi.getPosition().latitude, mapPoi.getPosition().longitude);
            }
        });
        //创建图标
        LatLng latlng = new LatLng(userInfo.getDoubleValue("latitude"), userInfo.getDoubleValue("longitude"));
        if (lat > 1 && lng > 1) {
            latlng = new LatLng(lat, lng);
            citycode = userInfo.getString("cityCode");
        }
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(17);
        builder.target(latlng);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        MarkerOptions option = new MarkerOptions().position(latlng).icon(bitmap);
        mBaiduMap.addOverlay(option);

        findViewById(R.id.btn_navi).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Uses the same below-1 rule as setMarker, so saving is refused until a valid
                // point exists.
                if (lat < 1 || lng < 1) {
                    ToastUtility.showShort("请选择位置后再保存");
                    return;
                }

                if (!userInfo.getString("cityCode").equals(citycode)) {
                    ToastUtility.showShort("您选择位置不在营销区域中");
                    return;
                }
                // Round-trips through a JSON string to get an independent copy, so the shared user
                // info does not receive the new coordinates.
                JSONObject result = JSON.parseObject(userInfo.toJSONString());
                result.put("corpLatitude", lat);
                result.put("corpLongitude", lng);
                Intent data = new Intent();
                data.putExtra("userInfo", result);
                setResult(RESULT_OK, data);
                MyApp.getInstance().finishActivity(CustomerLocationActivity.this);
            }
        });
    }

    private void setMarker(double latitude, double longitude) {
        // Taps whose coordinates are below 1 are ignored, and the previous choice stays in place.
        if (latitude < 1 || longitude < 1) return;
        lat = latitude;
        lng = longitude;
        // clear removes every overlay, so only the newly placed marker remains.
        mBaiduMap.clear();
        LatLng latLng = new LatLng(latitude, longitude);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
        MarkerOptions option = new MarkerOptions().position(latLng).icon(bitmap);
        mBaiduMap.addOverlay(option);
        //反地理编码查询所选位置
        if (mSearch == null) mSearch = GeoCoder.newInstance();
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
        reverseGeoCodeOption.location(latLng);
        mSearch.reverseGeoCode(reverseGeoCodeOption);
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            /**
             * 反地理编码查询结果回调函数
             * @param result  反地理编码查询结果
             */
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A failed lookup nulls citycode, so save rejects the point until another tap
                // resolves.
                if (result == null || result.getAddressDetail() == null) {
                    citycode = null;
                    return;
                }
                textmapaddress.setText(result.getAddress());
                // adcode is turned into text so it can be compared with the user's cityCode
                // string.
                citycode = String.valueOf(result.getAddressDetail().adcode);
            }

            /**
             * 地理编码查询结果回调函数
             *
             * @param result 地理编码查询结果
             */
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }
        });
        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                .location(latLng));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view and geocoder hold SDK resources that are released here. Either may be null
        // if the screen closed early or no tap happened.
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (mSearch != null) {
            mSearch.destroy();
        }
    }
}
