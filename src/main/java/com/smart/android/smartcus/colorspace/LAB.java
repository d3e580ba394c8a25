package com.smart.android.smartcus.colorspace;

import java.io.Serializable;

/**
 * CIE 1976 L*a*b* relative to the illuminant's white. Serializable because screens pass it in
 * Intent extras (QCNoPassCauseActivity reads "baseLab" and "testLab").
 */
public class LAB implements Serializable {

    private static final long serialVersionUID = 1L;

    /** CIE constants: epsilon = (6/29)^3 and kappa = (29/3)^3. */
    private static final double EPSILON = 216.0 / 24389.0;
    private static final double KAPPA = 24389.0 / 27.0;

    private final Illuminant illuminant;
    private final double l;
    private final double a;
    private final double b;

    public LAB(Illuminant illuminant, double l, double a, double b) {
        this.illuminant = illuminant;
        this.l = l;
        this.a = a;
        this.b = b;
    }

    /**
     * @return XYZ under the same illuminant, scaled so its white has Y = 1
     */
    public XYZ toXYZ() {
        double fy = (l + 16) / 116;
        double fx = fy + a / 500;
        double fz = fy - b / 200;
        double xr = fx * fx * fx > EPSILON ? fx * fx * fx : (116 * fx - 16) / KAPPA;
        double yr = l > KAPPA * EPSILON ? fy * fy * fy : l / KAPPA;
        double zr = fz * fz * fz > EPSILON ? fz * fz * fz : (116 * fz - 16) / KAPPA;
        return new XYZ(illuminant, xr * illuminant.getX(), yr * illuminant.getY(), zr * illuminant.getZ());
    }

    Illuminant getIlluminant() {
        return illuminant;
    }

    public double getL() {
        return l;
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }

    /**
     * Exact comparison of illuminant and all three values (MeasureFragment relies on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LAB)) {
            return false;
        }
        LAB other = (LAB) o;
        return illuminant == other.illuminant
                && Double.compare(l, other.l) == 0
                && Double.compare(a, other.a) == 0
                && Double.compare(b, other.b) == 0;
    }

    @Override
    public int hashCode() {
        int result = illuminant != null ? illuminant.hashCode() : 0;
        result = 31 * result + Double.hashCode(l);
        result = 31 * result + Double.hashCode(a);
        result = 31 * result + Double.hashCode(b);
        return result;
    }
}
