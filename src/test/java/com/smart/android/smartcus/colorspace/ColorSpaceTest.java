/*
 * Checks the color-space classes against known values, all under the D65 2° illuminant: Lab to XYZ
 * on both branches of the inverse, LCh hue range and round trip, HSB and CMYK from 0-255 RGB,
 * CIEDE2000 on reference pairs, and Lab equality. Each test builds its inputs through the lab
 * helper or RGB.from0TO255 and compares results within a stated tolerance.
 */
package com.smart.android.smartcus.colorspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorSpaceTest {

    private static final RGBColorSpace SRGB = RGBColorSpace.sRGB;

    /**
     * Fixes the illuminant, so every Lab built here shares one white point.
     */
    private static LAB lab(double l, double a, double b) {
        return new LAB(Illuminant.D65_2, l, a, b);
    }

    @Test
    public void labToXyzGivesSrgbRedPrimaryAndIsLinearWhenDark() {
        // sRGB red: Lab (53.2408, 80.0925, 67.2032) is XYZ (0.4124, 0.2126, 0.0193) under D65.
        XYZ red = lab(53.2408, 80.0925, 67.2032).toXYZ();
        // A tolerance of 5e-4 allows for the expected XYZ being given to four decimals.
        assertEquals(0.4124, red.getX(), 5e-4);
        assertEquals(0.2126, red.getY(), 5e-4);
        assertEquals(0.0193, red.getZ(), 5e-4);
        // Below L* = 8 the CIE inverse is Y = L* / kappa, kappa = 24389 / 27.
        assertEquals(5 * 27 / 24389.0, lab(5, 0, 0).toXYZ().getY(), 1e-12);
    }

    @Test
    public void lchHueIsInDegrees0To360AndConvertsBack() {
        // C is sqrt(0² + 20²) = 20; the angle of (0, -20) is -90°, which the 0-360 range gives as
        // 270.
        LCHab lch = LCHab.fromLAB(lab(50, 0, -20));
        assertEquals(20, lch.getC(), 1e-9);
        assertEquals(270, lch.getH(), 1e-9);
        LAB back = lch.toLAB();
        assertEquals(0, back.getA(), 1e-9);
        assertEquals(-20, back.getB(), 1e-9);
    }

    @Test
    public void hsbReadsRgb0To255AndGivesFractions() {
        // Max 255 gives B = 1, min 0 gives S = (255 - 0) / 255 = 1, and hue is 60 × (102 - 0) /
        // (255 - 0) = 24°.
        HSB orange = HSB.fromRGB(RGB.from0TO255(SRGB, 255, 102, 0));
        assertEquals(24, orange.getH(), 1e-9);
        assertEquals(1, orange.getS(), 1e-9);
        assertEquals(1, orange.getB(), 1e-9);
        assertEquals(102, orange.toRGB().getG(), 1e-9);
        HSB grey = HSB.fromRGB(RGB.from0TO255(SRGB, 51, 51, 51));
        // All channels are equal, so saturation must be exactly 0, with no tolerance; B is 51 /
        // 255 = 0.2.
        assertEquals(0, grey.getS(), 0);
        assertEquals(0.2, grey.getB(), 1e-9);
    }

    @Test
    public void cmykConvertsBetweenRgbAndPercent() {
        // K = 1 - 255/255 = 0, M = 1 - 102/255 = 0.6 and Y = 1 - 0 = 1, given here in percent.
        CMYK orange = CMYK.fromRGB(RGB.from0TO255(SRGB, 255, 102, 0)).to0To100CMYK();
        assertEquals(0, orange.getC(), 1e-9);
        assertEquals(60, orange.getM(), 1e-9);
        assertEquals(100, orange.getY(), 1e-9);
        assertEquals(0, orange.getK(), 1e-9);
        assertEquals(100, CMYK.fromRGB(RGB.from0TO255(SRGB, 0, 0, 0)).to0To100CMYK().getK(), 0);
        // toRGB gives 0-1 channels; ColorSpaceHelper.Cmyk2Rgb scales them.
        assertEquals(0.4, orange.from0To100CMYK().toRGB(SRGB).getG(), 1e-9);
    }

    /** Pairs and results from the CIEDE2000 test data of Sharma, Wu and Dalal (2005). */
    @Test
    public void deltaE2000MatchesSharmaTestData() {
        double[][] pairs = {
            {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},      // 1
            {50, 0, 0, 50, -1, 2, 2.3669},                         // 7: one neutral
            {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},         // 13: hue mean wraps
            {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},         // 15
            {50, -0.001, 2.49, 50, 0.0009, -2.49, 4.8045},         // 17
            {50, 2.5, 0, 73, 25, -18, 27.1492},                    // 21
            {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644}, // 26
            {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082},      // 34
        };
        for (double[] p : pairs) {
            LAB x = lab(p[0], p[1], p[2]);
            LAB y = lab(p[3], p[4], p[5]);
            // Both argument orders must give the same value.
            assertEquals(p[6], DeltaE2000.calculate(x, y), 5e-5);
            assertEquals(p[6], DeltaE2000.calculate(y, x), 5e-5);
        }
    }

    @Test
    public void labEqualityIsExact() {
        assertEquals(lab(50, 10, -10), lab(50, 10, -10));
        assertEquals(lab(50, 10, -10).hashCode(), lab(50, 10, -10).hashCode());
        // A difference of 1e-6 in b already breaks equality, so equals uses no tolerance.
        assertNotEquals(lab(50, 10, -10), lab(50, 10, -10.000001));
    }
}
