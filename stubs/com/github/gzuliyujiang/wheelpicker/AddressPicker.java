// Stand-in for the AndroidPicker library's AddressPicker (not served by any registry here): province, city and
// county wheels over the few areas listed in address.txt beside this class; OK hands the checked ones to the listener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.dialog.ModalDialog;
import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelpicker.widget.LinkageWheelLayout;
import com.github.gzuliyujiang.wheelview.widget.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AddressPicker extends ModalDialog {

    private final LinkageWheelLayout wheelLayout;
    private final List<ProvinceEntity> provinces = load();
    private int addressMode;
    private OnAddressPickedListener listener;

    public AddressPicker(Activity activity) {
        super(activity);
        wheelLayout = new LinkageWheelLayout(activity);
        body.addView(wheelLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wheelLayout.setData(provinces, null, null, null);
    }

    /**
     * address.txt: one area a line, "code name"; a code ending in 0000 is a province, one ending in 00 a city of the
     * province above it, any other a county of the city above it.
     */
    private static List<ProvinceEntity> load() {
        List<ProvinceEntity> list = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AddressPicker.class.getResourceAsStream("address.txt"), StandardCharsets.UTF_8))) {
            ProvinceEntity province = null;
            CityEntity city = null;
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+", 2);
                if (f.length < 2 || f[0].startsWith("#")) continue;
                if (f[0].endsWith("0000")) list.add(province = new ProvinceEntity(f[0], f[1]));
                else if (f[0].endsWith("00")) province.getCityList().add(city = new CityEntity(f[0], f[1]));
                else city.getCountyList().add(new CountyEntity(f[0], f[1]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** 1: province and city only; any other value: province, city and county. */
    public void setAddressMode(int mode) {
        addressMode = mode;
        getThirdWheelView().setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
    }

    /** Checks the areas with these codes (or names). */
    public void setDefaultValue(Object province, Object city, Object county) {
        wheelLayout.setData(provinces, province, city, county);
    }

    public void setOnAddressPickedListener(OnAddressPickedListener l) {
        listener = l;
    }

    public LinkageWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public WheelView getFirstWheelView() {
        return wheelLayout.getFirstWheelView();
    }

    public WheelView getSecondWheelView() {
        return wheelLayout.getSecondWheelView();
    }

    public WheelView getThirdWheelView() {
        return wheelLayout.getThirdWheelView();
    }

    @Override
    protected void onOk() {
        if (listener == null) return;
        listener.onAddressPicked((ProvinceEntity) getFirstWheelView().getCurrentItem(),
                (CityEntity) getSecondWheelView().getCurrentItem(),
                addressMode == 1 ? null : (CountyEntity) getThirdWheelView().getCurrentItem());
    }
}
