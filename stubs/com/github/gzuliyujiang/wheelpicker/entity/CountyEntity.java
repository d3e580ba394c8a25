// Stand-in for the AndroidPicker library's CountyEntity (not served by any registry here): a county or district.
package com.github.gzuliyujiang.wheelpicker.entity;

public class CountyEntity extends AddressEntity {

    public CountyEntity(String code, String name) {
        super(code, name);
    }
}
