/*
 * Shows the color cards closest to one measured color. The host supplies the measured card through
 * setArgs before init runs; init draws it as a swatch and then asks the server for nearby cards.
 * queryCardColor posts the measured LAB with a color-difference tolerance, stores the answer in
 * sampleList and passes it to fillQueryResult. That method either fills up to three result rows
 * through bindSampleGridView or, on an empty list, offers one widened retry driven by queryTimes.
 * Tapping the swatch or a result row goes through viewColorCardDetail or the host activity's scan
 * screen.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 颜色匹配
 */
public class MeasureFragment extends BaseFragment {
    /**
     * Matches returned by the last query, best first; null until the first callback arrives, and
     * replaced on every query, with an empty list on failure.
     */
    private List<ColorCard> sampleList;
    private LinearLayout linefooter;

    private TextView textname1;
    private TextView textname2;
    private TextView textname3;

    private TextView textbrand1;
    private TextView textbrand2;
    private TextView textbrand3;

    private TextView textcardtype1;
    private TextView textcardtype2;
    private TextView textcardtype3;

    private TextView textcantrial1;
    private TextView textcantrial2;
    private TextView textcantrial3;

    private TextView textdelta1;
    private TextView textdelta2;
    private TextView textdelta3;

    private TextView textok;

    private RelativeLayout line1;
    private LinearLayout line2;
    private LinearLayout line3;
    /**
     * The measured color to match, set by setArgs; the swatch click listener may replace it with
     * the top match when their LAB values are equal.
     */
    private ColorCard card;

    /**
     * Shared by the detail button and the swatch. When the first match has the same LAB as the
     * measured card (compared with LAB.equals), the measured color is treated as that catalog card
     * and its detail opens; otherwise, including before any result arrives, the scan screen opens
     * with the measured card.
     */
    private final NoDoubleClickListener mOpenColorDetailCliecked = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View view) {
            if (sampleList != null && sampleList.size() > 0 && card.getLab().equals(sampleList.get(0).getLab())) {
                card = sampleList.get(0);
                viewColorCardDetail(sampleList.get(0));
            } else {
                getMainActivity().openScanColorFragment(card);
            }
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.fragment_measure;
    }

    /**
     * Must be called before init, because init closes the screen when no card has been set.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }

    /**
     * initView has to run before loadData, since loadData uses the view fields that initView
     * assigns.
     */
    @Override
    protected void init() {
        setTitle("颜色匹配");
        enableLeftButton("返回", 0);
        // Without a card there is nothing to match, so the screen closes itself and skips all view
        // setup and network work.
        if (card == null) {
            ToastUtility.showLong("没有可以匹配的颜色");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView();
        loadData();
    }

    private void initView() {
        line1 = (RelativeLayout) getView().findViewById(R.id.line1);
        line2 = (LinearLayout) getView().findViewById(R.id.line2);
        line3 = (LinearLayout) getView().findViewById(R.id.line3);
        linefooter = (LinearLayout) getView().findViewById(R.id.linefooter);

        textname1 = (TextView) getView().findViewById(R.id.textname1);
        textname2 = (TextView) getView().findViewById(R.id.textname2);
        textname3 = (TextView) getView().findViewById(R.id.textname3);

        textbrand1 = (TextView) getView().findViewById(R.id.textbrand1);
        textbrand2 = (TextView) getView().findViewById(R.id.textbrand2);
        textbrand3 = (TextView) getView().findViewById(R.id.textbrand3);

        textcardtype1 = (TextView) getView().findViewById(R.id.textcardtype1);
        textcardtype2 = (TextView) getView().findViewById(R.id.textcardtype2);
        textcardtype3 = (TextView) getView().findViewById(R.id.textcardtype3);

        textdelta1 = (TextView) getView().findViewById(R.id.textdelta1);
        textdelta2 = (TextView) getView().findViewById(R.id.textdelta2);
        textdelta3 = (TextView) getView().findViewById(R.id.textdelta3);

        textcantrial1 = (TextView) getView().findViewById(R.id.textcantrial1);
        textcantrial2 = (TextView) getView().findViewById(R.id.textcantrial2);
        textcantrial3 = (TextView) getView().findViewById(R.id.textcantrial3);

        textok = (TextView) getView().findViewById(R.id.textok);

        TextView textFilter = (TextView) getView().findViewById(R.id.textfilter);
        Button btnDetail = (Button) getView().findViewById(R.id.btn_detail);
        RelativeLayout lineFillColor = (RelativeLayout) getView().findViewById(R.id.linefillcolor);
        RelativeLayout lineColor = (RelativeLayout) getView().findViewById(R.id.linecolor);
        // The swatch goes through the same light compensation and LAB-to-color conversion as the
        // result rows in bindSampleGridView, so measured and matched colors are drawn the same
        // way.
        LAB lab = ClassFun.getInstance().LightCompensate(this.card.getLab(), true);
        @ColorInt int bgColor = ColorSpaceHelper.getInstance().Lab2Color(lab);
        textFilter.setText(String.format("匹配颜色：%s", ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase()));
        lineFillColor.setBackgroundColor(bgColor);
        lineColor.setBackgroundColor(bgColor);
        // The label and button text take a color chosen for contrast against the swatch, so they
        // stay readable on both dark and light colors.
        textFilter.setTextColor(Util.getTextColorForBackground(bgColor));
        btnDetail.setTextColor(Util.getTextColorForBackground(bgColor));
        btnDetail.setOnClickListener(mOpenColorDetailCliecked);
        lineColor.setOnClickListener(mOpenColorDetailCliecked);
    }

    private void loadData() {
        line2.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
        // The dividers before rows two and three stay hidden until bindSampleGridView finds a
        // second or third match.
        getView().findViewById(R.id.line11).setVisibility(View.GONE);
        getView().findViewById(R.id.line12).setVisibility(View.GONE);

        // While the query runs, row one only shows a placeholder name; its brand, type, delta and
        // trial fields, the OK text and the footer appear once results exist.
        textname1.setText("正在匹配色卡");
        textbrand1.setVisibility(View.GONE);
        textcardtype1.setVisibility(View.GONE);
        textdelta1.setVisibility(View.GONE);
        textcantrial1.setVisibility(View.GONE);
        textok.setVisibility(View.GONE);
        linefooter.setVisibility(View.GONE);
        queryCardColor("StopFlag=0");
    }

    /**
     * 查询色卡
     */
    private void queryCardColor(final String strWhere) {
        // The tolerance scales with the attempt count: the first query sends delta 3 and the
        // widened retry sends 6. hueCout scales the same way, so a hue tolerance of 4.7 would give
        // 4 and then 8.
        final double deltaTolerance = queryTimes * 3;
        int hueCout = (int) (queryTimes * Math.floor(StaticVariable.getHueTolerance()));
        final KProgressHUD hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在匹配色卡...");
        hud.show();
        JSONObject parms = new JSONObject() {
            {
                // Locale.US keeps the decimal point as a dot whatever the device locale is, so L
                // 52.5 is sent as "52.500000" and never with a comma that would clash with the
                // comma separators.
                put("lab", String.format(Locale.US, "%f,%f,%f", card.getL(), card.getA(), card.getB()));
                put("orgNum", "01");
                put("delta", deltaTolerance);
                put("hueCout", hueCout);
                put("needValid", false);
            }
        };
        // strWhere is not part of the request body; it is only carried through to fillQueryResult
        // so that a retry can pass it along again.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Color_Name", "GetRemoteColorDeltaList", parms, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                sampleList = JSON.parseArray(result.Data).toJavaList(ColorCard.class);
                // The callback can arrive after the user has left the screen, so the result is
                // shown only while this fragment still has its views, and the HUD is dismissed
                // only while the host activity is alive.
                if (getView() != null)
                    fillQueryResult(strWhere, deltaTolerance);
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    hud.dismiss();
            }

            @Override
            public void failure(ApiResult result) {
                // A failed request is shown exactly like an empty result, so the user sees "no
                // similar cards" and may be offered the widened retry.
                sampleList = new ArrayList<>();
                if (getView() != null)
                    fillQueryResult(strWhere, deltaTolerance);
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    hud.dismiss();
            }
        });
    }

    /**
     * Counts query attempts, starting at 1. It multiplies both tolerances in queryCardColor, and
     * fillQueryResult stops offering a retry once it reaches 2.
     */
    private int queryTimes = 1;

    /**
     * 填充查询结果
     *
     * @param strWhere       查询条件
     * @param deltaTolerance 色差容差值
     */
    private void fillQueryResult(final String strWhere, final double deltaTolerance) {
        // On no matches, the row click listeners are cleared so that rows showing earlier or
        // placeholder content can no longer open a detail screen.
        if (sampleList.size() == 0) {
            textname1.setText("没有相似的色卡");
            line1.setOnClickListener(null);
            line2.setOnClickListener(null);
            line3.setOnClickListener(null);
            // After the widened second attempt also comes back empty, no further dialog is shown
            // and only the "no similar cards" text remains.
            if (queryTimes == 2) return;
            // deltaTolerance is a double, so on the first attempt the message reads ΔΕ＜3.0
            // widening to ΔΕ＜6.0. Confirming bumps queryTimes and reruns the query with the same
            // strWhere; cancelling leaves the empty state as it is.
            String message = String.format("是否将色差允许范围由 ΔΕ＜%s 放大至 ΔΕ＜%s 后, 重新匹配色卡？", deltaTolerance, deltaTolerance * 2);
            new MyAlertDialog(context).builder().setTitle("没有相似的色卡").setMsg(message)
                    .setPositiveButton("放大误差", v -> {
                        queryTimes++;
                        queryCardColor(strWhere);
                    }).setNegativeButton("取消", v -> {
            }).show();
        } else {
            // These fields were hidden by loadData and have to be shown again before each bind;
            // for example, textcantrial1 may have been hidden by an earlier bind.
            textbrand1.setVisibility(View.VISIBLE);
            textcardtype1.setVisibility(View.VISIBLE);
            textdelta1.setVisibility(View.VISIBLE);
            textcantrial1.setVisibility(View.VISIBLE);
            textok.setVisibility(View.VISIBLE);
            linefooter.setVisibility(View.VISIBLE);
            bindSampleGridView();
        }
    }

    /**
     * Fills row one from the first match and rows two and three when the list holds that many. The
     * caller guarantees at least one entry, so index 0 is always present here.
     */
    private void bindSampleGridView() {
        textname1.setText(sampleList.get(0).getName());
        textbrand1.setText(sampleList.get(0).getBrandName());
        textcardtype1.setText(String.format("%s  %s", sampleList.get(0).getCardTypeName(), sampleList.get(0).getKeyWord()));
        // A trial flag of 1 shows the trial-can note; any other value hides the field.
        if (sampleList.get(0).getCanTrial() == 1)
            textcantrial1.setText("支持小罐漆试用");
        else
            textcantrial1.setVisibility(View.GONE);

        textdelta1.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(0).getDeltaE(), sampleList.get(0).getDeltaCMC()));
        LAB lab = ClassFun.getInstance().LightCompensate(this.sampleList.get(0).getLab(), true);
        @ColorInt int bgColor = ColorSpaceHelper.getInstance().Lab2Color(lab);
        line1.setBackgroundColor(bgColor);
        line1.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (sampleList != null && sampleList.size() > 0) {
                    viewColorCardDetail(sampleList.get(0));
                }
            }
        });
        // The footer color is overwritten by each later row that gets shown, so it ends up
        // matching the last visible row; with two matches it takes row two's color.
        linefooter.setBackgroundColor(bgColor);
        @ColorInt int textColor = Util.getTextColorForBackground(bgColor);
        textname1.setTextColor(textColor);
        textbrand1.setTextColor(textColor);
        textcardtype1.setTextColor(textColor);
        textcantrial1.setTextColor(textColor);
        textdelta1.setTextColor(textColor);
        // The OK text only ever takes row one's text color, whatever rows follow.
        textok.setTextColor(textColor);
        // With exactly two matches, row two is filled and row three is set to GONE; with one
        // match, both are GONE.
        if (sampleList.size() > 1) {
            getView().findViewById(R.id.line11).setVisibility(View.VISIBLE);
            textname2.setText(sampleList.get(1).getName());
            textbrand2.setText(sampleList.get(1).getBrandName());
            textcardtype2.setText(String.format("%s  %s", sampleList.get(1).getCardTypeName(), sampleList.get(1).getKeyWord()));

            if (sampleList.get(1).getCanTrial() == 1)
                textcantrial2.setText("支持小罐漆试用");
            else
                textcantrial2.setVisibility(View.GONE);

            textdelta2.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(1).getDeltaE(), sampleList.get(1).getDeltaCMC()));
            lab = ClassFun.getInstance().LightCompensate(this.sampleList.get(1).getLab(), true);
            @ColorInt int bgColor2 = ColorSpaceHelper.getInstance().Lab2Color(lab);
            line2.setVisibility(View.VISIBLE);
            line2.setBackgroundColor(bgColor2);
            line2.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    // The row reads sampleList when it is tapped, so it always opens the entry
                    // from the most recent query rather than a copy taken at bind time.
                    viewColorCardDetail(sampleList.get(1));
                }
            });
            linefooter.setBackgroundColor(bgColor2);
            @ColorInt int textColor2 = Util.getTextColorForBackground(bgColor2);
            textname2.setTextColor(textColor2);
            textbrand2.setTextColor(textColor2);
            textcardtype2.setTextColor(textColor2);
            textcantrial2.setTextColor(textColor2);
            textdelta2.setTextColor(textColor2);
        } else
            line2.setVisibility(View.GONE);
        if (sampleList.size() > 2) {
            getView().findViewById(R.id.line12).setVisibility(View.VISIBLE);
            textname3.setText(sampleList.get(2).getName());
            textbrand3.setText(sampleList.get(2).getBrandName());
            textcardtype3.setText(String.format("%s  %s", sampleList.get(2).getCardTypeName(), sampleList.get(2).getKeyWord()));

            if (sampleList.get(2).getCanTrial() == 1)
                textcantrial3.setText("支持小罐漆试用");
            else
                textcantrial3.setVisibility(View.GONE);

            textdelta3.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(2).getDeltaE(), sampleList.get(2).getDeltaCMC()));
            lab = ClassFun.getInstance().LightCompensate(this.sampleList.get(2).getLab(), true);
            @ColorInt int bgColor3 = ColorSpaceHelper.getInstance().Lab2Color(lab);
            line3.setVisibility(View.VISIBLE);
            line3.setBackgroundColor(bgColor3);
            line3.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    viewColorCardDetail(sampleList.get(2));
                }
            });
            linefooter.setBackgroundColor(bgColor3);
            @ColorInt int textColor3 = Util.getTextColorForBackground(bgColor3);
            textname3.setTextColor(textColor3);
            textbrand3.setTextColor(textColor3);
            textcardtype3.setTextColor(textColor3);
            textcantrial3.setTextColor(textColor3);
            textdelta3.setTextColor(textColor3);
        } else
            line3.setVisibility(View.GONE);
    }

    /**
     * A card whose stop flag is 1 can only be viewed on the scan screen, after a short warning.
     * Any other card opens the host's detail screen with a card-type object built from the card's
     * type number and name and marked as published.
     */
    private void viewColorCardDetail(ColorCard colorCard) {
        JSONObject cardType = new JSONObject();
        cardType.put("number", colorCard.getCardTypeNum());
        cardType.put("name", colorCard.getCardTypeName());
        cardType.put("isPublished", true);
        if (colorCard.getStopFlag() == 1) {
            ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
            getMainActivity().openScanColorFragment(colorCard);
        } else
            getMainActivity().openColorDetail(cardType, colorCard);
    }

    /**
     * Declares the navigation callbacks a host can offer this screen: opening the scan screen or a
     * card's detail for a given card, and closing a modal fragment with or without animation.
     */
    public interface MeasureFragmentDelegate {
        void openScanColorFragment(ColorCard card);

        void openColorDetail(ColorCard card);

        void closeModalFragment(Fragment fragmentToClose, boolean animated);
    }
}
