package com.smart.android.smartcus.colorspace;

/**
 * Hue, saturation, lightness as androidx ColorUtils.RGBToHSL gives them: hue in degrees 0-360,
 * saturation and lightness 0-1. ColorSpaceHelper does the conversion.
 */
public class HSL {

    private final RGBColorSpace colorSpace;
    private final double h;
    private final double s;
    private final double l;

    public HSL(RGBColorSpace colorSpace, double h, double s, double l) {
        this.colorSpace = colorSpace;
        this.h = h;
        this.s = s;
        this.l = l;
    }

    public double getH() {
        return h;
    }

    public double getS() {
        return s;
    }

    public double getL() {
        return l;
    }
}
