/*
 * Shows two colour swatches side by side: a base colour passed in as a LAB value and a test colour
 * passed in as an int. Each swatch shows a hex name and RGB components. The LAB extra is required,
 * and ColorSpaceHelper converts both inputs to RGB, display strings and Android colour ints.
 * Tapping either swatch closes the screen.
 */
package com.smart.android.smartcus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dominantcolors.Util;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;

public class ColorAnalyseResultActivity extends BaseActivity {

    private LAB lab;
    private int color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coloranalyseresult);

        setTitle("颜色对比");
        showBackwardView("返回", true);

        // Without a "lab" extra the screen shows a toast and finishes; the return stops initView
        // from running with a null lab.
        if (getIntent().getExtras() == null || getIntent().getExtras().get("lab") == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        lab = (LAB)getIntent().getExtras().get("lab");
        // The fallback is the field's current value, which is still 0 at this point, so a missing
        // "color" extra displays colour int 0.
        color = getIntent().getExtras().getInt("color", color);

        initView();
    }



    private void initView(){

        TextView txtBaseName = findViewById(R.id.basename);
        TextView txtBaseHex = findViewById(R.id.basehex);
        TextView txtBaseRGB = findViewById(R.id.basergb);
        TextView txtTestName = findViewById(R.id.testname);
        TextView txtTestHex = findViewById(R.id.testhex);
        TextView txtTestRGB = findViewById(R.id.testrgb);

        LinearLayout linebase = findViewById(R.id.linebase);
        LinearLayout linetest = findViewById(R.id.linetest);

        // Converts the base LAB value to RGB for the component readout; Lab2Color below gives the
        // int used for the background.
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);

        // 设置背景颜色
        String BaseName = ColorSpaceHelper.getInstance().Lab2String(lab);
        txtBaseHex.setText(BaseName.toUpperCase());
        // Components are cast to int, which drops the fraction, so 127.9 is shown as 127.
        txtBaseRGB.setText(String.format("RGB [%s, %s, %s]", (int)rgb.getR(), (int)rgb.getG(), (int)rgb.getB()));
        int cBase = ColorSpaceHelper.getInstance().Lab2Color(lab);
        // Text colour is chosen from the background colour so the labels remain readable on both
        // light and dark swatches.
        txtBaseName.setTextColor(Util.getTextColorForBackground(cBase));
        txtBaseHex.setTextColor(Util.getTextColorForBackground(cBase));
        txtBaseRGB.setTextColor(Util.getTextColorForBackground(cBase));
        linebase.setBackgroundColor(cBase);

        // Tapping either swatch finishes the activity without setting a result.
        linebase.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(ColorAnalyseResultActivity.this);
            }
        });

        // The test colour takes the same path from its int value, giving the hex text, the RGB
        // readout and a contrast text colour.
        RGB rgb2 = ColorSpaceHelper.getInstance().Color2Rgb(color);

        String testName = ColorSpaceHelper.getInstance().Color2String(color);
        txtTestHex.setText(testName.toUpperCase());
        txtTestRGB.setText(ColorSpaceHelper.getInstance().Color2Rgb(color).toString());
        txtTestRGB.setText(String.format("RGB [%s, %s, %s]", (int)rgb2.getR(), (int)rgb2.getG(), (int)rgb2.getB()));
        txtTestName.setTextColor(Util.getTextColorForBackground(color));
        txtTestHex.setTextColor(Util.getTextColorForBackground(color));
        txtTestRGB.setTextColor(Util.getTextColorForBackground(color));
        linetest.setBackgroundColor(color);
        linetest.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(ColorAnalyseResultActivity.this);
            }
        });
    }


}
