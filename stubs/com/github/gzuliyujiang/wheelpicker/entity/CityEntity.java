// Stand-in for the AndroidPicker library's CityEntity (not served by any registry here): a city and its counties.
package com.github.gzuliyujiang.wheelpicker.entity;

import java.util.ArrayList;
import java.util.List;

public class CityEntity extends AddressEntity {

    private final List<CountyEntity> countyList = new ArrayList<>();

    public CityEntity(String code, String name) {
        super(code, name);
    }

    public List<CountyEntity> getCountyList() {
        return countyList;
    }
}
