/*
 * Shows one color card as a swatch colored from the card's LAB value after
 * ClassFun.LightCompensate, with name, brand, type and trial labels whose text color is picked for
 * that swatch, plus a detail panel listing the same color as LRV, hex, CIELAB, HSB, RGB, CMYK, LCh
 * and HSL. setArgs must supply the card before init runs, because initView and fillColorDetail
 * both dereference it. Tapping the swatch swaps between the button row and the detail panel. Three
 * buttons pass the card to the main activity to open other screens, and the back button closes the
 * fragment through the main activity with isColorEdited as the result flag.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.CMYK;
import com.smart.android.smartcus.colorspace.HSB;
import com.smart.android.smartcus.colorspace.HSL;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;

public class ColorDetailFragment extends BaseFragment {
    private LinearLayout linecolordetail;
    private RelativeLayout linecolor;
    private ColorCard card;
    private LinearLayout linebtn;

    /**
     * Result flag passed to closeModalFragment when the back button closes this fragment.
     */
    private boolean isColorEdited = false;

    @Override
    protected int layoutId() {
        return R.layout.fragment_colordetail;
    }

    @Override
    protected void init() {
        setTitle("色卡详情");
        enableLeftButton("返回", 0);
        initView();
    }

    @Override
    protected void navLeftClicked() {
        getMainActivity().closeModalFragment(self, isColorEdited);
    }

    /**
     * Stores the card that initView and fillColorDetail read; it has to be set before init, or the
     * first card access throws.
     */
    public void setArgs(JSONObject result, ColorCard colorCard) {
        card = colorCard;
    }

    /**
     * false hides the detail panel, shows the buttons and lets the swatch wrap its content.
     * true does the reverse and fixes the swatch at 350dp. The cast requires
     * linecolor's parent to be a LinearLayout.
     */
    private void setColorDetailVisable(boolean isvisible) {
        if (!isvisible) {
            linecolordetail.setVisibility(View.GONE);
            linebtn.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams mLayoutParams =
                    (LinearLayout.LayoutParams) linecolor.getLayoutParams();
            mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            linecolor.setLayoutParams(mLayoutParams);
        } else {
            linecolordetail.setVisibility(View.VISIBLE);
            linebtn.setVisibility(View.GONE);

            LinearLayout.LayoutParams mLayoutParams =
                    (LinearLayout.LayoutParams) linecolor.getLayoutParams();
            // dp2px scales by screen density, so 350dp becomes about 1050 px on a density-3
            // screen.
            mLayoutParams.height = ConvertUtils.dp2px(350);
            linecolor.setLayoutParams(mLayoutParams);
        }
    }

    private void initView() {
        linecolor = (RelativeLayout) getView().findViewById(R.id.linecolor);
        // The compensated color is computed once and drives both the swatch background and the
        // text color of every label and button below.
        LAB lightLab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lightLab);
        linecolor.setBackgroundColor(color);
        // The toggle reads the panel's current visibility, so a visible panel is hidden and a
        // hidden one is shown. linecolordetail is assigned a few lines later, but the lambda only
        // runs on a tap, after initView has finished.
        linecolor.setOnClickListener(view -> setColorDetailVisable(linecolordetail.getVisibility() != View.VISIBLE));

        linecolordetail = (LinearLayout) getView().findViewById(R.id.linecolordetail);
        // A tap on the open panel always collapses it back to the button row.
        linecolordetail.setOnClickListener(v -> setColorDetailVisable(false));

        linebtn = (LinearLayout) getView().findViewById(R.id.linebtn);

        TextView btn_name = (TextView) getView().findViewById(R.id.textname);
        TextView btn_brand = (TextView) getView().findViewById(R.id.textbrand);
        TextView btn_cardtype = (TextView) getView().findViewById(R.id.textcardtype);
        TextView btn_cantrial = (TextView) getView().findViewById(R.id.textcantrial);

        btn_name.setText(card.getName());
        btn_brand.setText(card.getBrandName());
        // Type name and keyword are joined with two spaces on one label.
        btn_cardtype.setText(String.format("%s  %s", card.getCardTypeName(), card.getKeyWord()));
        // Only the value 1 shows the trial label; any other value removes it from the layout.
        if (card.getCanTrial() == 1) {
            btn_cantrial.setText("可打小样");
        } else {
            btn_cantrial.setVisibility(View.GONE);
        }

        // Util.getTextColorForBackground is given the swatch color, so each label and button stays
        // readable whatever color the card has.
        btn_name.setTextColor(Util.getTextColorForBackground(color));
        btn_brand.setTextColor(Util.getTextColorForBackground(color));
        btn_cardtype.setTextColor(Util.getTextColorForBackground(color));
        btn_cantrial.setTextColor(Util.getTextColorForBackground(color));

        Button btn_coor = (Button) getView().findViewById(R.id.btn_coor);
        Button btn_colorinfo = (Button) getView().findViewById(R.id.btn_colorinfo);
        btn_coor.setTextColor(Util.getTextColorForBackground(color));
        btn_colorinfo.setTextColor(Util.getTextColorForBackground(color));

        Button btn_semi = (Button) getView().findViewById(R.id.btn_semi);
        btn_semi.setTextColor(Util.getTextColorForBackground(color));
        btn_semi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Each of the three buttons hands the same card object to a different
                // main-activity screen.
                getMainActivity().openMeasureFragment(card);
            }
        });

        btn_coor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCoordinateColorFragment(card);
            }
        });

        btn_colorinfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });

        // Runs last, after all views above are looked up and listeners attached.
        fillColorDetail();
    }

    private void fillColorDetail(){
        // Recomputed with the same arguments as in initView, so every number in the panel
        // describes the displayed swatch color, not the raw card LAB.
        LAB lightLab = ClassFun.getInstance().LightCompensate(card.getLab(), true);

        // LRV
        TextView text_info_lrv = (TextView) getView().findViewById(R.id.textlrv);
        // %s prints the LRV as the card returns it, with no rounding.
        text_info_lrv.setText(String.format("%s", card.getLrv()));

        // HEX
        TextView text_info_hex = (TextView) getView().findViewById(R.id.texthex);
        text_info_hex.setText(ColorSpaceHelper.getInstance().Lab2String(lightLab).toUpperCase());

        // CIELAB
        TextView text_info_labl = (TextView) getView().findViewById(R.id.textlabl);
        TextView text_info_laba = (TextView) getView().findViewById(R.id.textlaba);
        TextView text_info_labb = (TextView) getView().findViewById(R.id.textlabb);

        // LAB components are shown to two decimals, e.g. 52.3456 becomes "52.35".
        text_info_labl.setText(String.format("%.2f", lightLab.getL()));
        text_info_laba.setText(String.format("%.2f", lightLab.getA()));
        text_info_labb.setText(String.format("%.2f", lightLab.getB()));

        // HSB
        TextView text_info_hsbh = (TextView) getView().findViewById(R.id.texthsbh);
        TextView text_info_hsbs = (TextView) getView().findViewById(R.id.texthsbs);
        TextView text_info_hsbb = (TextView) getView().findViewById(R.id.texthsbb);

        HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(lightLab);
        // Hue is rounded to a whole number, while saturation and brightness are multiplied by 100
        // and shown with two decimals, e.g. 0.4567 becomes "45.67".
        text_info_hsbh.setText(String.format("%s", Math.round(hsb.getH())));
        text_info_hsbs.setText(String.format("%.2f", hsb.getS() * 100));
        text_info_hsbb.setText(String.format("%.2f", hsb.getB() * 100));

        // RGB
        TextView text_info_rgbr = (TextView) getView().findViewById(R.id.textrgbr);
        TextView text_info_rgbg = (TextView) getView().findViewById(R.id.textrgbg);
        TextView text_info_rgbb = (TextView) getView().findViewById(R.id.textrgbb);

        // This RGB value is reused as the input for the CMYK and HSL rows, so those two derive
        // from RGB rather than from LAB.
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lightLab);
        // Each channel is rounded to the nearest integer, e.g. 127.6 shows as "128".
        text_info_rgbr.setText(String.format("%s", (int) Math.round(rgb.getR())));
        text_info_rgbg.setText(String.format("%s", (int) Math.round(rgb.getG())));
        text_info_rgbb.setText(String.format("%s", (int) Math.round(rgb.getB())));

        // CMYK
        TextView text_info_cmykc = (TextView) getView().findViewById(R.id.textcmykc);
        TextView text_info_cmykm = (TextView) getView().findViewById(R.id.textcmykm);
        TextView text_info_cmyky = (TextView) getView().findViewById(R.id.textcmyky);
        TextView text_info_cmykk = (TextView) getView().findViewById(R.id.textcmykk);

        CMYK cmyk = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgb);
        // CMYK values are rounded as they come, with no ×100 scaling, unlike the HSB and HSL rows.
        text_info_cmykc.setText(String.format("%s", (int) Math.round(cmyk.getC())));
        text_info_cmykm.setText(String.format("%s", (int) Math.round(cmyk.getM())));
        text_info_cmyky.setText(String.format("%s", (int) Math.round(cmyk.getY())));
        text_info_cmykk.setText(String.format("%s", (int) Math.round(cmyk.getK())));

        // LCH
        TextView textLChL = (TextView) getView().findViewById(R.id.textlchl);
        TextView textLChC = (TextView) getView().findViewById(R.id.textlchc);
        TextView textLChH = (TextView) getView().findViewById(R.id.textlchh);

        // LCh is derived directly from the compensated LAB, not from RGB.
        LCHab lCHab = LCHab.fromLAB(lightLab);
        textLChL.setText(String.format("%.2f", lCHab.getL()));
        textLChC.setText(String.format("%.2f", lCHab.getC()));
        textLChH.setText(String.format("%.2f", lCHab.getH()));

        // HSL
        TextView text_info_hslh = (TextView) getView().findViewById(R.id.texthslh);
        TextView text_info_hsls = (TextView) getView().findViewById(R.id.texthsls);
        TextView text_info_hsll = (TextView) getView().findViewById(R.id.texthsll);

        HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
        // Same formatting as HSB: integer hue, saturation and lightness scaled by 100 to two
        // decimals.
        text_info_hslh.setText(String.format("%s", Math.round(hsl.getH())));
        text_info_hsls.setText(String.format("%.2f", hsl.getS() * 100));
        text_info_hsll.setText(String.format("%.2f", hsl.getL() * 100));
    }

    /**
     * Declares the close and three open calls that match those this fragment makes through
     * getMainActivity().
     */
    public interface ColorDetailFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isOk);
        void openMeasureFragment(ColorCard card);
        void openCoordinateColorFragment(ColorCard card);
        void openColorAnalyseFragment(ColorCard card);
    }
}
