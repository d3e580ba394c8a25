package com.smart.android.smartcus.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.smart.android.smartcus.R;
import com.smart.android.smartcus.colorspace.Illuminant;
import com.smart.android.smartcus.colorspace.LAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The QC failure causes of a sample against its standard: hue difference across 0°, lightness and chroma advice. */
@RunWith(RobolectricTestRunner.class)
public class QCNoPassCauseActivityTest {

    private static LAB lch(double l, double c, double hDegrees) {
        double h = Math.toRadians(hDegrees);
        return new LAB(Illuminant.D65_2, l, c * Math.cos(h), c * Math.sin(h));
    }

    private static String causes(LAB base, LAB test) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), QCNoPassCauseActivity.class)
                .putExtra("baseLab", base).putExtra("testLab", test);
        Activity screen = Robolectric.buildActivity(QCNoPassCauseActivity.class, intent).setup().get();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.texth, R.id.labl, R.id.labc, R.id.labh})
            shown.append(((TextView) screen.findViewById(id)).getText()).append('|');
        return shown.toString();
    }

    @Test
    public void hueDifferenceWrapsAcrossZeroAndAdviceReadsRight() {
        // standard at 2°, a lighter and duller sample at 358°: ΔH is +4°, not -356°
        assertEquals("4.00|样品亮度较高，偏浅|样品饱和度偏小, 偏暗|样品在绿相色调偏绿|",
                causes(lch(50, 30, 2), lch(60, 20, 358)));
        // standard at 358°, a lighter and more vivid sample at 2°: ΔH is -4°
        assertEquals("-4.00|样品亮度较高，偏浅|样品饱和度偏大, 偏鲜艳|样品在绿相色调蓝|",
                causes(lch(50, 20, 358), lch(60, 30, 2)));
    }
}
