package com.smart.android.smartcus.colorspace;

/**
 * CIE XYZ tristimulus values. LAB.toXYZ scales them so the white has Y = 1 (the screens show
 * Y * 100 as LRV); ColorSpaceHelper's androidx-based conversions give Y = 100 for white.
 */
public class XYZ {

    private final Illuminant illuminant;
    private final double x;
    private final double y;
    private final double z;

    public XYZ(Illuminant illuminant, double x, double y, double z) {
        this.illuminant = illuminant;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
