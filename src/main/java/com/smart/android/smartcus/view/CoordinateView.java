/*
 * Shows one color card as a center swatch with its name, brand, type and sample flag, surrounded
 * by four corner swatches that hold a derived color scheme. setCard must come first: it stores the
 * card, converts its Lab value to LCHab in lch, and calls setLabelColor. setLabelColor picks one
 * of the scheme generators by segment index, then paints and tags the corners. Each generator
 * builds four LCHab colors from lch and turns them into color ints through ColorSpaceHelper. Taps
 * go out through the IColorClickedDetegate given to setDetegate: a corner sends its tagged color
 * to colorSearch, and the center calls backToColorDetail.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.Utility;

public class CoordinateView extends LinearLayout {

    private Context context;
    private LinearLayout labTopleft;
    private LinearLayout labTopRight;
    private LinearLayout labBottomLeft;
    private LinearLayout labBottomRight;
    private LinearLayout labCenter;
    /**
     * The four scheme colors in corner order: top left, top right, bottom left, bottom right. It
     * is null until setCard has produced a scheme, and again after a segment index with no
     * generator.
     */
    private int[] curColor;
    private ColorCard card;
    private int activeSegment;//当前显示几色对比
    /**
     * The card's color in LCHab, set by setCard; every scheme generator reads L, C and H from it,
     * so it must be set before any of them runs.
     */
    private LCHab lch;
    private IColorClickedDetegate detegate;
    private TextView textname;
    private TextView textcantrial;
    private TextView textbrand;
    private TextView textcardtype;
    // 打开颜色搜索
    private View.OnClickListener mColorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                detegate.colorSearch(Utility.myConvertInt(view.getTag()));
            }
        }
    };

    public CoordinateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // Every constructor inflates the same layout into this view before calling initView, which
        // looks up views from that layout, so inflation has to come first.
        inflate(context, R.layout.layout_coord_item, this);
        initView();
    }

    public CoordinateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_coord_item, this);
        initView();
    }

    public CoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_coord_item, this);
        initView();
    }

    public CoordinateView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_coord_item, this);
        initView();
    }

    /**
     * The scheme index comes in as an argument; lch is recomputed from the card before
     * setLabelColor runs, because the generators read only lch.
     */
    public void setCard(int activeSegment, ColorCard card) {
        this.card = card;
        lch = LCHab.fromLAB(card.getLab());
        setLabelColor(activeSegment);
    }

    /**
     * Returns the array itself rather than a copy, so a caller that writes into it changes the
     * value this view holds, though not the painted corners.
     */
    public int[] getCurColor() {
        return this.curColor;
    }

    private void initView() {
        labTopleft = findViewById(R.id.lab1);
        labTopRight = findViewById(R.id.lab2);
        labBottomLeft = findViewById(R.id.lab3);
        labBottomRight = findViewById(R.id.lab4);
        labTopleft.setOnClickListener(mColorClicked);
        labTopRight.setOnClickListener(mColorClicked);
        labBottomLeft.setOnClickListener(mColorClicked);
        labBottomRight.setOnClickListener(mColorClicked);
        labCenter = findViewById(R.id.linecenter);
        // The cast requires the center view's parent in the layout to be a RelativeLayout. Its
        // height becomes the screen height divided by 2.8, truncated: a 2000 px tall screen gives
        // 714 px.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) labCenter.getLayoutParams();
        param.height = (int) (ScreenUtils.getScreenHeight() / 2.8);
        labCenter.setLayoutParams(param);
        labCenter.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                detegate.backToColorDetail();
            }
        });
        textname = findViewById(R.id.textname);
        textcantrial = findViewById(R.id.textcantrial);
        textbrand = findViewById(R.id.textbrand);
        textcardtype = findViewById(R.id.textcardtype);
    }

    private void setLabelColor(int activeSegment) {
        // The same color int sets the center background and, through getTextColorForBackground,
        // the text color of all four labels drawn on it.
        int color = ColorSpaceHelper.getInstance().Lab2Color(this.card.getLab());
        this.labCenter.setBackgroundColor(color);
        textname.setText(card.getName());
        textcardtype.setText(String.format("%s  %s", card.getCardTypeName(), card.getKeyWord()));
        // Only a flag value of 1 shows the sample label; any other value hides it with GONE, so it
        // takes no space.
        if (card.getCanTrial() == 1) {
            textcantrial.setText("可打小样");
            textcantrial.setVisibility(View.VISIBLE);
        } else {
            textcantrial.setVisibility(View.GONE);
        }
        textbrand.setText(card.getBrandName());
        textname.setTextColor(Util.getTextColorForBackground(color));
        textcantrial.setTextColor(Util.getTextColorForBackground(color));
        textbrand.setTextColor(Util.getTextColorForBackground(color));
        textcardtype.setTextColor(Util.getTextColorForBackground(color));
        // Cleared first so that a segment index with no case leaves curColor null, even if an
        // earlier card had a scheme.
        curColor = null;
        // Index 0 is the 180 degree contrast scheme, 1 the plus and minus 120 degree triad, and 3
        // the plus and minus 30 degree neighbors; both 2 and 4 map to the rectangle scheme.
        switch (activeSegment) {
            case 0:
                curColor = getContrastColor();
                break;
            case 1:
                curColor = getTrisectionColor();
                break;
            case 2:
                curColor = getRectangleColor();
                break;
            case 3:
                curColor = getSimilarColor();
                break;
            case 4:
                curColor = getRectangleColor();
                break;
        }
        // For an unmatched index the method returns here, so the corners keep the colors and tags
        // from the previous call while the center and labels already show the new card.
        if (null == curColor) {
            return;
        }
        labTopleft.setBackgroundColor(curColor[0]);
        labTopRight.setBackgroundColor(curColor[1]);
        labBottomLeft.setBackgroundColor(curColor[2]);
        labBottomRight.setBackgroundColor(curColor[3]);
        // The tag is the color int as a decimal string; the click listener converts it back with
        // Utility.myConvertInt before passing it to colorSearch.
        labTopleft.setTag(String.valueOf(curColor[0]));
        labTopRight.setTag(String.valueOf(curColor[1]));
        labBottomLeft.setTag(String.valueOf(curColor[2]));
        labBottomRight.setTag(String.valueOf(curColor[3]));
    }

    /**
     * 获取主色的对比色
     *
     * @return
     */
    private int[] getContrastColor() {
        // Corners 0, 1 and 3 turn the hue by 180 degrees. At L above 80, the variant lightness
        // drops by 10% and the chroma rises by 20%; otherwise lightness rises by 10% and chroma
        // falls by 20%. Example: L 50, C 40, H 30 gives l 55 and c 32, so corner 0 is (50, 40,
        // 210), corner 1 is (55, 40, 210) and corner 3 is (50, 32, 210), with l and c first passed
        // through formatTo100 and formatTo180.
        int[] colors = new int[4];
        double l = lch.getL() > 80 ? lch.getL() * 0.9 : lch.getL() * 1.1;
        double c = lch.getL() > 80 ? lch.getC() * 1.2 : lch.getC() * 0.8;
        LCHab lch1 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180));
        colors[0] = ColorSpaceHelper.getInstance().Lab2Color(lch1.toLAB());
        LCHab lch2 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180));
        colors[1] = ColorSpaceHelper.getInstance().Lab2Color(lch2.toLAB());
        // The third color keeps the card's L and H but takes its chroma from a gray. The card
        // color is converted to RGB, its three channels are averaged into one value, and the
        // chroma of that gray's Lab conversion replaces C.
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lch.toLAB());
        double v = (rgb.getR() + rgb.getG() + rgb.getB()) / 3;
        RGB rgb1 = new RGB(ColorSpaceHelper.colorSpace, v, v, v);
        LAB lab = ColorSpaceHelper.getInstance().Rgb2Lab(rgb1);
        LCHab lch3 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), LCHab.fromLAB(lab).getC(), lch.getH());
        colors[2] = ColorSpaceHelper.getInstance().Lab2Color(lch3.toLAB());
        LCHab lch4 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() + 180));
        colors[3] = ColorSpaceHelper.getInstance().Lab2Color(lch4.toLAB());
        return colors;
    }

    /**
     * 获取三分法的色搭
     *
     * @return
     */
    private int[] getTrisectionColor() {
        // Corners 0 and 1 keep L and C and turn the hue by +120 and -120 degrees. Corners 2 and 3
        // use the same two hues with the lightness and chroma variants computed as in
        // getContrastColor; for example, H 30 gives hues 150 and -90 before formatTo360.
        int[] colors = new int[4];
        double l = lch.getL() > 80 ? lch.getL() * 0.9 : lch.getL() * 1.1;
        double c = lch.getL() > 80 ? lch.getC() * 1.2 : lch.getC() * 0.8;
        LCHab lch1 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 120));
        colors[0] = ColorSpaceHelper.getInstance().Lab2Color(lch1.toLAB());
        LCHab lch2 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() - 120));
        colors[1] = ColorSpaceHelper.getInstance().Lab2Color(lch2.toLAB());
        LCHab lch3 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() + 120));
        colors[2] = ColorSpaceHelper.getInstance().Lab2Color(lch3.toLAB());
        LCHab lch4 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() - 120));
        colors[3] = ColorSpaceHelper.getInstance().Lab2Color(lch4.toLAB());
        return colors;
    }

    /**
     * 获取相邻色搭
     *
     * @return
     */
    private int[] getSimilarColor() {
        // Uses the same layout as getTrisectionColor with hue turns of +30 and -30 degrees: for H
        // 100 the top row gets hues 130 and 70, and the bottom row gets the same hues with
        // adjusted L and C.
        int[] colors = new int[4];
        double l = lch.getL() > 80 ? lch.getL() * 0.9 : lch.getL() * 1.1;
        double c = lch.getL() > 80 ? lch.getC() * 1.2 : lch.getC() * 0.8;
        LCHab lch1 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 30));
        colors[0] = ColorSpaceHelper.getInstance().Lab2Color(lch1.toLAB());
        LCHab lch2 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() - 30));
        colors[1] = ColorSpaceHelper.getInstance().Lab2Color(lch2.toLAB());
        LCHab lch3 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() + 30));
        colors[2] = ColorSpaceHelper.getInstance().Lab2Color(lch3.toLAB());
        LCHab lch4 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() - 30));
        colors[3] = ColorSpaceHelper.getInstance().Lab2Color(lch4.toLAB());
        return colors;
    }

    /**
     * 获取单色配色
     *
     * @return
     */
    private int[] getMonoColor() {
        int[] colors = new int[4];
        LCHab lch1 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(lch.getL() * 0.9), lch.getC(), lch.getH());
        colors[0] = ColorSpaceHelper.getInstance().Lab2Color(lch1.toLAB());
        LCHab lch2 = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(lch.getL() * 1.1), lch.getC(), lch.getH());
        colors[1] = ColorSpaceHelper.getInstance().Lab2Color(lch2.toLAB());
        LCHab lch3 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), ClassFun.getInstance().formatTo180(lch.getC() * 1.2), lch.getH());
        colors[2] = ColorSpaceHelper.getInstance().Lab2Color(lch3.toLAB());
        LCHab lch4 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), ClassFun.getInstance().formatTo180(lch.getC() * 0.8), lch.getH());
        colors[3] = ColorSpaceHelper.getInstance().Lab2Color(lch4.toLAB());
        return colors;
    }

    /**
     * 获取邻近色+1（矩形色搭）
     *
     * @return
     */
    private int[] getRectangleColor() {
        // Corners 0, 1 and 3 keep L and C and turn the hue by 90, 180 and 270 degrees; for
        // example, H 40 gives hues 130, 220 and 310. Corner 2 is the gray-chroma variant at the
        // card's own hue, built as in getContrastColor.
        int[] colors = new int[4];
        LCHab lch1 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 90));
        colors[0] = ColorSpaceHelper.getInstance().Lab2Color(lch1.toLAB());
        LCHab lch2 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180));
        colors[1] = ColorSpaceHelper.getInstance().Lab2Color(lch2.toLAB());
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lch.toLAB());
        double v = (rgb.getR() + rgb.getG() + rgb.getB()) / 3;
        RGB rgb1 = new RGB(ColorSpaceHelper.colorSpace, v, v, v);
        LAB lab = ColorSpaceHelper.getInstance().Rgb2Lab(rgb1);
        LCHab lch3 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), LCHab.fromLAB(lab).getC(), lch.getH());
        colors[2] = ColorSpaceHelper.getInstance().Lab2Color(lch3.toLAB());
        LCHab lch4 = new LCHab(ColorSpaceHelper.illuminant, lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 270));
        colors[3] = ColorSpaceHelper.getInstance().Lab2Color(lch4.toLAB());
        return colors;
    }

    /**
     * The delegate receives both corner and center taps, so set it before the view can be clicked.
     */
    public void setDetegate(IColorClickedDetegate detegate) {
        this.detegate = detegate;
    }

    // 打开颜色详情
    public interface IColorClickedDetegate {
        /**
         * Receives the color int of the tapped corner, decoded from its tag.
         */
        void colorSearch(int color);

        /**
         * Called when the center swatch is tapped.
         */
        void backToColorDetail();
    }
}
