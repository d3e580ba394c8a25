package com.smart.android.smartcus.colorspace;

/**
 * Cylindrical L*a*b*: lightness, chroma, and hue angle in degrees 0-360.
 */
public class LCHab {

    private final Illuminant illuminant;
    private final double l;
    private final double c;
    private final double h;

    public LCHab(Illuminant illuminant, double l, double c, double h) {
        this.illuminant = illuminant;
        this.l = l;
        this.c = c;
        this.h = h;
    }

    /**
     * Hue is atan2(b, a) in degrees, shifted into [0, 360); a neutral (a = b = 0) gets hue 0.
     */
    public static LCHab fromLAB(LAB lab) {
        double c = Math.hypot(lab.getA(), lab.getB());
        return new LCHab(lab.getIlluminant(), lab.getL(), c, hueDegrees(lab.getA(), lab.getB()));
    }

    public LAB toLAB() {
        double rad = Math.toRadians(h);
        return new LAB(illuminant, l, c * Math.cos(rad), c * Math.sin(rad));
    }

    /**
     * atan2(b, a) in degrees, in [0, 360).
     */
    static double hueDegrees(double a, double b) {
        double h = Math.toDegrees(Math.atan2(b, a));
        if (h < 0) {
            h += 360;
        }
        // A tiny negative angle can round up to exactly 360.
        return h >= 360 ? 0 : h;
    }

    public double getL() {
        return l;
    }

    public double getC() {
        return c;
    }

    public double getH() {
        return h;
    }
}
