/*
 * Shows why a tested sample failed a quality check against a standard colour. It reads two LAB
 * values from the launching intent and shows three total-difference scores from ColorSpaceHelper
 * (DeltaE2000, DeltaCMC11 and DeltaCMC21). It also shows per-component differences, each computed
 * as standard minus sample, printed to two decimals next to a hint chosen by the sign of that
 * difference. onCreate must validate the extras before initView runs, because initView
 * dereferences both colours. The hue hint goes to getHResult, which combines the wrapped hue
 * difference with the standard's own hue angle.
 */
package com.smart.android.smartcus.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;
import com.smart.android.smartcus.colorspace.XYZ;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;

public class QCNoPassCauseActivity extends BaseActivity {
    /**
     * Set once in onCreate from the intent extras; initView reads both without null checks, so it
     * must only run after the extras check passes.
     */
    private LAB baseLab,testLab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcnopasscause);
        setTitle("样品不合格原因");
        showBackwardView("返回", true);

        // If either extra is missing, the activity finishes and returns before the casts and
        // initView, which would otherwise fail on null.
        if(this.getIntent().getExtras() == null || this.getIntent().getExtras().get("baseLab") == null || this.getIntent().getExtras().get("testLab") == null){
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        baseLab = (LAB) this.getIntent().getExtras().get("baseLab");
        testLab = (LAB) this.getIntent().getExtras().get("testLab");
        initView();
    }

    private void initView(){
        TextView textlab = (TextView)findViewById(R.id.textlab);

        TextView textcmc1 = (TextView)findViewById(R.id.textcmc1);
        TextView textcmc2 = (TextView)findViewById(R.id.textcmc2);
        TextView textl = (TextView)findViewById(R.id.textl);
        TextView texta = (TextView)findViewById(R.id.texta);
        TextView textb = (TextView)findViewById(R.id.textb);
        TextView textc = (TextView)findViewById(R.id.textc);
        TextView texth = (TextView)findViewById(R.id.texth);
        TextView textlrv = (TextView)findViewById(R.id.textlrv);

        double deltaE = ColorSpaceHelper.getInstance().DeltaE2000(baseLab, testLab);
        textlab.setText(String.format("%.2f",deltaE));
        textcmc1.setText(String.format("%.2f",ColorSpaceHelper.getInstance().DeltaCMC11(baseLab, testLab)));
        textcmc2.setText(String.format("%.2f",ColorSpaceHelper.getInstance().DeltaCMC21(baseLab, testLab)));

        // Every delta is standard minus sample, so a positive L means the sample is darker; e.g.
        // base L 60 and test L 55 give 5.00 and the darker hint.
        double l = baseLab.getL() - testLab.getL();
        double a = baseLab.getA() - testLab.getA();
        double b = baseLab.getB() - testLab.getB();
        LCHab baseLch = LCHab.fromLAB(baseLab);
        LCHab testLch = LCHab.fromLAB(testLab);
        double c = baseLch.getC() - testLch.getC();
        double h = baseLch.getH() - testLch.getH();
        // Folds the hue difference into (-180, 180] so a wrap across 0 degrees reads as a small
        // shift; e.g. base 350 and test 10 give 340, which folds to -20.
        if (h > 180) h -= 360; else if (h <= -180) h += 360;
        XYZ baseXyz = baseLab.toXYZ();
        XYZ testXyz = testLab.toXYZ();
        // The gap in the XYZ Y component is scaled by 100 for display; e.g. Y 0.30 against 0.25
        // gives 5.00.
        double lrv = (baseXyz.getY() - testXyz.getY()) * 100;

        textl.setText(String.format("%.2f",l));
        texta.setText(String.format("%.2f",a));
        textb.setText(String.format("%.2f",b));
        textc.setText(String.format("%.2f",c));
        texth.setText(String.format("%.2f",h));
        textlrv.setText(String.format("%.2f",lrv));

        TextView labl = (TextView)findViewById(R.id.labl);
        // The double is compared to exactly zero, so any nonzero difference, however small, picks
        // one of the two directional hints; the same three-way pattern repeats for a, b, C and LRV
        // below.
        if(l > 0){
            labl.setText("样品亮度较低，偏深");
        } else if(l == 0){
            labl.setText("样品与标准基本一致");
        } else {
            labl.setText("样品亮度较高，偏浅");
        }

        TextView laba = (TextView)findViewById(R.id.laba);
        if(a > 0){
            laba.setText("样品偏绿");
        } else if(a == 0){
            laba.setText("样品与标准基本一致");
        } else {
            laba.setText("样品偏红");
        }

        TextView labb = (TextView)findViewById(R.id.labb);
        if(b > 0){
            labb.setText("样品偏蓝");
        } else if(b == 0){
            labb.setText("样品与标准基本一致");
        } else {
            labb.setText("样品偏黄");
        }

        TextView labc = (TextView)findViewById(R.id.labc);
        if(c > 0){
            labc.setText("样品饱和度偏小, 偏暗");
        } else if(c == 0){
            labc.setText("样品与标准基本一致");
        } else {
            labc.setText("样品饱和度偏大, 偏鲜艳");
        }

        TextView labh = (TextView)findViewById(R.id.labh);
        // Hue advice depends on both the signed difference and the sector of the standard's hue,
        // so it cannot use the sign-only pattern used for the other components.
        labh.setText(getHResult(h, baseLch.getH()));

        TextView lablrv = (TextView)findViewById(R.id.lablrv);
        if(lrv > 0){
            lablrv.setText("样品对比度较低");
        } else if(lrv == 0){
            lablrv.setText("样品与标准基本一致");
        } else {
            lablrv.setText("样品对比度高");
        }
    }

    /**
     * Maps the wrapped hue difference h and the standard hue angle h0 (degrees) to an advice
     * string. Eight ranges of h0 are tested in order, each with its own wording for positive, zero
     * and negative h. An h0 outside every tested range, such as exactly 0, returns the no-advice
     * text. Every branch assigns res, so its initial value is never returned.
     */
    private String getHResult(double h, double h0){
        String res = "样品在红相色调红";

        // h0 is the standard's hue angle; the advice depends on which sector it falls in
        if(h0 > 0 && h0 <= 45){
            if(h > 0){
                res = "样品在绿相色调偏绿";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在绿相色调黄";
            }
        } else if(h0 > 315 && h0 <= 360){
            if(h > 0){
                res = "样品在绿相色调偏绿";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在绿相色调蓝";
            }
        } else if(h0 > 45 && h0 <= 90){
            if(h > 0){
                res = "样品在黄相色调偏绿";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在黄相色调黄";
            }
        } else if(h0 > 90 && h0 <= 135){
            if(h > 0){
                res = "样品在黄相色调偏绿黄";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在黄相色调红";
            }
        } else if(h0 > 135 && h0 <= 180){
            if(h > 0){
                res = "样品在红相色调偏绿黄";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在红相色调红";
            }
        } else if(h0 > 180 && h0 <= 215){
            if(h > 0){
                res = "样品在红相色调偏绿蓝";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在红相色调红";
            }
        } else if(h0 > 215 && h0 <= 270) {
            if(h > 0){
                res = "样品在蓝相色调偏红";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在蓝相色调蓝";
            }
        } else if(h0 > 270 && h0 <= 315) {
            if(h > 0){
                res = "样品在蓝相色调偏蓝";
            } else if(h == 0){
                res = "样品与标准基本一致";
            } else {
                res = "样品在蓝相色调绿";
            }
        } else {
            res = "没有建议";
        }
        return res;
    }
}
