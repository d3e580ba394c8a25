package com.smart.android.smartcus.colorspace;

/**
 * Hue, saturation, brightness: hue in degrees 0-360, saturation and brightness 0-1 (the detail
 * screens show them times 100).
 */
public class HSB {

    private final RGBColorSpace colorSpace;
    private final double h;
    private final double s;
    private final double b;

    public HSB(RGBColorSpace colorSpace, double h, double s, double b) {
        this.colorSpace = colorSpace;
        this.h = h;
        this.s = s;
        this.b = b;
    }

    /**
     * @param rgb channels 0-255
     */
    public static HSB fromRGB(RGB rgb) {
        double r = rgb.getR() / 255;
        double g = rgb.getG() / 255;
        double b = rgb.getB() / 255;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double delta = max - min;

        double h = 0;
        if (delta > 0) {
            if (max == r) {
                h = 60 * ((g - b) / delta);
            } else if (max == g) {
                h = 60 * ((b - r) / delta + 2);
            } else {
                h = 60 * ((r - g) / delta + 4);
            }
            if (h < 0) {
                h += 360;
            }
        }
        double s = max > 0 ? delta / max : 0;
        return new HSB(rgb.getColorSpace(), h, s, max);
    }

    /**
     * @return channels 0-255, unrounded
     */
    public RGB toRGB() {
        return new RGB(colorSpace, channel(5) * 255, channel(3) * 255, channel(1) * 255);
    }

    /**
     * The standard HSV-to-RGB channel function f(n) = B - B * S * max(0, min(k, 4 - k, 1)),
     * with k = (n + H / 60) mod 6; n is 5 for red, 3 for green and 1 for blue.
     */
    private double channel(int n) {
        double k = ((n + h / 60) % 6 + 6) % 6;
        return b - b * s * Math.max(0, Math.min(Math.min(k, 4 - k), 1));
    }

    public double getH() {
        return h;
    }

    public double getS() {
        return s;
    }

    public double getB() {
        return b;
    }
}
