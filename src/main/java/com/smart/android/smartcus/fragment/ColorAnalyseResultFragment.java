/*
 * Shows two colour swatches for comparison: a base colour given as LAB and a test colour given as
 * a packed int. setArgs must be called before the view is built, because initView reads both
 * fields. Each swatch shows its hex string and whole-number RGB values, with text coloured for
 * contrast against its background. Tapping either swatch closes this modal.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dominantcolors.Util;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.ColorSpaceHelper;

public class ColorAnalyseResultFragment extends BaseFragment {

    private LAB lab;
    private int color;

    @Override
    protected void init() {

        setTitle("颜色对比");
        enableLeftButton("返回", 0);

        initView();

    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_coloranalyseresult;
    }

    /**
     * Must be called before init runs, since initView converts these values straight away.
     */
    public void setArgs(LAB labVal, int cr) {

        lab = labVal;
        color = cr;

    }

    private void initView() {

        TextView basename = getView().findViewById(R.id.basename);
        TextView basehex = getView().findViewById(R.id.basehex);
        TextView basergb = getView().findViewById(R.id.basergb);

        TextView testname = getView().findViewById(R.id.testname);
        TextView testhex = getView().findViewById(R.id.testhex);
        TextView testrgb = getView().findViewById(R.id.testrgb);

        LinearLayout linebase = getView().findViewById(R.id.linebase);
        LinearLayout linetest = getView().findViewById(R.id.linetest);

        // Base lab
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // The hex string is upper-cased for display.
        basehex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());
        // Channels are cast to int, so fractional values are truncated rather than rounded, e.g.
        // 127.9 shows as 127.
        basergb.setText(String.format("RGB [%s, %s, %s]", (int) rgb.getR(), (int) rgb.getG(), (int) rgb.getB()));
        // The LAB value is converted once to a packed colour, used both as background and to pick
        // the text colour.
        int backcolor = ColorSpaceHelper.getInstance().Lab2Color(lab);
        // The text colour is chosen from the background so the labels stay readable on both light
        // and dark swatches.
        basename.setTextColor( Util.getTextColorForBackground(backcolor) );
        basehex.setTextColor( Util.getTextColorForBackground(backcolor) );
        basergb.setTextColor( Util.getTextColorForBackground(backcolor) );
        linebase.setBackgroundColor(backcolor);

        linebase.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {

                getMainActivity().closeModalFragment(self, false);

            }

        });

        // Test color
        rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
        testhex.setText(ColorSpaceHelper.getInstance().Color2String(color).toUpperCase());
        testrgb.setText(ColorSpaceHelper.getInstance().Color2Rgb(color).toString());
        // This text replaces the one set on the line above, so only the bracketed RGB form is
        // shown.
        testrgb.setText(String.format("RGB [%s, %s, %s]", (int) rgb.getR(), (int) rgb.getG(), (int) rgb.getB()));
        testname.setTextColor( Util.getTextColorForBackground(color) );
        testhex.setTextColor( Util.getTextColorForBackground(color) );
        testrgb.setTextColor( Util.getTextColorForBackground(color) );
        linetest.setBackgroundColor(color);

        // Both swatches close the modal the same way, so tapping either returns to the previous
        // screen.
        linetest.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {

                getMainActivity().closeModalFragment(self, false);

            }

        });

    }

}
