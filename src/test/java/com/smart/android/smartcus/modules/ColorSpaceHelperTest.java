package com.smart.android.smartcus.modules;

import android.graphics.Color;

import com.smart.android.smartcus.colorspace.CMYK;
import com.smart.android.smartcus.colorspace.HSB;
import com.smart.android.smartcus.colorspace.Illuminant;
import com.smart.android.smartcus.colorspace.LAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorSpaceHelperTest {

    private final ColorSpaceHelper helper = ColorSpaceHelper.getInstance();

    /**
     * Published: L 53.24, a 80.09, b 67.20. The helper uses androidx ColorUtils, whose
     * four-decimal sRGB matrix gives 53.23, 80.11, 67.22, hence the 0.05 tolerance.
     */
    @Test
    public void srgbRedHasPublishedLab() {
        LAB red = helper.String2Lab("#FF0000");
        assertEquals(53.24, red.getL(), 0.05);
        assertEquals(80.09, red.getA(), 0.05);
        assertEquals(67.20, red.getB(), 0.05);
    }

    @Test
    public void hexSurvivesLabRoundTrip() {
        for (String hex : new String[] {"#3A7BD5", "#F5F5DC", "#1B1B1B", "#8E44AD"}) {
            assertEquals(hex, helper.Lab2String(helper.String2Lab(hex)).toUpperCase());
        }
    }

    @Test
    public void string2ColorAddsMissingHashAndFallsBackToWhite() {
        assertEquals(0xFF00FF00, helper.String2Color("#00FF00"));
        assertEquals(0xFF00FF00, helper.String2Color("00FF00"));
        assertEquals(Color.WHITE, helper.String2Color("not a colour"));
    }

    @Test
    public void string2RgbDropsAlphaAndPrintsAsScreensShowIt() {
        assertEquals("RGB [2, 3, 193]", helper.String2Rgb("#800203C1").toString());
    }

    @Test
    public void detailScreensGetHsbFractionsAndCmykPercent() {
        HSB hsb = helper.Lab2Hsb(helper.String2Lab("#FF6600"));
        assertEquals(24, hsb.getH(), 1e-9);
        assertEquals(1, hsb.getS(), 1e-9);
        assertEquals(1, hsb.getB(), 1e-9);
        CMYK cmyk = helper.Rgb2Cmyk(helper.String2Rgb("#FF6600"));
        assertEquals(60, cmyk.getM(), 1e-9);
        assertEquals(100, cmyk.getY(), 1e-9);
    }

    /**
     * Reference (50, 30, 40) has C = 50, h = 53.13 deg; sample (40, 24, 45) has C = 51, so
     * dL = 10, dC = -1, dH^2 = 60. CIE94: sqrt(100 + (1 / 3.25)^2 + 60 / 1.75^2) = 10.9401.
     * CMC: SL = 1.08831, SC = 2.56549, SH = 0.95731 give 12.2496 (1:1) and 9.3129 (2:1).
     */
    @Test
    public void deltaEMethodsMatchKnownValues() {
        LAB reference = new LAB(Illuminant.D65_2, 50, 30, 40);
        LAB sample = new LAB(Illuminant.D65_2, 40, 24, 45);
        assertEquals(10.9401, helper.DeltaE1994(reference, sample), 5e-5);
        assertEquals(12.2496, helper.DeltaCMC11(reference, sample), 5e-5);
        assertEquals(9.3129, helper.DeltaCMC21(reference, sample), 5e-5);
        // Sharma et al. (2005) pair 1.
        assertEquals(2.0425, helper.DeltaE2000(new LAB(Illuminant.D65_2, 50, 2.6772, -79.7751),
                new LAB(Illuminant.D65_2, 50, 0, -82.7485)), 5e-5);
    }
}
