package com.smart.android.smartcus.colorspace;

/**
 * RGB colour spaces. Only the reference white is needed by the app; the RGB/XYZ conversion
 * itself is done by androidx ColorUtils in ColorSpaceHelper.
 */
public enum RGBColorSpace {
    sRGB(Illuminant.D65_2);

    private final Illuminant illuminant;

    RGBColorSpace(Illuminant illuminant) {
        this.illuminant = illuminant;
    }

    public Illuminant getIlluminant() {
        return illuminant;
    }
}
