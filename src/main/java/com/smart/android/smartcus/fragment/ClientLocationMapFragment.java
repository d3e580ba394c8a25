/*
 * Shows one client's stored coordinates on an embedded map. init centres the map on the point and
 * drops a titled marker there. A button hands the same point, name and address to an external
 * navigation app. The record comes from setArgs and must be set before init. A missing or zero
 * latitude or longitude makes centring, the marker and navigation do nothing. The fragment's
 * resume, pause and destroy callbacks are forwarded to the map view.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;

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
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.BadgeUtils;

public class ClientLocationMapFragment extends BaseFragment {

    public interface ClientLocationMapFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isModi);
    }

    private JSONObject obj;
    private BaiduMap mBaiduMap;
    private MapView mapView;

    public void setArgs(JSONObject obj)
    {
        this.obj = obj;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_clientlocationmap;
    }

    @Override
    protected void init() {
        setTitle("顾问登录位置信息");
        enableLeftButton("返回", 0);

        // The brand check ignores case, so HUAWEI and Huawei both match.
        if(Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor"))
        {
            //清除桌面图标上的小数字
            BadgeUtils.setCount(0, context);
        }

        // initView must run first, because the next two steps use the map it takes from the view.
        this.initView();
        this.setUserMapCenter();
        this.setMarker();
    }

    private void initView() {
        this.mapView = getView().findViewById(R.id.bmapView);
        this.mBaiduMap = mapView.getMap();
        this.mBaiduMap.setMyLocationEnabled(true);

        getView().findViewById(R.id.btn_navi).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Zero counts as no location here, whether it is stored or comes from a missing
                // key, while the info screen rejects any value below 1.
                if(obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0) return;

                // The helper takes longitude before latitude, both as strings. The cast requires
                // the fragment's context to be an Activity.
                OpenExternalMapAppUtils.openMapNavi((Activity)context,
                        String.valueOf(obj.getDoubleValue("longitude")),
                        String.valueOf(obj.getDoubleValue("latitude")),
                        obj.getString("name"),
                        obj.getString("address"),
                        getString(R.string.app_name));
            }
        });
    }

    private void setUserMapCenter() {

        if(obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0) return;

        LatLng point = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));

        // Centres on the client's point at a fixed zoom of 16, replacing the current map status.
        MapStatus mapStatus = new MapStatus.Builder().target(point).zoom(16).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        this.mBaiduMap.setMapStatus(mapStatusUpdate);
    }

    private void setMarker()
    {
        if(obj == null || obj.getDoubleValue("latitude") == 0 || obj.getDoubleValue("longitude") == 0) return;

        LatLng point = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.marker_red);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions()
                .position(point)
                .title(obj.getString("name"))
                .icon(bitmap);
        // Each call adds another overlay; init calls this once per view setup.
        this.mBaiduMap.addOverlay(option);
    }

    @Override
    public void onResume() {
        // The null check covers lifecycle callbacks that arrive before initView has set mapView.
        super.onResume();
        //在fragment执行onResume时执行mapView.onResume()，实现地图生命周期管理
        if(mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在fragment执行onPause时执行mapView.onPause()，实现地图生命周期管理
        if(mapView != null) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在fragment执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        if(mapView != null) mapView.onDestroy();
    }
}
