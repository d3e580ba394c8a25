// Stand-in for the AndroidPicker library's LinkageWheelLayout (not served by any registry here): three wheels side by
// side, province, city and county; checking a province fills the cities, checking a city fills the counties.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnLinkageSelectedListener;
import com.github.gzuliyujiang.wheelpicker.entity.AddressEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelview.widget.WheelView;

import java.util.Collections;
import java.util.List;

public class LinkageWheelLayout extends LinearLayout {

    private final WheelView first;
    private final WheelView second;
    private final WheelView third;
    private List<ProvinceEntity> provinces = Collections.emptyList();
    private OnLinkageSelectedListener listener;

    public LinkageWheelLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        first = wheel(context);
        second = wheel(context);
        third = wheel(context);
        // Here a choice changes only when a list entry is tapped, because each wheel in this stub
        // is a plain list; the library's wheels scroll and report an entry when they come to rest
        // on it.
        first.setOnItemClickListener((parent, view, position, id) -> {
            fillCities(0);
            changed();
        });
        second.setOnItemClickListener((parent, view, position, id) -> {
            fillCounties(0);
            changed();
        });
        third.setOnItemClickListener((parent, view, position, id) -> changed());
    }

    private WheelView wheel(Context context) {
        WheelView w = new WheelView(context);
        addView(w, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return w;
    }

    /** Shows the provinces and checks the entries whose code or name is given (the first where none matches). */
    public void setData(List<ProvinceEntity> data, Object province, Object city, Object county) {
        provinces = data;
        first.setData(data, indexOf(data, province));
        fillCities(indexOf(cities(), city));
        fillCounties(indexOf(counties(), county));
    }

    private static int indexOf(List<? extends AddressEntity> list, Object codeOrName) {
        String s = String.valueOf(codeOrName);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCode().equals(s) || list.get(i).getName().equals(s)) return i;
        }
        return 0;
    }

    private List<CityEntity> cities() {
        ProvinceEntity p = (ProvinceEntity) first.getCurrentItem();
        return p == null ? Collections.emptyList() : p.getCityList();
    }

    private List<? extends AddressEntity> counties() {
        CityEntity c = (CityEntity) second.getCurrentItem();
        return c == null ? Collections.emptyList() : c.getCountyList();
    }

    private void fillCities(int position) {
        second.setData(cities(), position);
        fillCounties(0);
    }

    private void fillCounties(int position) {
        third.setData(counties(), position);
    }

    /** Hands on the checked entries; a hidden wheel (the county one in province–city mode) has none. */
    private void changed() {
        if (listener != null) listener.onLinkageSelected(first.getCurrentItem(), second.getCurrentItem(),
                third.getVisibility() == VISIBLE ? third.getCurrentItem() : null);
    }

    public void setOnLinkageSelectedListener(OnLinkageSelectedListener l) {
        listener = l;
    }

    public WheelView getFirstWheelView() {
        return first;
    }

    public WheelView getSecondWheelView() {
        return second;
    }

    public WheelView getThirdWheelView() {
        return third;
    }
}
