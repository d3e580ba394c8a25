package com.smart.android.smartcus.colorspace;

/**
 * Reference whites, as tristimulus values scaled so that Y = 1.
 */
public enum Illuminant {
    /** CIE D65 with the 2° standard observer (ASTM E308 tristimulus values). */
    D65_2(0.95047, 1.0, 1.08883);

    private final double x;
    private final double y;
    private final double z;

    Illuminant(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    double getX() {
        return x;
    }

    double getY() {
        return y;
    }

    double getZ() {
        return z;
    }
}
