/*
 * An immutable point holding latitude and longitude in degrees. The constructor sets both values
 * once, and the two getters read them.
 */
package com.smart.android.smartcus.modules;

/**
 * A point: latitude and longitude in degrees.
 */
public class GPS {

    private final double lat;
    private final double lon;

    public GPS(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
