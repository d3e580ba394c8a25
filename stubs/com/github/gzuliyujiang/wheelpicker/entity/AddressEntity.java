// Stand-in for the AndroidPicker library's address entities (not served by any registry here): an administrative
// area, its code and its name.
package com.github.gzuliyujiang.wheelpicker.entity;

public class AddressEntity {

    private final String code;
    private final String name;

    public AddressEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
