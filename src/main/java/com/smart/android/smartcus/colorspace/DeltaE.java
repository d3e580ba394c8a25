package com.smart.android.smartcus.colorspace;

/**
 * The colour-difference formulas as constants. Each one hands on to its standalone class, so
 * ColorSpaceHelper gets the same result on every API level. The first argument is the
 * reference where the formula is not symmetric.
 */
public enum DeltaE {
    CIE2000Δ {
        @Override
        public double calculate(LAB reference, LAB sample) {
            return DeltaE2000.calculate(reference, sample);
        }
    },
    CIE1994Δ_GRAPHIC_ART {
        @Override
        public double calculate(LAB reference, LAB sample) {
            return DeltaE1994.calculateGraphicArts(reference, sample);
        }
    },
    /** CMC l:c with l = 1, c = 1. */
    CMC11Δ {
        @Override
        public double calculate(LAB reference, LAB sample) {
            return DeltaECMC.calculate(reference, sample, 1, 1);
        }
    },
    /** CMC l:c with l = 2, c = 1. */
    CMC21Δ {
        @Override
        public double calculate(LAB reference, LAB sample) {
            return DeltaECMC.calculate(reference, sample, 2, 1);
        }
    };

    public abstract double calculate(LAB reference, LAB sample);
}
