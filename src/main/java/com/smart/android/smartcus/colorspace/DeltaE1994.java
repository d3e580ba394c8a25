package com.smart.android.smartcus.colorspace;

/**
 * CIE94 colour difference. The first argument is the reference (standard): its chroma sets the
 * weighting, so the result is not symmetric.
 */
public final class DeltaE1994 {

    private DeltaE1994() { }

    /**
     * Graphic-arts parameters: kL = 1, K1 = 0.045, K2 = 0.015 (kC = kH = 1).
     */
    public static double calculateGraphicArts(LAB reference, LAB sample) {
        return calculate(reference, sample, 1, 0.045, 0.015);
    }

    private static double calculate(LAB reference, LAB sample, double kL, double k1, double k2) {
        double c1 = Math.hypot(reference.getA(), reference.getB());
        double c2 = Math.hypot(sample.getA(), sample.getB());
        double dL = reference.getL() - sample.getL();
        double dC = c1 - c2;
        double dA = reference.getA() - sample.getA();
        double dB = reference.getB() - sample.getB();
        // Rounding can make this slightly negative when the hue difference is zero.
        double dHSq = Math.max(0, dA * dA + dB * dB - dC * dC);
        double sC = 1 + k1 * c1;
        double sH = 1 + k2 * c1;
        double termL = dL / kL;
        double termC = dC / sC;
        return Math.sqrt(termL * termL + termC * termC + dHSq / (sH * sH));
    }
}
