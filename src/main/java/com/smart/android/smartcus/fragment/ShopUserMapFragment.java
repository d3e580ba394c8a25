/*
 * Plots shop users as markers on a map, paging them from Shop_user/ListExtend 200 at a time.
 * setArgs seeds the list with records handed in, plus their total and, when logged in, the user's
 * city. init then binds the map and requests the next page. Each page is appended to shopUserList,
 * and LoadMap redraws every located entry, storing the list index in each marker so that a tap
 * opens that user. The right button loads further pages while records remain, and picking a city
 * clears everything and restarts paging from page 1.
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
import com.smart.android.smartcus.modules.GPS;
import com.smart.android.smartcus.modules.GPSConverterUtils;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserMapFragment extends BaseFragment {

    private TextView textcity;
    private MapView mMapView;
    private KProgressHUD hud;
    private BaiduMap mBaiduMap;

    private String cityName;
    private String cityCode;
    /**
     * setArgs stores a new ArrayList built from the caller's list, so the clearing and appending
     * done here leave that list untouched; marker pos values index into this list.
     */
    private List<JSONObject> shopUserList;          //从shopuser统计界面传来的记录，也包括加载的记录
    /**
     * A reused buffer that LoadMap rebuilds from scratch on each redraw.
     */
    private final List<OverlayOptions> overlayOptionses = new ArrayList<>();

    /**
     * totalRecords comes from the server's total field. pageIndex is the next page to request and
     * advances only when a page returns rows.
     */
    private int totalRecords = 0;
    private final int pageSize = 200;
    private int pageIndex = 1;

    @Override
    protected void init() {
        setTitle("\u4e1a\u4e3b\u5730\u56fe");

        enableLeftButton("\u8fd4\u56de",0);
        enableRightButton("\u66f4\u591a",0);

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("\u8bf7\u7a0d\u5019")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");

        initView();
        loadData();
    }

    public void setArgs(List<JSONObject> list,int totalRecords) {
        this.totalRecords=totalRecords;
        this.shopUserList = new ArrayList<>(list);
        if (StaticVariable.getLoginState()) {
            // cityCode both filters the query and sets the picker defaults; when not logged in,
            // both values stay null and no city filter is applied.
            this.cityCode=StaticVariable.getUserInfo().getString("cityCode");
            this.cityName=StaticVariable.getUserInfo().getString("cityName");
        }
    }
    @Override
    protected void navRightClicked(){
        // Loads again while the total exceeds the rows already requested, (pageIndex-1)*pageSize.
        // With 450 records, pages 1 to 3 load; at pageIndex 4 the check becomes 450 > 600, which
        // fails, so only the toast shows.
        if(totalRecords>(pageIndex-1)*pageSize){
            loadData();
        }else{
            ToastUtility.showShort("\u6ca1\u6709\u66f4\u591a\u8bb0\u5f55\u5566");
        }
    }
    private void initView() {
        textcity = (TextView) getView().findViewById(R.id.textcity);
        // cityName may still be null here; LoadMap later replaces it with the city of a located
        // entry.
        textcity.setText(cityName);

        mMapView = (MapView) getView().findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        //添加业主标注的点击事件，在Init中进行，以免重复加载点击事件
        mBaiduMap.setOnMarkerClickListener(marker -> {
            // 拿到传过来的当前记录
            int pos = marker.getExtraInfo().getInt("pos");
            // pos is the index into shopUserList, not into the marker list, so skipped entries
            // without coordinates do not shift it.
            JSONObject data = shopUserList.get(pos);
            getMainActivity().openShopUserInfoFragment(data,null);
            return true;
        });

        getView().findViewById(R.id.textheader).setOnClickListener(v -> {
            showCityDialog();
        });
    }

    private void loadData() {
        // A new HUD is built for each request and kept in hud, so the callbacks and onDestroy
        // dismiss this latest one.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("\u8bf7\u7a0d\u5019")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
        hud.show();
        // Only records for this user number with latitude above 1 are requested; the city clause
        // is appended only when cityCode is set, giving e.g. "... and cityCode= #320500#".
        String where = "cusnum=#" + StaticVariable.getUserNum() + "# and latitude>1";
        if (!Utility.isObjectNull(cityCode)) {
            where = String.format("%s and cityCode= #%s#", where, cityCode);
        }
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(where);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);
        ApiUtils.getInstance().request("Shop_user", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject json=JSONObject.parseObject(result.Data);
                totalRecords=json.getIntValue("total");
                List<JSONObject> list=json.getJSONArray("recordList").toJavaList(JSONObject.class);
                // pageIndex advances only when the page has rows, so an empty page leaves the next
                // request on the same index.
                if(list!=null&& list.size()>0){
                    shopUserList.addAll(shopUserList.size(),list);
                    pageIndex++;
                }
                // If the list is still empty after the append, the map is cleared and a toast
                // shown; otherwise every accumulated entry is redrawn.
                if (shopUserList == null || shopUserList.size()==0) {
                    hud.dismiss();
                    mBaiduMap.clear();
                    ToastUtility.showShort("\u6ca1\u6709\u76f8\u5173\u8bb0\u5f55");
                } else {
                    LoadMap();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("\u67e5\u8be2\u6570\u636e\u53d1\u751f\u9519\u8bef");
            }
        });
    }

    //加载并显示标注
    private void LoadMap(){
        // Both are cleared because LoadMap redraws the whole list; without this, markers from
        // earlier pages would be added twice.
        overlayOptionses.clear();
        mBaiduMap.clear();

        int lastLocatedIndex=0;
        LatLng latlng=null;
        BitmapDescriptor bitmap;
        OverlayOptions option;
        GPS gps;
        for (int i =0; i<shopUserList.size();i++) {
            JSONObject obj=shopUserList.get(i);
            // Entries with latitude or longitude at or below 1.0 count as unlocated and are
            // skipped; the server filter checks only latitude.
            if(obj.getDoubleValue("latitude")<=1.0|| obj.getDoubleValue("longitude")<=1.0)  continue;
            lastLocatedIndex=i;
            //地图标记
            gps = GPSConverterUtils.gcj02_To_Bd09(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));
            latlng = new LatLng(gps.getLat(), gps.getLon());
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
            option = new MarkerOptions()
                    .position(latlng)
                    .icon(bitmap);
            //传递参数，以便点击标注时使用
            Bundle bundle = new Bundle();
            // Stores the list index i, which the marker click listener reads back as pos.
            bundle.putInt("pos", i);
            option.extraInfo(bundle);
            overlayOptionses.add(option);
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(13.0f);//地图缩放13级
        // latlng ends as the last located entry, so the map centres there and cityCode and
        // cityName switch to that entry's city, which then also filters later page requests. If no
        // entry is located, only the zoom is applied.
        if(latlng!=null) {
            builder.target(latlng);//设置地图中心
            if(shopUserList.size()>0) {
                cityCode=shopUserList.get(lastLocatedIndex).getString("cityCode");
                cityName=shopUserList.get(lastLocatedIndex).getString("cityName");
                textcity.setText(cityName);
            }
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.addOverlays(overlayOptionses);  //在地图上批量添加
        hud.dismiss();
    }
    /**
     * @function 选择省市区
     */
    private void showCityDialog() {
        // Derives the picker defaults from cityCode: "320583" gives province "320000" and city
        // "320500". A null or empty cityCode uses the fixed codes shown.
        String province = Utility.isObjectNull(cityCode) ? "110000" : cityCode.substring(0, 2) + "0000";
        String city = Utility.isObjectNull(cityCode) ? "110100" : cityCode.substring(0, 4) + "00";
        String county = "";
        AddressPicker picker = new AddressPicker((AppCompatActivity) context);
        picker.setTitle("\u7701\u5e02\u9009\u62e9");
        picker.setAddressMode(1); //省市两级
        picker.setDefaultValue(province, city, county);
        // Picking a city resets the list, the markers and the page index, then reloads page 1
        // filtered by the new code.
        picker.setOnAddressPickedListener((pickedProvince, pickedCity, pickedCounty) -> {
            cityName = pickedCity.getName();
            cityCode = pickedCity.getCode();
            textcity.setText(cityName);
            shopUserList.clear();
            mBaiduMap.clear(); //标注随记录一起清除
            pageIndex=1;
            loadData();
        });
        // While the wheels move, the title shows the three wheel labels joined together.
        picker.getWheelLayout().setOnLinkageSelectedListener((firstIndex, secondIndex, thirdIndex) -> {
            TextView textView = (TextView) picker.getTitleView();
            String text = String.format("%s%s%s"
                    , picker.getFirstWheelView().formatItem(firstIndex)
                    , picker.getSecondWheelView().formatItem(secondIndex)
                    , picker.getThirdWheelView().formatItem(thirdIndex));
            textView.setText(text);
        });
        picker.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view is bound in initView; its lifecycle is forwarded here and below as the map
        // SDK's MapView expects.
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
        if(hud!=null) {
            hud.dismiss();
        }
        // 地图生命周期管理
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_map;
    }
}
