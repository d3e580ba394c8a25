/*
 * Shows the card's standard colour as a swatch with its name and Lab, then reads three typed Lab
 * values and checks them. It opens the comparison with the card's Lab and the typed colour as a
 * packed colour int. init runs after setArgs and closes the modal straight away when there is no
 * card.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dominantcolors.Util;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;

/**
 * 颜色分析: the card is the standard colour; the user enters the Lab of a measured colour and
 * the comparison opens with both.
 */
public class ColorAnalyseFragment extends BaseFragment {

    private ColorCard card;
    private EditText editL, editA, editB;

    /**
     * The call that opens the comparison; analyse reaches it through getMainActivity().
     */
    public interface ColorAnalyseFragmentDelegate {
        void openColorAnalyseResultFragment(LAB lab, int color);
    }

    /**
     * Must be called before the fragment is shown; init closes the fragment when no card is set.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_coloranalyse;
    }

    @Override
    protected void init() {
        setTitle("颜色分析");
        enableLeftButton("返回", 0);
        if (card == null) {
            ToastUtility.showLong("没有可以分析的颜色");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView();
    }

    private void initView() {
        // The card's Lab converted to a colour int fills the swatch. The text colour is picked
        // from that same colour so the name and values stay readable on it.
        int color = ColorSpaceHelper.getInstance().Lab2Color(card.getLab());
        TextView textname = getView().findViewById(R.id.textname);
        TextView textlab = getView().findViewById(R.id.textlab);
        textname.setText(card.getName());
        textlab.setText(String.format("L:%.2f a:%.2f b:%.2f", card.getL(), card.getA(), card.getB()));
        textname.setTextColor(Util.getTextColorForBackground(color));
        textlab.setTextColor(Util.getTextColorForBackground(color));
        LinearLayout linebase = getView().findViewById(R.id.linebase);
        linebase.setBackgroundColor(color);

        editL = getView().findViewById(R.id.editL);
        editA = getView().findViewById(R.id.editA);
        editB = getView().findViewById(R.id.editB);

        getView().findViewById(R.id.btn_analyse).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                analyse();
            }
        });
    }

    private void analyse() {
        double l, a, b;
        // An empty or non-numeric field throws here; only a prompt is shown and no comparison
        // opens.
        try {
            l = Double.parseDouble(editL.getText().toString());
            a = Double.parseDouble(editA.getText().toString());
            b = Double.parseDouble(editB.getText().toString());
        } catch (NumberFormatException e) {
            ToastUtility.showShort("请输入测量色的Lab值");
            return;
        }
        // The bounds are inclusive: L 100 and a -128 pass, but a 127.5 or b 130 do not.
        if (l < 0 || l > 100 || a < -128 || a > 127 || b < -128 || b > 127) {
            ToastUtility.showShort("L的范围是0到100，a和b的范围是-128到127");
            return;
        }
        // Only the card's colour is passed on as Lab; the typed values go on as a colour int.
        getMainActivity().openColorAnalyseResultFragment(card.getLab(), ColorSpaceHelper.getInstance().Lab2Color(l, a, b));
    }
}
