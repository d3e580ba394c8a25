/*
 * Converts colors between hex text, packed Android color ints and the colorspace package's RGB,
 * HSB, HSL, CMYK, Lab and XYZ types, and measures color differences between Lab values.
 * Conversions chain through one another, often via a packed color int, so results that pass
 * through it are quantized to whole 0-255 channels; Lab, XYZ and HSL work is delegated to androidx
 * ColorUtils. The public static colorSpace and illuminant fields are shared by all callers, read
 * on each call, and label the objects created here. The instance is a lazily created singleton
 * holding no state of its own.
 */
package com.smart.android.smartcus.modules;

import android.graphics.Color;
import android.os.Build;

import com.blankj.utilcode.util.ColorUtils;
import com.smart.android.smartcus.colorspace.CMYK;
import com.smart.android.smartcus.colorspace.DeltaE;
import com.smart.android.smartcus.colorspace.DeltaE1994;
import com.smart.android.smartcus.colorspace.DeltaE2000;
import com.smart.android.smartcus.colorspace.DeltaECMC;
import com.smart.android.smartcus.colorspace.HSB;
import com.smart.android.smartcus.colorspace.HSL;
import com.smart.android.smartcus.colorspace.Illuminant;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.colorspace.RGBColorSpace;
import com.smart.android.smartcus.colorspace.XYZ;

public class ColorSpaceHelper {

    /**
     * volatile so the double-checked locking in getInstance does not publish a partly constructed
     * instance to another thread.
     */
    private static volatile ColorSpaceHelper colorSpaceHelper;
    /**
     * Mutable globals read at every call rather than captured; reassigning them affects every
     * later conversion and ColorCard.getLab/getLCH.
     */
    public static RGBColorSpace colorSpace = RGBColorSpace.sRGB;
    public static Illuminant illuminant = Illuminant.D65_2;

    private ColorSpaceHelper(){ }
    /**
     * 创建实例
     */
    public static ColorSpaceHelper getInstance() {
        // The first check avoids locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from creating two instances.
        if (colorSpaceHelper == null) {
            synchronized (ColorSpaceHelper.class) {
                if (colorSpaceHelper == null) {
                    colorSpaceHelper = new ColorSpaceHelper();
                }
            }
        }
        return colorSpaceHelper;
    }

    public String Color2String(int color) {
        return ColorUtils.int2RgbString(color);
    }

    public String Rgb2String(RGB value){
        return Color2String(Rgb2Color(value));
    }

    public String Hsb2String(HSB value){
        return Color2String(Hsb2Color(value));
    }

    public String Lab2String(LAB value){
        return Color2String(Lab2Color(value));
    }

    public RGB String2Rgb(String value) {
        return Color2Rgb(String2Color(value));
    }

    public RGB Color2Rgb(int color) {
        // Masks out each 8-bit channel and drops alpha: 0xFF0203C1 gives r=2, g=3, b=193. Masking
        // before the shift keeps the sign bit out, so each result is 0-255.
        return new RGB(colorSpace, (((color) & 0x00ff0000) >> 16), (((color) & 0x0000ff00) >> 8), ((color) & 0x000000ff));
    }

    public RGB Lab2Rgb(LAB value) {
        return Lab2Rgb(value.getL(),value.getA(),value.getB());
    }

    public RGB Lab2Rgb(double l,double a,double b) {
        // Goes through a packed color int, so fractional Lab input comes back as whole channel
        // values.
        return Color2Rgb(androidx.core.graphics.ColorUtils.LABToColor(l,a,b));
    }

    public RGB Hsb2Rgb(HSB value) {
        return Hsb2Rgb(value.getH(),value.getS(),value.getB());
    }

    public RGB Hsb2Rgb(double h,double s,double b) {
        return new HSB(colorSpace,h,s,b).toRGB();
    }

    /**
     * 将0-100的CMYK转换为0-255的RGB
     */
    public RGB Cmyk2Rgb(CMYK value) {
        // from0To100CMYK rescales the 0-100 input first; each resulting component is multiplied by
        // 255 and truncated by the int cast, so 0.5 becomes 127, not 128.
        RGB rgb = value.from0To100CMYK().toRGB(colorSpace);
        return RGB.from0TO255(colorSpace,(int)(rgb.getR()*255),(int)(rgb.getG()*255),(int)(rgb.getB()*255));
    }

    public HSB String2HSB(String value) {
        return Color2Hsb(String2Color(value));
    }

    public HSB Color2Hsb(int color) {
        return HSB.fromRGB(Color2Rgb(color));
    }

    public HSB Rgb2Hsb(RGB value) {
        return Rgb2Hsb(value.getR(),value.getG(),value.getB());
    }

    public HSB Rgb2Hsb(double r,double g,double b) {
        return HSB.fromRGB(new RGB(colorSpace,r,g,b));
    }

    public HSB Lab2Hsb(LAB value) {
        return Lab2Hsb(value.getL(), value.getA(),value.getB());
    }

    public HSB Lab2Hsb(double l,double a,double b) {
        return Color2Hsb(Lab2Color(l,a,b));
    }

    public LAB String2Lab(String value) {
        return Color2Lab(String2Color(value));
    }

    public LAB Color2Lab(int color) {
        double[] lab = new double[3];
        androidx.core.graphics.ColorUtils.colorToLAB(color, lab);
        // The androidx routine is not given the illuminant field; it only tags the returned LAB.
        return new LAB(illuminant,lab[0],lab[1],lab[2]);
    }

    public LAB Rgb2Lab(RGB value) {
        return Rgb2Lab(value.getR(),value.getG(),value.getB());
    }

    public LAB Rgb2Lab(double r,double g,double b) {
        double[] lab = new double[3];
        // Channels are rounded to ints before conversion, so 12.6 is treated as 13.
        androidx.core.graphics.ColorUtils.RGBToLAB((int)Math.round(r), (int)Math.round(g),(int)Math.round(b),lab);
        return new LAB(illuminant,lab[0],lab[1],lab[2]);
    }

    public LAB Hsb2Lab(HSB value) {
        return Hsb2Lab(value.getH(), value.getS(),value.getB());
    }

    public LAB Hsb2Lab(double h, double s,double b) {
        return Rgb2Lab(new HSB(colorSpace,h,s,b).toRGB());
    }

    public LAB Xyx2Lab(XYZ value) {
        return Xyx2Lab(value.getX(),value.getY(),value.getZ());
    }

    public LAB Xyx2Lab(double x,double y,double z) {
        double[] lab = new double[3];
        androidx.core.graphics.ColorUtils.XYZToLAB(x, y,z,lab);
        return new LAB(illuminant,lab[0],lab[1],lab[2]);
    }

    public CMYK String2Cmyk(String value) {
        return Rgb2Cmyk(String2Rgb(value));
    }

    public CMYK Color2Cmyk(int color) {
        return Rgb2Cmyk(Color2Rgb(color));
    }

    public CMYK Rgb2Cmyk(RGB value) {
        // The int casts truncate fractional channels (12.9 becomes 12) before CMYK.fromRGB, and
        // the result is rescaled to the 0-100 range that Cmyk2Rgb takes as input.
        return CMYK.fromRGB(RGB.from0TO255(colorSpace,(int)value.getR(),(int)value.getG(),(int)value.getB())).to0To100CMYK();
    }

    public CMYK Hsb2Cmyk(HSB value) {
        return Rgb2Cmyk(Hsb2Rgb(value));
    }

    public int String2Color(String value){
        // Accepts text with or without a leading '#'. A null value throws at startsWith, outside
        // the try; text ColorUtils cannot parse falls back to opaque white, so bad input cannot be
        // told apart from a real white.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        try {
            return ColorUtils.string2Int(value);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public int Rgb2Color(RGB value){
        // Truncates to int here, and the double overload then rounds values already whole, so 12.9
        // becomes 12, whereas calling the double overload directly gives 13.
        return Rgb2Color((int)value.getR(),(int)value.getG(),(int)value.getB());
    }

    public int Rgb2Color(double r,double g,double b){
        return Color.rgb((int) Math.round(r),(int) Math.round(g),(int) Math.round(b));
    }

    public int Hsb2Color(HSB value){
        return Hsb2Color(value.getH(),value.getS(),value.getB());
    }

    public int Hsb2Color(double h,double s,double b){
        return Rgb2Color(new HSB(colorSpace,h,s,b).toRGB());
    }

    public int Lab2Color(LAB value){
        return Lab2Color(value.getL(),value.getA(),value.getB());
    }

    public int Lab2Color(double l,double a,double b){
        return androidx.core.graphics.ColorUtils.LABToColor(l, a, b);
    }

    public XYZ Lab2Xyz(LAB value){
        double[] xyz = new double[3];
        androidx.core.graphics.ColorUtils.LABToXYZ(value.getL(), value.getA(),value.getB(),xyz);
        return new XYZ(illuminant,xyz[0],xyz[1],xyz[2]);
    }

    public XYZ Rgb2Xyz(RGB value){
        double[] xyz = new double[3];
        androidx.core.graphics.ColorUtils.RGBToXYZ((int) Math.round(value.getR()), (int)Math.round(value.getG()),(int)Math.round(value.getB()),xyz);
        return new XYZ(illuminant,xyz[0],xyz[1],xyz[2]);
    }

    public int Cmyk2Color(CMYK value){
        RGB rgb = Cmyk2Rgb(value);
        // Cmyk2Rgb has already truncated the channels, so this rounding leaves them unchanged.
        return Color.rgb((int) Math.round(rgb.getR()), (int)Math.round(rgb.getG()),(int)Math.round(rgb.getB()));
    }

    public HSL Rgb2Hsl(RGB value){
        float[] hsl = new float[3];
        // androidx fills hsl with hue in degrees 0-360 and saturation and lightness in 0-1.
        androidx.core.graphics.ColorUtils.RGBToHSL((int) Math.round(value.getR()), (int)Math.round(value.getG()),(int)Math.round(value.getB()),hsl);
        return new HSL(colorSpace,hsl[0],hsl[1],hsl[2]);
    }

    public double DeltaE2000(LAB a,LAB b){
        // Below API level 24 (N) the static DeltaE2000 class computes the difference; from 24 on
        // the DeltaE.CIE2000Δ constant does. The three methods below switch the same way.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return DeltaE2000.calculate(a,b);
        else
            return DeltaE.CIE2000Δ.calculate(a,b);
    }

    public double DeltaE1994(LAB a,LAB b){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return DeltaE1994.calculateGraphicArts(a,b);
        else
            return DeltaE.CIE1994Δ_GRAPHIC_ART.calculate(a,b);
    }

    /**
     * CMC with lightness and chroma weights 1:1; DeltaCMC21 uses 2:1.
     */
    public double DeltaCMC11(LAB a,LAB b){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return DeltaECMC.calculate(a, b,1,1);
        else
            return DeltaE.CMC11Δ.calculate(a,b);
    }

    public double DeltaCMC21(LAB a,LAB b){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return DeltaECMC.calculate(a, b,2,1);
        else
            return DeltaE.CMC21Δ.calculate(a,b);
    }
}
