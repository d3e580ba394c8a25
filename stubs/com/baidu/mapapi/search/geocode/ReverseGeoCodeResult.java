// Stand-in for the Baidu map SDK (not served here): the answer of a reverse geocode (here: a city from cities.csv).
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {

    public static class AddressComponent {
        public final String city;
        public final int adcode;

        AddressComponent(String city, int adcode) {
            this.city = city;
            this.adcode = adcode;
        }
    }

    private final String address;
    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(String address, AddressComponent addressDetail) {
        this.address = address;
        this.addressDetail = addressDetail;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }
}
