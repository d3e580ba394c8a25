package com.smart.android.smartcus.colorspace;

/**
 * An RGB colour with channels on the 0-255 scale, as ColorSpaceHelper builds it from a packed
 * colour int and reads it back with (int) casts. Channels are not rounded or clamped.
 * The one exception is CMYK.toRGB, whose channels are 0-1 (see there).
 */
public class RGB {

    private final RGBColorSpace colorSpace;
    private final double r;
    private final double g;
    private final double b;

    public RGB(RGBColorSpace colorSpace, double r, double g, double b) {
        this.colorSpace = colorSpace;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Builds an RGB from whole 0-255 channels; the values are kept as they are.
     */
    public static RGB from0TO255(RGBColorSpace colorSpace, int r, int g, int b) {
        return new RGB(colorSpace, r, g, b);
    }

    RGBColorSpace getColorSpace() {
        return colorSpace;
    }

    public double getR() {
        return r;
    }

    public double getG() {
        return g;
    }

    public double getB() {
        return b;
    }

    /**
     * Shown on screen, in the same form the screens format by hand: "RGB [255, 128, 0]".
     * Whole channels print without decimals.
     */
    @Override
    public String toString() {
        return "RGB [" + format(r) + ", " + format(g) + ", " + format(b) + "]";
    }

    private static String format(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
