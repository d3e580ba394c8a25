package com.smart.android.smartcus.colorspace;

/**
 * Naive (device-independent, no ink profile) CMYK. fromRGB gives components 0-1;
 * to0To100CMYK and from0To100CMYK switch between that and the 0-100 percent scale the screens
 * show.
 */
public class CMYK {

    private final double c;
    private final double m;
    private final double y;
    private final double k;

    private CMYK(double c, double m, double y, double k) {
        this.c = c;
        this.m = m;
        this.y = y;
        this.k = k;
    }

    /**
     * @param rgb channels 0-255
     * @return components 0-1; pure black gives C = M = Y = 0, K = 1
     */
    public static CMYK fromRGB(RGB rgb) {
        double r = rgb.getR() / 255;
        double g = rgb.getG() / 255;
        double b = rgb.getB() / 255;
        double k = 1 - Math.max(r, Math.max(g, b));
        if (k >= 1) {
            return new CMYK(0, 0, 0, 1);
        }
        return new CMYK((1 - r - k) / (1 - k), (1 - g - k) / (1 - k), (1 - b - k) / (1 - k), k);
    }

    /**
     * Components 0-1 to 0-100.
     */
    public CMYK to0To100CMYK() {
        return new CMYK(c * 100, m * 100, y * 100, k * 100);
    }

    /**
     * Components 0-100 to 0-1.
     */
    public CMYK from0To100CMYK() {
        return new CMYK(c / 100, m / 100, y / 100, k / 100);
    }

    /**
     * Expects components 0-1 and, unlike the rest of the package, returns channels 0-1:
     * ColorSpaceHelper.Cmyk2Rgb scales them by 255 itself.
     */
    public RGB toRGB(RGBColorSpace colorSpace) {
        return new RGB(colorSpace, (1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
    }

    public double getC() {
        return c;
    }

    public double getM() {
        return m;
    }

    public double getY() {
        return y;
    }

    public double getK() {
        return k;
    }
}
