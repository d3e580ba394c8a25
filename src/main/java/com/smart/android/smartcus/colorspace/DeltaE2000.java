/*
 * Computes the CIEDE2000 difference between two Lab colours in one pass. Chroma is first rescaled
 * through the a* factor G. The lightness, chroma and hue differences are then each divided by
 * their weighting function and combined with the rotation term. LCHab.hueDegrees supplies the hue
 * angles, and cosDeg keeps every hue term in degrees.
 */
package com.smart.android.smartcus.colorspace;

/**
 * CIEDE2000 colour difference with kL = kC = kH = 1, following Sharma, Wu and Dalal, "The
 * CIEDE2000 Color-Difference Formula: Implementation Notes, Supplementary Test Data, and
 * Mathematical Observations" (2005). Symmetric in its arguments.
 */
public final class DeltaE2000 {

    private static final double POW25_7 = Math.pow(25, 7);

    private DeltaE2000() { }

    public static double calculate(LAB lab1, LAB lab2) {
        double l1 = lab1.getL();
        double l2 = lab2.getL();
        double cBar = (Math.hypot(lab1.getA(), lab1.getB()) + Math.hypot(lab2.getA(), lab2.getB())) / 2;
        // G approaches 0 for strongly chromatic pairs and is 0.5 for neutrals. At cBar = 25,
        // cBar^7 equals POW25_7, so G = 0.5 * (1 - sqrt(0.5)), about 0.146.
        double g = 0.5 * (1 - Math.sqrt(Math.pow(cBar, 7) / (Math.pow(cBar, 7) + POW25_7)));
        double a1 = (1 + g) * lab1.getA();
        double a2 = (1 + g) * lab2.getA();
        double c1 = Math.hypot(a1, lab1.getB());
        double c2 = Math.hypot(a2, lab2.getB());
        double h1 = c1 == 0 ? 0 : LCHab.hueDegrees(a1, lab1.getB());
        double h2 = c2 == 0 ? 0 : LCHab.hueDegrees(a2, lab2.getB());

        double dL = l2 - l1;
        double dC = c2 - c1;
        double dh = 0;
        if (c1 * c2 != 0) {
            dh = h2 - h1;
            // Takes the shorter way round the hue circle: h1 = 350 and h2 = 10 give -340, which is
            // corrected to 20.
            if (dh > 180) {
                dh -= 360;
            } else if (dh < -180) {
                dh += 360;
            }
        }
        double dH = 2 * Math.sqrt(c1 * c2) * Math.sin(Math.toRadians(dh / 2));

        double lBarP = (l1 + l2) / 2;
        double cBarP = (c1 + c2) / 2;
        // When one chroma is zero, that colour's hue was set to 0, so the sum is simply the other
        // hue.
        double hBarP = h1 + h2;
        if (c1 * c2 != 0) {
            // Averages across the 0/360 seam: h1 = 350 and h2 = 10 give (360 - 360) / 2 = 0 rather
            // than 180.
            if (Math.abs(h1 - h2) <= 180) {
                hBarP = (h1 + h2) / 2;
            } else if (h1 + h2 < 360) {
                hBarP = (h1 + h2 + 360) / 2;
            } else {
                hBarP = (h1 + h2 - 360) / 2;
            }
        }

        double t = 1 - 0.17 * cosDeg(hBarP - 30) + 0.24 * cosDeg(2 * hBarP)
                + 0.32 * cosDeg(3 * hBarP + 6) - 0.20 * cosDeg(4 * hBarP - 63);
        double dTheta = 30 * Math.exp(-Math.pow((hBarP - 275) / 25, 2));
        double rC = 2 * Math.sqrt(Math.pow(cBarP, 7) / (Math.pow(cBarP, 7) + POW25_7));
        double lMinus50Sq = (lBarP - 50) * (lBarP - 50);
        double sL = 1 + 0.015 * lMinus50Sq / Math.sqrt(20 + lMinus50Sq);
        double sC = 1 + 0.045 * cBarP;
        double sH = 1 + 0.015 * cBarP * t;
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;

        double termL = dL / sL;
        double termC = dC / sC;
        double termH = dH / sH;
        return Math.sqrt(termL * termL + termC * termC + termH * termH + rT * termC * termH);
    }

    private static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
