package com.smart.android.smartcus.colorspace;

/**
 * CMC l:c colour difference (Clarke, McDonald and Rigg, 1984). The first argument is the
 * reference (standard), whose L, C and h set the tolerance ellipse, so the result is not
 * symmetric. Common ratios are 2:1 (acceptability) and 1:1 (perceptibility).
 */
public final class DeltaECMC {

    private DeltaECMC() { }

    public static double calculate(LAB reference, LAB sample, int l, int c) {
        double l1 = reference.getL();
        double c1 = Math.hypot(reference.getA(), reference.getB());
        double c2 = Math.hypot(sample.getA(), sample.getB());
        double dL = l1 - sample.getL();
        double dC = c1 - c2;
        double dA = reference.getA() - sample.getA();
        double dB = reference.getB() - sample.getB();
        double dHSq = Math.max(0, dA * dA + dB * dB - dC * dC);

        double h1 = LCHab.hueDegrees(reference.getA(), reference.getB());
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double c1Pow4 = c1 * c1 * c1 * c1;
        double f = Math.sqrt(c1Pow4 / (c1Pow4 + 1900));
        double sL = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1);
        double sC = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double sH = sC * (f * t + 1 - f);

        double termL = dL / (l * sL);
        double termC = dC / (c * sC);
        return Math.sqrt(termL * termL + termC * termC + dHSq / (sH * sH));
    }
}
